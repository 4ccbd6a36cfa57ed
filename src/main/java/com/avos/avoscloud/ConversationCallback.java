/*
 * Abstract base for conversation listeners that leaves result, failure, member, status and type
 * callbacks to subclasses and funnels onError into onFailure.
 */
package com.avos.avoscloud;

import android.content.Context;

import java.util.List;

public abstract class ConversationCallback implements ConversationListener {
  public abstract void onResult(Context context, Conversation conversation, int result);

  /**
   * Turns a bare error into a failure report with fixed codes -1 as result and -65537 as
   * operation, so subclasses handle both paths in onFailure.
   */
  public void onError(android.content.Context context,
      com.avos.avoscloud.Conversation conversation, Throwable based) {
    onFailure(context, conversation, based, -1, -65537);
  }

  public abstract void onFailure(Context context, Conversation conversation, Throwable based,
      int result, int operation);

  public abstract void onMembersResult(Context context, Conversation conversation,
      List<String> members, int operation);

  public abstract void onStatusResult(Context context, Conversation conversation, int code);

  public abstract void onTypeResult(Context context, Conversation conversation, int code);
}
