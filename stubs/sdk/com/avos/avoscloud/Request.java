// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a request to the message server.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

/**
 * One group operation request ("join", "invite", "kick", ...) of a session, made by the session's
 * request factory.
 */
public class Request {

    final String groupId;
    final String sessionId;
    final List<String> members;
    final String operation;

    Request(String groupId, String sessionId, List<String> members, String operation) {
        this.groupId = groupId;
        this.sessionId = sessionId;
        this.members = new ArrayList<String>(members);
        this.operation = operation;
    }
}
