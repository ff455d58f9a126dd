/*
 * On any broadcast, reads the feedback topic id, forum id and status-bar colour from resources. It
 * passes them, with this receiver, in a FeedbackThemeConfig to n.a along with the context, then
 * calls n.D with the context.
 */
package com.teltario.sharerim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FeedbackReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    int topicId = context.getResources().getInteger(R.integer.userFeedback_topicId);
    int forumId = context.getResources().getInteger(R.integer.userFeedback_forumId);
    context.getPackageName();
    int primaryColor = context.getResources().getColor(R.color.status_bar_main);
    com.uservoice.uservoicesdk.n.a(new FeedbackThemeConfig(this, topicId, forumId, primaryColor), context);
    com.uservoice.uservoicesdk.n.D(context);
  }
}
