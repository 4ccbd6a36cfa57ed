// Stand-in for the LeanCloud Android SDK (com.avos.im.packet, not served): a pending group operation.
package com.avos.im.packet;

import com.avos.avoscloud.RecordCache;
import com.avos.avoscloud.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * A group operation ("join", "invite", "kick", "leave") sent for a session and remembered, by
 * its request id, until the server's event for it arrives.
 */
public class GroupRecord implements RecordCache.Record {

    private final String sessionId;
    private final String groupId;
    private final List<String> members;
    private final String operation;
    private final Request request;
    private final int requestId;

    private GroupRecord(String sessionId, String groupId, List<String> members, String operation,
            Request request, int requestId) {
        this.sessionId = sessionId;
        this.groupId = groupId;
        this.members = new ArrayList<String>(members);
        this.operation = operation;
        this.request = request;
        this.requestId = requestId;
    }

    /**
     * request is null for operations sent without one ("leave"). The member list is copied.
     */
    public static GroupRecord create(String sessionId, String groupId, List<String> members,
            String operation, Request request, int requestId) {
        return new GroupRecord(sessionId, groupId, members, operation, request, requestId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getMembers() {
        return members;
    }

    public String getOperation() {
        return operation;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * The cache id: the request id as text.
     */
    @Override
    public String getId() {
        return String.valueOf(requestId);
    }
}
