// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a message server session.
package com.avos.avoscloud;

import com.avos.im.packet.GroupRecord;
import com.avos.im.packet.MessagePacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One peer's session with the message server, kept in memory. It records every request, group
 * record, packet and cached message it is given, and answers group records and packets as the
 * server does, with the group event for the operation (joined, invited, kicked, left) or the
 * "message sent" event, delivered to the group on the main thread.
 */
public class Session {

    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    final String selfId;
    final AtomicBoolean isOpen = new AtomicBoolean(false);
    final AtomicBoolean paused = new AtomicBoolean(false);
    final Map<String, ConversationGroup> groups = new ConcurrentHashMap<String, ConversationGroup>();

    final List<Request> requests = new CopyOnWriteArrayList<Request>();
    final List<GroupRecord> groupRecords = new CopyOnWriteArrayList<GroupRecord>();
    final List<MessagePacket> packets = new CopyOnWriteArrayList<MessagePacket>();
    final List<RecordCache.MessageRecord> messages = new CopyOnWriteArrayList<RecordCache.MessageRecord>();

    private final RequestFactory requestFactory = new RequestFactory();

    /**
     * A session for the peer selfId; it replaces an earlier session of the same peer.
     */
    Session(String selfId) {
        this.selfId = selfId;
        sessions.put(selfId, this);
    }

    /**
     * The session of a peer, or null.
     */
    static Session find(String selfId) {
        return selfId != null ? sessions.get(selfId) : null;
    }

    RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * What a RequestTask runs against: this session.
     */
    Session getTaskParam() {
        return this;
    }

    void cacheMessage(RecordCache.MessageRecord message) {
        messages.add(message);
    }

    /**
     * Records a group record sent for this session and answers it with its group event.
     */
    void onGroupRecordSent(final GroupRecord record) {
        groupRecords.add(record);
        final String type;
        if ("join".equals(record.getOperation())) {
            type = "joined";
        } else if ("invite".equals(record.getOperation())) {
            type = "invited";
        } else if ("kick".equals(record.getOperation())) {
            type = "kicked";
        } else if ("leave".equals(record.getOperation())) {
            type = "left";
        } else {
            return;
        }
        AVConfig.handler.post(new Runnable() {
            @Override
            public void run() {
                ConversationGroup group = groups.get(record.getGroupId());
                if (group != null) {
                    group.onGroupEvent(type, record.getRequestId(),
                            new ProtocolMessages.GroupEvent(selfId, record.getMembers()));
                }
            }
        });
    }

    /**
     * Records a message packet sent for this session and answers it with "message sent".
     */
    void onPacketSent(final MessagePacket packet) {
        packets.add(packet);
        AVConfig.handler.post(new Runnable() {
            @Override
            public void run() {
                ConversationGroup group = groups.get(packet.getGroupId());
                if (group != null) {
                    Message2 message = new Message2(packet.getMessage(), packet.isTransient());
                    message.setMessageId(String.valueOf(packet.getId()));
                    message.setTimestamp(System.currentTimeMillis());
                    message.sender = selfId;
                    group.onMessageSend(ContextHolder.applicationContext, group, message);
                }
            }
        });
    }

    /**
     * Makes the requests of this session's group operations.
     */
    class RequestFactory {

        Request create(String groupId, String sessionId, List<String> members, String operation) {
            return new Request(groupId, sessionId, members, operation);
        }
    }

    /**
     * Sends the request a callback makes and tells the callback the result, on the main thread.
     * In memory every request is accepted once it is recorded by the session.
     */
    static class RequestTask {

        private final RequestCallback callback;

        RequestTask(RequestCallback callback) {
            this.callback = callback;
        }

        void execute(final Session session) {
            AVConfig.handler.post(new Runnable() {
                @Override
                public void run() {
                    Request request = callback.createRequest();
                    if (request == null) {
                        callback.onComplete(null, new AVException(999, "No request to send"));
                    } else {
                        session.requests.add(request);
                        callback.onComplete(request, null);
                    }
                }
            });
        }
    }
}
