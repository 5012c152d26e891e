/*
 * Builds a sentence with clickable terms of service and privacy policy names, and shows the chosen
 * legal text in a dialog. The legal texts live in a static LegalOptins shared by all instances and
 * set through setLegalOptins. A click on either TouchableSpan shows the text at once if it is
 * present. Otherwise it shows a spinner and polls in the background for up to a minute for the
 * text to arrive. The mIsLoading flag blocks a second dialog until the open one is closed.
 */
package com.seldato.general.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.tools.Utils;
import com.uplaysdklib.R;

public class TOSorPPHelper
{

	private Activity mActivity;
	private Resources mResources;
	private boolean mIsLoading;
	private String mCountry;
	/**
	 * Static, so texts set once through setLegalOptins are seen by every helper and by any span
	 * waiting in the background.
	 */
	private static LegalOptins mLegalOptIns;

	private static final Object mLegalOptInsLock = new Object();

	private enum toShow {
		TOS, PP, Nothing
	}

	private toShow mShowing;

	public ClickableSpan mTOSSpan;
	public ClickableSpan mPPSpan;
	
	/**
	 * This flag is shared by both spans, so it alone decides whether the terms or the policy
	 * opens, whichever span is clicked; it is set through SetIsTermsOfServicesClicked on either
	 * span.
	 */
	private boolean isTermsOfServicesClicked = false;
	ProgressDialog progressDialog;

	public TOSorPPHelper(Activity activity, Resources res, String country)
	{

		mActivity = activity;
		mShowing = toShow.Nothing;
		mResources = res;
		mIsLoading = false;
		// A null country falls back to the device country from UplayData.
		if (country == null) {
			mCountry = UplayData.INSTANCE.getDeviceCountry();
		}
		else {
			mCountry = country;
		}
		// Each TouchableSpan constructor replaces progressDialog, so once both spans exist the
		// helper holds the dialog created for mPPSpan.
		mTOSSpan = new TouchableSpan(mResources.getColor(R.color.o_link), mResources.getColor(R.color.black40),
				mResources.getColor(R.color.com_facebook_blue), "TOSSpan");
		mPPSpan = new TouchableSpan(mResources.getColor(R.color.o_link), mResources.getColor(R.color.black40),
				mResources.getColor(R.color.com_facebook_blue), "PPSpan");
	}

	public void TOSClicked()
	{

		// While a dialog is open or pending, further clicks are ignored; resetIsLoading clears the
		// flag on OK or dismissal.
		if (!mIsLoading) {
			mIsLoading = true;

			mShowing = toShow.TOS;

			if (mLegalOptIns != null) {
				showTOSorPPDialog(R.string.mob_Terms_of_Services, mLegalOptIns.getTermOfUseContent());
			}
		}
	}

	public void PPClicked()
	{

		if (!mIsLoading) {
			mIsLoading = true;

			mShowing = toShow.PP;
			if (mLegalOptIns != null) {
				showTOSorPPDialog(R.string.mob_Privacy_Policy, mLegalOptIns.getPrivacyPolicyContent());
			}
		}
	}

	public class TouchableSpan extends ClickableSpan
	{
		private boolean mIsPressed = false;
		private int mPressedTextColor;
		private int mPressedBackgroundColor;
		/**
		 * Unpressed text uses this resource color; of the constructor's color arguments, only
		 * pressedTextColor is stored.
		 */
		private int mNormalTextColor = mResources.getColor(R.color.black70);

		public TouchableSpan(int normalTextColor, int pressedTextColor, int pressedBackgroundColor, String id)
		{
			mPressedTextColor = pressedTextColor;
			mPressedBackgroundColor = mResources.getColor(R.color.o_prsd_txt);

			 progressDialog = new ProgressDialog(mActivity);
	        progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.incrementProgressBy(0);
        progressDialog.setMessage(mResources.getString(R.string.ip_Loading));
		}

		public void setPressed(boolean isSelected)
		{
			mIsPressed = isSelected;
		}
		
		public boolean GetPressed(){
		  return mIsPressed;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			// Pressed text is drawn in pressedTextColor on the o_prsd_txt background, and
			// unpressed text in black70; both are bold and never underlined.
			ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
			ds.setTypeface(Typeface.DEFAULT_BOLD);
			if (mIsPressed) {
				ds.bgColor = mPressedBackgroundColor;
			}
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget)
		{
			if (mLegalOptIns != null) {
			  
			  if(isTermsOfServicesClicked){
			    TOSClicked();
			  }else{
			    PPClicked();
			  }

			}
			else {

			  displayLoader();
				new AsyncTask<Void, Void, Boolean>()
				{
				
					@Override
					protected Boolean doInBackground(Void... params)
					{						
						// Wait up to a minute for the legal texts to become available
						long currentMS = System.currentTimeMillis();

						// Spins with Thread.yield until another thread calls setLegalOptins; after
						// 60000 ms, one minute, it gives up and returns false.
						while (mLegalOptIns == null) {
							Thread.yield();
							if (System.currentTimeMillis() - currentMS > 60000) {
								return false;
							}
						}						
						return true;
					}

					
					@Override
					protected void onPostExecute(Boolean result)
					{						
					  dismissLoader();
						// Checks the field again on the UI thread; on a timeout the user sees the
						// network-not-reachable alert instead of a dialog.
						if (result && mLegalOptIns!= null) {
							if(isTermsOfServicesClicked){
			          TOSClicked();
			        }else{
			          PPClicked();
			        }
						}
						else {												
							SharedMethods.alertNetworkNotReachable(mActivity);
								
						}
					}
				}.execute();
			}
		}

