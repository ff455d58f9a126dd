package com.teltario.sharerim;

/**
 * Hands back the topic id, forum id and color fixed at construction through the base class's
 * overrides; nothing here changes them later.
 */
final class FeedbackThemeConfig extends com.uservoice.uservoicesdk.b_2
{
	final FeedbackReceiver owner;
	final int topicId;
	final int forumId;
	final int primaryColor;

	FeedbackThemeConfig(FeedbackReceiver feedbackreceiver, int topicId, int forumId, int primaryColor)
	{
		owner = feedbackreceiver;
		this.topicId = topicId;
		this.forumId = forumId;
		this.primaryColor = primaryColor;
	}

	@Override
	public final int et()
	{
		return this.topicId;
	}

	@Override
	public final int eu()
	{
		return this.forumId;
	}

	@Override
	public final int getPrimaryColor()
	{
		return this.primaryColor;
	}
}
