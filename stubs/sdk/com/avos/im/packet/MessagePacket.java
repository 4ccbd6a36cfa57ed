// Stand-in for the LeanCloud Android SDK (com.avos.im.packet, not served): a group message packet.
package com.avos.im.packet;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A message sent to a group, as it travels to the message server: a JSON "direct" command.
 */
public class MessagePacket {

    private String sessionId;
    private String groupId;
    private String message;
    private boolean transientFlag;
    private int id;

    public MessagePacket() {
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTransient(boolean transientFlag) {
        this.transientFlag = transientFlag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isTransient() {
        return transientFlag;
    }

    public int getId() {
        return id;
    }

    /**
     * The packet as sent.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "direct");
            json.put("peerId", sessionId);
            json.put("roomId", groupId);
            json.put("msg", message);
            json.put("transient", transientFlag);
            json.put("i", id);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Length in bytes (UTF-8) of the packet as sent.
     */
    public int getLength() {
        return toJson().getBytes(StandardCharsets.UTF_8).length;
    }
}
