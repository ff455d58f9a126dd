package com.teltario.sharerim;

/**
 * Hands back the three colors fixed at construction through the base class's overrides; nothing
 * here changes them later.
 */
final class FeedbackThemeConfig extends com.uservoice.uservoicesdk.b_2
{
	final FeedbackReceiver owner;
	final int backgroundColor;
	final int accentColor;
	final int primaryColor;

	FeedbackThemeConfig(FeedbackReceiver feedbackreceiver, int backColor, int accColor, int priColor)
	{
		owner = feedbackreceiver;
		backgroundColor = backColor;
		accentColor = accColor;
		primaryColor = priColor;
	}

	@Override
	public final int et()
	{
		return this.backgroundColor;
	}

	@Override
	public final int eu()
	{
		return this.accentColor;
	}

	@Override
	public final int getPrimaryColor()
	{
		return this.primaryColor;
	}
}
