package com.seldato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that reports the back key to a listener before the input method sees it.
 */
public class EditTextView extends EditText
{
	public interface OnBackListener
	{
		void onBackPressed();
	}

	private OnBackListener mBackListener;

	public EditTextView(Context context)
	{
		this(context, null);
	}

	public EditTextView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public EditTextView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Focus in touch mode is granted on the first touch rather than at construction;
				// returning false lets the normal touch handling still run.
				setFocusable();
				return false;
			}
		});
	}

	public void setFocusable()
	{
		setFocusableInTouchMode(true);
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		boolean handled = false;
		// With a listener set, back is consumed here and never reaches the input method or the
		// parent, and the listener runs once per press, on release; without one, default
		// handling applies.
		if ((mBackListener != null) && (KeyEvent.KEYCODE_BACK == event.getKeyCode()))
		{
			if (event.getAction() == KeyEvent.ACTION_UP)
				mBackListener.onBackPressed();
			handled = true;
		}
		else handled = super.dispatchKeyEventPreIme(event);
		return handled;
	}

	public void setOnBackListener(OnBackListener listener)
	{
		mBackListener = listener;
	}
}
