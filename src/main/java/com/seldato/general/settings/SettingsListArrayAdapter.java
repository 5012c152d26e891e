/*
 * Backs a settings list whose rows each show the "title" value of a string map and start an action
 * chosen by row position. setData replaces the adapter's contents, and getView binds a row and
 * attaches a click handler. That handler sends positions 1 to 4 through isReachable before it
 * opens a web view, the FAQ, a support page or a logout confirmation. Any other position opens the
 * about screen with no network check. Screens open through openView or onTosView as
 * UplayGeneralActivity with an "actionState" extra, so the context passed in must be a
 * FragmentActivity.
 */
package com.seldato.general.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class SettingsListArrayAdapter extends ArrayAdapter<HashMap<String, String>>
{
	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * When true, isEnabled reports every row as disabled; it starts false, so all rows are
	 * clickable.
	 */
	boolean isItemSelected = false;

	public SettingsListArrayAdapter(Context context)
	{
		super(context, R.layout.list_item);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(List<HashMap<String, String>> data)
	{

		// Clearing first makes setData a full replacement; a null list leaves the adapter empty
		// rather than failing.
		clear();
		if (data != null) {

			for (HashMap<String, String> entry : data) {
				add(entry);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		// Recycled rows are reused, so the title and click listener below are rebound every time
		// to match the new position.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.list_item, parent, false);
		}

		String title = getItem(position).get("title");

		TextView titleLbl = (TextView) rowView.findViewById(R.id.list_item_title);
		titleLbl.setText(title);

		final int itemPosition = position;

		rowView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
					    LogUplay.e("click", "here");
					    
					    UplayData uplayData = UplayData.INSTANCE;

				// Routing goes by position, so reordering the data list changes which action a row
				// starts; position 0 and anything above 4 fall to the about screen.
				switch (itemPosition) {
				
				case 1:

						if (isReachable()) {
						
							openView("LOAD_WEBVIEW", uplayData.creditsUrlString);
						}
						break;
						
				case 2:

						if (isReachable()) {

							openView("LOAD_FAQ", null);
						}

						break;
						
					case 3:

							if (isReachable()) {
							
								final SharedPreferences settings = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
								// A missing token yields an empty string, which gives an empty t
								// parameter in the URL.
								String userToken = settings.getString("userToken", "");	
								
								String encodedToken = "";
								
								try {
									encodedToken = URLEncoder.encode(userToken, "UTF8");
							
								} catch (UnsupportedEncodingException e) {
								
								}
							
								uplayData.setLocale();
								
								String localeString = uplayData.deviceLocale;
								
								// Any locale starting with "da" is sent as "da-DK"; other locales
								// pass through unchanged.
								if (localeString.startsWith("da")) {
									
									localeString = "da-DK";

								} 
								// Example: a token of "a b" becomes "a+b" in the t parameter,
								// because URLEncoder turns spaces into plus signs.
								String reportProblemUrl = new StringBuilder()
								.append(uplayData.loginWebUrl)
								.append("UplaySupport.aspx?genomeId=")
								.append(uplayData.gameGenomeId)
								.append("&t=")
								.append(encodedToken)
								.append("&nextUrl=http%3a%2f%2fwww.uplay.com&ShowLogo=false&lang=")
								.append(localeString)
								.toString();

							
								openView("LOAD_WEBVIEW", reportProblemUrl);
							}
							
								break;
								
							case 4:

								if (isReachable()) {

								logout();
								}
							break;
	
					default:
					
							openView("LOAD_ABOUT", null);
							break;
				}
			}
		});

		return rowView;
	}
	
	/**
	 * Returns true when the network is reachable; otherwise it shows the network error alert and
	 * returns false, so callers only need to skip their action.
	 */
	private boolean isReachable()
	{
		boolean isReachable = false;
		
		if (SharedMethods.isReachable(mContext)) {
			
			isReachable = true;
		} else {
			
			SharedMethods.showAlertError(this.mContext, this.mContext.getString(R.string.Title_Error), this.mContext
					.getString(R.string.ip_NetworkErrorMessage), false);
		}
		
		return isReachable;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !isItemSelected;
	}

	public void onTosView()
	{
		Intent intent = new Intent(this.mContext, UplayGeneralActivity.class);

		intent.putExtra("actionState", "LOAD_TOS");

		((FragmentActivity) mContext).startActivityForResult(intent, 0);
	}


	/**
	 * The logout runs only when the user confirms; Cancel just closes the dialog.
	 */
	private void logout()
	{
		AlertDialog.Builder logoutDialogBuilder = new AlertDialog.Builder(mContext);

		// Set up the buttons
		logoutDialogBuilder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				performLogoutAction();
			}
		});

		logoutDialogBuilder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
											}
		});

		logoutDialogBuilder.setMessage(R.string.ip_ConfirmLogout).setTitle(R.string.ip_LogoutButton);

		AlertDialog alertDialog = logoutDialogBuilder.create();

		alertDialog.show();

	}

	private void performLogoutAction()
	{

		InGameSharedMethods.forceUplayLogout();

		// Finishes the hosting activity with result code 122, so whatever started it for a result
		// can react to the logout; mContext must be an Activity here.
		Intent intent = new Intent();
		
		((Activity) mContext).setResult(122, intent);
		((Activity) mContext).finish();
	}
	
	public void openView(String activityName, String url) 
	{

		Intent intent = new Intent(this.mContext, UplayGeneralActivity.class);

		intent.putExtra("actionState", activityName);
		
		// A null or empty url leaves out the args0 extra, as for the FAQ and about screens.
		if (url != null && url.length() > 0) {
			
			intent.putExtra("args0", url);
		} 
		
		((FragmentActivity) mContext).startActivityForResult(intent, 0);
		
	}
	
}
