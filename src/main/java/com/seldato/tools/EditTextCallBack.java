/*
 * EditText that sees the back key before the input method does, so a listener can react to it
 * while the keyboard is open. When no listener is set, the key goes through normal handling.
 */
package com.seldato.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextCallBack extends EditText{
	
	private OnBackPressedListener mBackPressedCallback;
	public interface OnBackPressedListener{
		public void onBackPressed ();
	}

	public EditTextCallBack(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextCallBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextCallBack(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		
		boolean result;
		// Both key down and key up are consumed; the listener runs once per press, on key up.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && mBackPressedCallback != null) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				mBackPressedCallback.onBackPressed();
			result = true;;
		}else{
			result = super.dispatchKeyEventPreIme(event);
		}
        return result;
        
    }

	/**
	 * Passing null restores the default back-key handling.
	 */
	public void setOnBackPressedListener(OnBackPressedListener listener){
		mBackPressedCallback = listener;
	}
}
