// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): listener of conversation results.
package com.avos.avoscloud;

/**
 * Receives the results of conversation operations (see ConversationCallback).
 */
public interface ConversationListener {
}
