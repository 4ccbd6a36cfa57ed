/*
 * Drives one group chat within a Session: join, invite and kick first pass a session check, then
 * run an asynchronous request whose success builds a GroupRecord that is cached and pushed, while
 * leave and sendMessage push directly. Incoming group events arrive through onGroupEvent, which
 * matches them to cached records by request id and picks a callback. Every callback ends in a
 * broadcast on the group action channel, carrying the JSON from buildParams plus an event code;
 * message callbacks first save the message to a file under a fresh UUID and broadcast only that
 * id. Exceptions from an operation are caught and reported through onError rather than thrown.
 */
package com.avos.avoscloud;

import android.content.Context;

import com.avos.im.packet.GroupRecord;
import com.avos.im.packet.MessagePacket;
import com.calmevel.morespace.network.koalahttp.KoalaGson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ConversationGroup implements GroupListener {
  String sessionId;
  String groupId;
  /**
   * Starts out holding only the group id; performOperation receives this list, and join and leave
   * put it into their records.
   */
  List<String> members;
  Session session;
  /**
   * Records of sent group operations, looked up by request id string in onGroupEvent and cleared
   * when the group is left.
   */
  RecordCache<GroupRecord> records;

  public ConversationGroup(String sessionId, String groupId, Session session) {
    this.session = session;
    // A blank id is stored as the empty string.
    if (!AVUtils.isBlankString(groupId))
      this.groupId = groupId;
    else
      this.groupId = "";
    members = new LinkedList<String>();
    members.add(this.groupId);
    this.sessionId = sessionId;
    // The cache name joins the session id with the raw constructor argument, not the normalized
    // field, so a null id gives sessionId + ":null".
    this.records = new RecordCache<GroupRecord>(sessionId + ":" + groupId, GroupRecord.class);
  }

  /**
   * Precondition check shared by every group operation: an unopened session throws
   * IllegalStateException, and a paused session throws a GroupCommand describing the operation
   * (10010 join, 10011 send, 10012 kick, 10013 invite, 10014 quit) instead of letting it run. When
   * neither applies it returns and the caller proceeds.
   */
  private void performOperation(int operation, List<String> members, String messageId) {
    if (!session.isOpen.get())
      throw new IllegalStateException("Please open session first before Group operation");

    // the requested operation is thrown as a GroupCommand instead of being performed
    if (session.paused.get()) {
      GroupCommand command = new GroupCommand();
      // Any other code leaves the command type unset; the callers in this class pass only these
      // five.
      switch (operation) {
        case 10010:
          command.setType(GroupCommand.Type.JOIN);
          command.setMembers(members);
          break;
        case 10014:
          command.setType(GroupCommand.Type.QUIT);
          command.setMembers(members);
          break;
        case 10013:
          command.setType(GroupCommand.Type.INVITE);
          command.setMembers(members);
          break;
        case 10012:
          command.setType(GroupCommand.Type.KICK);
          command.setMembers(members);
          break;
        case 10011:
          command.setType(GroupCommand.Type.SEND_MESSAGE);
          command.setMessageId(messageId);
          break;
      }

      throw command;
    }
  }

  /**
   * Builds the JSON identity sent with every broadcast and turned into file cache keys by
   * AVUtils.toCacheKey; groupId is left out when blank, e.g. sessionId "s1" with groupId "" yields
   * {"sessionId":"s1"}.
   */
  private String buildParams() {
    Map<String, String> paramsMap = new HashMap<String, String>();
    paramsMap.put("sessionId", sessionId);
    if (!AVUtils.isBlankString(groupId))
      paramsMap.put("groupId", groupId);

    return KoalaGson.toJson(paramsMap);
  }

  /**
   * Checks the session, then runs a RequestTask with the session's task parameters; the callback
   * builds a join request from the session's request factory with an empty member list.
   */
  public void join() {
    try {
      performOperation(10010, members, null);

      RequestCallback joinCallback = new RequestCallback() {

        @Override
        public Request createRequest() {
          if (session.getRequestFactory() != null)
            return session.getRequestFactory().create(groupId, sessionId,
                new LinkedList<String>(), "join");
          return null;
        }

        @Override
        public void onComplete(Request request, AVException based) {
          if (based == null) {
            // Each record gets a fresh id from nextRequestId, which onGroupEvent later uses to
            // find it.
            int currentTime = AVUtils.nextRequestId();
            GroupRecord record = GroupRecord.create(sessionId, groupId, members, "join", request, currentTime);

            // A join to an unnamed group is pushed but not cached, so events answering it find no
            // record.
            if (!AVUtils.isBlankString(groupId))
              records.put(record);

            PushService.sendGroupRecord(record);
          } else
            ConversationGroup.this.onError(ContextHolder.applicationContext, ConversationGroup.this, based);
        }
      };
      new Session.RequestTask(joinCallback).execute(session.getTaskParam());

    } catch (Exception exception) {
      // Session-state failures from performOperation, and any other exception during setup, are
      // broadcast as errors rather than thrown to the caller.
      onError(ContextHolder.applicationContext, this, exception);
    }

  }

  /**
   * Fired when the joined peer is this session; broadcasts code 30001 with no payload.
   */
  public void onJoined(Context context, GroupListener groupItem) {

    Broadcaster
        .broadcast(buildParams(), "com.avoscloud.group.action", null, 30001);
  }

  /**
   * Saves the message JSON under the group's cache key and a random UUID, then broadcasts only the
   * UUID with code 30009 so receivers can load the message from the file.
   */
  public void onMessageSend(Context context, GroupListener groupItem, Message2 text) {
    String params = buildParams();
    String messageId = UUID.randomUUID().toString();
    FileUtils.getInstance().save(AVUtils.toCacheKey(params), messageId, KoalaGson.toJson(text));
    Broadcaster.broadcast(params, "com.avoscloud.group.action", messageId, 30009);
  }

  /**
   * Broadcasts code 30013 with the joining member's id as payload.
   */
  public void onMemberJoined(Context context, GroupListener groupItem, String memberId) {
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", memberId, 30013);

  }

  /**
   * Payload is a JSON map with the record's operation under groupOperation and its members under
   * GROUP_PARAM_FROMPEERID, sent with code 30006.
   */
  public void onRejected(Context context, GroupListener groupItem, String reason,
      List<String> members) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("groupOperation", reason);
    map.put("GROUP_PARAM_FROMPEERID", members);

    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", KoalaGson.toJson(map),
        30006);
  }

  /**
   * Shared error sink for all operations; broadcasts the throwable with code 30008.
   */
  public void onError(Context context, GroupListener groupItem, Throwable based) {
    Broadcaster.broadcastError(buildParams(), "com.avoscloud.group.action", based,
        30008);
  }

  /**
   * Code 30002 with the invited members as a JSON array.
   */
  public void onInvited(Context context, GroupListener groupItem, List<String> members) {
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", KoalaGson.toJson(members),
        30002);
  }

  /**
   * Sends the packet straight through PushService with no request task; the packet id comes from
   * nextRequestId, and the length cap is checked before anything is cached or sent.
   */
  public void sendMessage(final Message2 text) {
    try {
      // 检测群组操作是否被允许
      performOperation(10011, members, null);
      int currentTime = AVUtils.nextRequestId();
      MessagePacket messagePacket = new MessagePacket();
      messagePacket.setSessionId(sessionId);
      messagePacket.setMessage(text.getContent());
      messagePacket.setTransient(text.isTransient());
      messagePacket.setGroupId(groupId);
      messagePacket.setId(currentTime);

      // A packet longer than 5000 throws here, so an oversized message is neither cached nor sent
      // and ends in onError.
      if (messagePacket.getLength() > 5000)
        throw new RuntimeException("Message exceeds message length maximum limit");

      // Only non-transient messages are cached, with the request id string as their id, and always
      // before the packet is pushed.
      if (!text.isTransient()) {
        // cache by session not group
        session.cacheMessage(RecordCache.Builder.build(text.getContent(), null, groupId,
            String.valueOf(currentTime), false, null));
      }

      PushService.sendPacket(messagePacket);
    } catch (Exception exception) {
      onError(ContextHolder.applicationContext, this, exception);
    }
  }

  /**
   * Routes a server group event: invited, kicked and reject are dropped unless requestId matches a
   * cached record, whose members (and, for reject, operation) form the payload; joined, left,
   * members_joined and members_left need no record, and unknown types are ignored.
   */
  public void onGroupEvent(String type, Integer requestId, ProtocolMessages.GroupEvent event) {

    GroupRecord record = null;
    if (requestId != null)
      record = records.get(String.valueOf(requestId));
    if ("joined".equals(type)) {
      // The local sessionId is the event's peer and shadows the field, hence this.sessionId below.
      String sessionId = event.getPeerId();

      // if group is joined by self
      if (this.sessionId.equals(sessionId)) {
        onJoined(ContextHolder.applicationContext, this);
      }
      // another member joined
      else {
        onMemberJoined(ContextHolder.applicationContext, this, sessionId);
      }
    } else if ("invited".equals(type) && record != null) {
      List<String> members = record.getMembers();
      onInvited(ContextHolder.applicationContext, this, members);
    } else if ("kicked".equals(type) && record != null) {
      List<String> members = record.getMembers();
      onKicked(ContextHolder.applicationContext, this, members);
    } else if ("reject".equals(type) && record != null) {
      List<String> members = record.getMembers();
      String reason = record.getOperation();
      onRejected(ContextHolder.applicationContext, this, reason, members);
    } else if ("left".equals(type)) {
      // Clearing records first means earlier requests of this group can no longer match later
      // events.
      records.clear();
      onLeft(ContextHolder.applicationContext, this);
    } else if ("members_joined".equals(type)) {
      onMembersJoined(ContextHolder.applicationContext, this, event.getMembers());
    } else if ("members_left".equals(type)) {
      onMembersLeft(ContextHolder.applicationContext, this, event.getMembers());
    }
  }

  public void kick(final List<String> members) {
    try {

      // The session check receives this group's own member list, while the request and record use
      // the members argument being kicked.
      performOperation(10012, this.members, null);

      RequestCallback kickCallback = new RequestCallback() {

        @Override
        public Request createRequest() {
          if (session.getRequestFactory() != null)
            return session.getRequestFactory().create(groupId, sessionId,
                members, "kick");
          return null;
        }

        @Override
        public void onComplete(Request request, AVException based) {
          if (based == null) {
            int currentTime = AVUtils.nextRequestId();
            GroupRecord record = GroupRecord.create(sessionId, groupId, members, "kick", request, currentTime);
            // Unlike join, the record is cached even when groupId is empty.
            records.put(record);
            PushService.sendGroupRecord(record);
          } else
            ConversationGroup.this.onError(ContextHolder.applicationContext, ConversationGroup.this, based);
        }
      };
      new Session.RequestTask(kickCallback).execute(session.getTaskParam());

    } catch (Exception exception) {
      onError(ContextHolder.applicationContext, this, exception);
    }

  }

  /**
   * Leaving sends no request: a record with a null request goes straight to PushService, and the
   * group is dropped from the session only when the left event reaches onLeft.
   */
  public void leave() {
    try {
      performOperation(10014, members, null);
      int currentTime = AVUtils.nextRequestId();
      GroupRecord record = GroupRecord.create(sessionId, groupId, members, "leave", null, currentTime);
      records.put(record);
      PushService.sendGroupRecord(record);
    } catch (Exception exception) {
      onError(ContextHolder.applicationContext, this, exception);
    }

  }

  public void onLeft(Context context, GroupListener groupItem) {
    // Removes this group from the session's map by its id, so the session stops tracking it.
    session.groups.remove(groupItem.getGroupId());
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", null, 30004);
  }

  /**
   * Same file-then-broadcast path as onMessageSend, with code 30010.
   */
  public void onMessageUpdate(Context context, GroupListener groupItem, Message2 text) {
    String params = buildParams();
    String messageId = UUID.randomUUID().toString();
    FileUtils.getInstance().save(AVUtils.toCacheKey(params), messageId, KoalaGson.toJson(text));
    Broadcaster.broadcast(params, "com.avoscloud.group.action", messageId, 30010);

  }

  /**
   * Code 30003 with the kicked members as a JSON array.
   */
  public void onKicked(Context context, GroupListener groupItem, List<String> members) {
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", KoalaGson.toJson(members),
        30003);
  }

  /**
   * Like kick: checks with this.members, sends an invite request for the argument list, then
   * caches and pushes the record on success.
   */
  public void invite(final List<String> members) {
    try {
      performOperation(10013, this.members, null);

      RequestCallback inviteCallback = new RequestCallback() {

        @Override
        public Request createRequest() {
          if (session.getRequestFactory() != null)
            return session.getRequestFactory().create(groupId, sessionId,
                members, "invite");
          return null;
        }

        @Override
        public void onComplete(Request request, AVException based) {
          if (based == null) {
            int currentTime = AVUtils.nextRequestId();
            GroupRecord record = GroupRecord.create(sessionId, groupId, members, "invite", request, currentTime);
            records.put(record);
            PushService.sendGroupRecord(record);

          } else
            ConversationGroup.this.onError(ContextHolder.applicationContext, ConversationGroup.this, based);

        }
      };
      new Session.RequestTask(inviteCallback).execute(session.getTaskParam());

    } catch (Exception exception) {
      onError(ContextHolder.applicationContext, this, exception);
    }

  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  /**
   * Stores the received message like onMessageSend and broadcasts its UUID with code 30005.
   */
  public void onMessageReceive(Context context, GroupListener groupItem, Message2 text) {
    String params = buildParams();
    String messageId = UUID.randomUUID().toString();
    FileUtils.getInstance().save(AVUtils.toCacheKey(params), messageId, KoalaGson.toJson(text));
    Broadcaster.broadcast(params, "com.avoscloud.group.action", messageId,
        30005);
  }

  /**
   * Code 30011 with the event's member list.
   */
  public void onMembersJoined(Context context, GroupListener groupItem, List<String> members) {
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", KoalaGson.toJson(members),
        30011);
  }

  /**
   * Code 30012 with the event's departed members.
   */
  public void onMembersLeft(Context context, GroupListener groupItem, List<String> members) {
    Broadcaster.broadcast(buildParams(), "com.avoscloud.group.action", KoalaGson.toJson(members),
        30012);
  }

}
