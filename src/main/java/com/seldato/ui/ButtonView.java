/*
 * Button whose constructors all chain to the three-argument one, with the platform button style as
 * the default, and which makes itself clickable after the superclass setup.
 */
package com.seldato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonView extends Button
{
	public ButtonView(Context context)
	{
		this(context, null);
	}

	public ButtonView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, android.R.attr.buttonStyle);
	}

	public ButtonView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		setClickable(true);
	}
}