    public void SetIsTermsOfServicesClicked(boolean value){
      isTermsOfServicesClicked = value;
    }

	}
	
	public void displayLoader(){
    
    if(progressDialog != null){
      progressDialog.show();
    }
  }
  
  public void dismissLoader(){
    
    if(progressDialog != null && progressDialog.isShowing()){
      progressDialog.dismiss();
    }
  }

	public void showTOSorPPDialog(int titleId, String msg)
	{

		// A finishing or missing activity cannot host a dialog, so nothing is shown and mIsLoading
		// keeps its value.
		if (mActivity != null && !mActivity.isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			// Add the buttons
			builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					resetIsLoading();
				}
			}).setTitle(titleId);
			final WebView wv = new WebView(mActivity);
			try {
				wv.setWebViewClient(new WebViewClient()
				{
					@Override
					public void onPageFinished(WebView view, String url)
					{
						dismissProgress();
						super.onPageFinished(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon)
					{
						super.onPageStarted(view, url, favicon);
						displayProgress();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						dismissProgress();
					}

				});

				// Example: "Line1\r\nLine2" becomes "Line1<br/>Line2", so line breaks survive HTML
				// rendering; a null msg throws here, and the catch falls back to a plain message.
				String data = msg.replaceAll("\r\n", "<br/>");

				data = "<html><body>" + data + "</body></html>";

				// With a null base URL and utf-8 encoding, the wrapped text loads as an inline
				// HTML page rather than fetching anything.
				wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

				builder.setView(wv);
			}
			catch (Exception e) {
				builder.setMessage(msg);
			}
			
			AlertDialog tosDialog = builder.show();
			// Every dismissal, by OK or by back, passes through here, so the loading flag is reset
			// and the WebView is stopped and destroyed to release it.
			tosDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					resetIsLoading();
					if (wv != null)

					{

						wv.stopLoading();

						wv.clearCache(true);
						wv.destroyDrawingCache();
						wv.setWebChromeClient(null);
						wv.setWebViewClient(null);
						wv.removeAllViews();
						wv.destroy();
					}

				}

			});
		}
	}

	public boolean isInstanceOK()
	{
		return mActivity != null && !mActivity.isFinishing();
	}

	// Page load progress is not shown
	private void displayProgress()
	{
	}

	private void dismissProgress()
	{
	}

	/**
	 * Called from the OK button and the dismiss listener; it must run before TOSClicked or
	 * PPClicked can open another dialog.
	 */
	public void resetIsLoading()
	{
		mIsLoading = false;
	}

	public SpannableStringBuilder getTOSandPPText()
	{
		String tosName = mResources.getString(R.string.mob_Terms_of_Services).toUpperCase();
		String ppName = mResources.getString(R.string.mob_Privacy_Policy).toUpperCase();
		String first = mResources.getString(R.string.mob_TermsAccept_first);
		String and = mResources.getString(R.string.mob_and);
		String last = mResources.getString(R.string.mob_TermsAccept_last);
		String text = new String();
		
		if (!Utils.isStrEmpty(first)) {
			text += first + " ";
		}

		text += tosName;

	
		if (!Utils.isStrEmpty(and)) {
			text += " " + and + " " + ppName;
		}
		else {
			text += " " + ppName;
		}
	
		if (!Utils.isStrEmpty(last)) {
			text += " " + last;
		}
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
	
		// indexOf finds the first occurrence, so each span lands on the first place its
		// upper-cased name appears in the assembled text.
		int indexTOS = text.indexOf(tosName);
		int indexPP = text.indexOf(ppName);
	
		ssb.setSpan(mTOSSpan, indexTOS, indexTOS + tosName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.o_link)), indexTOS, indexTOS + tosName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(mPPSpan, indexPP, indexPP + ppName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.o_link)), indexPP, indexPP + ppName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ssb;

	}

	public static void setLegalOptins(LegalOptins legalOptIns)
	{
		synchronized (mLegalOptInsLock) {
			mLegalOptIns = legalOptIns;
		}
	}

	public static LegalOptins getLegalOptIns()
	{
		return mLegalOptIns;
	}

}
