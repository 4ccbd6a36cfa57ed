// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a deferred group command.
package com.avos.avoscloud;

import java.util.List;

/**
 * A group operation that could not be performed because the session is paused; it is thrown to
 * the caller, who can perform it later.
 */
public class GroupCommand extends RuntimeException {

    public enum Type {
        JOIN, QUIT, INVITE, KICK, SEND_MESSAGE
    }

    private Type type;
    private List<String> members;
    private String messageId;

    public GroupCommand() {
        super("Session is paused");
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + ": " + type + (members != null ? " " + members : "")
                + (messageId != null ? " message " + messageId : "");
    }
}
