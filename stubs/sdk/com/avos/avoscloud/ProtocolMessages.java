// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): the message server's protocol messages.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of the message server protocol.
 */
public final class ProtocolMessages {

    private ProtocolMessages() {
    }

    /**
     * A group event: the peer it concerns and the members involved.
     */
    public static final class GroupEvent {

        private final String peerId;
        private final List<String> members;

        GroupEvent(String peerId, List<String> members) {
            this.peerId = peerId;
            this.members = new ArrayList<String>(members);
        }

        public String getPeerId() {
            return peerId;
        }

        public List<String> getMembers() {
            return members;
        }
    }
}
