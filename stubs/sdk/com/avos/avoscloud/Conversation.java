// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a conversation.
package com.avos.avoscloud;

/**
 * A conversation that conversation callbacks report on.
 */
public class Conversation {
}
