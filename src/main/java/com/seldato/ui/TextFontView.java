/*
 * TextView that keeps its current text across a restore of saved instance state:
 * onRestoreInstanceState captures getText() first, lets the superclass restore, then sets the
 * captured text back over whatever was restored.
 */
package com.seldato.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextFontView extends TextView
{
	public TextFontView(Context context)
	{
		this(context, null);
	}

	public TextFontView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, android.R.attr.textViewStyle);
	}

	public TextFontView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		final CharSequence text = getText();
		super.onRestoreInstanceState(state);
		setText(text);
	}
}
