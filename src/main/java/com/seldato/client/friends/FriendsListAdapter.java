package com.seldato.client.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter for a list fragment
 * 
 */

public class FriendsListAdapter extends BaseAdapter implements View.OnClickListener,
		ServiceResponse {

	class RequestData {
		int type;
		HashMap<String, Object> map;

		RequestData(int t, HashMap<String, Object> m) {
			type = t;
			map = m;
		}
	}

	private final LayoutInflater mInflater;
	private Context mContext;
	private ArrayList mListData;
	private FriendsListFragment mFriendsListFragment;
	/**
	 * The raw list that acceptFriendship and clearFriendship edit in place and then feed back into
	 * setData.
	 */
	List<HashMap<String, Object>> mHashData; // List data from json model

	private int mCountRequest;// number of requests received
	private int mCountSend; // number of requests sent
	private int mFriendsMode; // Friends or requests/sent mode
	private ImageLoader mImgLoader;

	/** Constructor */
	public FriendsListAdapter(FriendsListFragment friendsListFragment,
			int friendsMode) {

		mFriendsListFragment = friendsListFragment;
		mContext = mFriendsListFragment.getActivity();
		mFriendsMode = friendsMode;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImgLoader = new ImageLoader(mContext);
	}

	/**
	 * Sets the data for this adapter
	 * 
	 * @param data
	 *            A List<HashMap<String, Object>>
	 */
	public void setData(List<HashMap<String, Object>> data) {

		// A null list is ignored, and the previous rows stay shown.
		if (data != null) {
			mHashData = data;
			if (mListData == null) {
				mListData = new ArrayList();
			} else {
				mListData.clear();
			}

			mCountSend = 0; // reset count
			mCountRequest = 0;
			if (mFriendsMode == FriendsListFragment.MODE_FRIEND) { // Friends mode

				int rel;
				for (HashMap<String, Object> app : data) {
					// A missing Relation counts as 0 and the entry is skipped. A value that is not
					// an Integer throws ClassCastException here.
					Integer r = (Integer) app.get("Relation");
					rel = (r != null) ? r : 0;
					switch (rel) {
					case 1: // request sent
						mCountSend++;
						break;
					case 2: // request received
						mCountRequest++;
						break;
					case 3: // mutual friendship
						mListData.add(app);
						break;
					}
				}
			} else if (mFriendsMode == FriendsListFragment.MODE_REQUEST) { // Requests/sent mode
				ArrayList<HashMap<String, Object>> listRequest = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> listSend = new ArrayList<HashMap<String, Object>>();

				for (HashMap<String, Object> app : data) {
					Integer r = (Integer) app.get("Relation");
					int rel = (r != null) ? r : 0;
					if (rel == 2) {
						listRequest.add(app);
						mCountRequest++;
					} else if (rel == 1) {
						listSend.add(app);
						mCountSend++;
					}
				}

				// Mode 1 row layout is header, received rows (or one null empty row), header, sent
				// rows (or one null empty row). With 3 received and 2 sent, that is positions 0,
				// 1-3, 4, 5-6. getStartPositionOfSend and getView depend on this exact order.
				mListData.add(null);// for header
				if (mCountRequest <= 0) {
					mListData.add(null);// empty view
				} else {
					addListData(listRequest);// recieved requests
				}

				mListData.add(null);// for header
				if (mCountSend <= 0) {
					mListData.add(null);// empty view
				} else {
					addListData(listSend);// sent requests
				}
			}

			// changes the title of the requests tab
			RadioButton segmet2 = (RadioButton) mFriendsListFragment.mSegmentedControl
					.findViewById(R.id.option2);
			if (segmet2 != null) {

				String text = mContext.getString(R.string.ip_Requests);
				// The tab label shows a count only when there is at least one received request.
				if (mCountRequest > 0) {
					text += " (" + mCountRequest + ')';
				}
				segmet2.setText(text);
			}
		}
	}

	void addListData(List list) {
		if (list != null) {
			for (Object val : list) {
				mListData.add(val);
			}
		}
	}

	/**
	 * Provides a read-only View object for displaying the data at the specified
	 * position. You can customize the View for each item
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose view we want
	 * @param convertView
	 *            The old view to reuse, if possible.
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @return A View corresponding to the data at the specified position
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {// friends mode
			view = getFriendCellView(
					mInflater.inflate(R.layout.friendlist_item, parent, false),
					position);

		} else {// requests/sent mode
			if (position == 0 || position == getStartPositionOfSend()) {
				// header
				view = mInflater.inflate(R.layout.friendlist_header, parent,
						false);
				TextView textView = (TextView) view;
				// Both the header rows and the empty rows hold null in mListData, so headers must
				// be checked by position before the null test.
				textView.setText((position == 0) ? R.string.ip_RequestsReceived
						: R.string.ip_RequestsSent);
			} else if (getItem(position) == null) { // no data
				view = mInflater.inflate(R.layout.friendlist_empty, parent,
						false);
			} else {
				view = getFriendCellView(mInflater.inflate(
						R.layout.friendlist_item, parent, false), position);
			}
		}

		return view;
	}

	String getHashString(HashMap<String, Object> map, String key) {
		try {
			Object obj = map.get(key);
			if (obj != null) {
				return obj.toString().trim();
			}
		} catch (Exception ex) {
		}
		// Missing or null values come back as "", never null. Present values are trimmed.
		return "";
	}

	public View getFriendCellView(View view, int position) {

		UplayData uplayData = UplayData.INSTANCE;
		Object obj = getItem(position);
		if (obj != null) {
			if (obj instanceof HashMap) {

				try {
					HashMap<String, Object> map = (HashMap<String, Object>) obj;
					String friendId = getHashString(map, "UbiAccountIdTo");
					String name = getHashString(map, "UbiAccountUsernameTo");
					String pName = "";
					String strVisit = "";
					HashMap<String, Object> mapPresence = (HashMap<String, Object>) map
							.get("UbiAccountPresenceTo");
					if (mapPresence != null) {

						HashMap<String, Object> mapProduct = (HashMap<String, Object>) mapPresence
								.get("ProductInfo");
						if (mapProduct != null) {
							pName = getHashString(mapProduct, "ProductName");
						}

						strVisit = DateHelper.getDaysPassedString(
								getHashString(mapPresence, "LastSeen"),
								mContext);
					}

					TextView friendNameLbl = (TextView) view
							.findViewById(R.id.friend_item_title);
					friendNameLbl.setText(name);

					TextFitView pNameLbl = (TextFitView) view
							.findViewById(R.id.list_item_description);
					pNameLbl.setText(pName);

					TextFitView visitLbl = (TextFitView) view
							.findViewById(R.id.list_item_visit);
					visitLbl.setText(strVisit);

					// Web image load
					ImageView avatarImage = (ImageView) view
							.findViewById(R.id.list_icon);
					int defaultImage = R.drawable.default_profile;
					if (!friendId.isEmpty()) {
						StringBuilder url = new StringBuilder();
						url.append(uplayData.avatarUrlString);
						url.append('/').append(uplayData.deviceLocale);
						url.append("/avatar/public/").append(friendId);
						url.append("/default/146.png");

						// The last argument, 111 + position, gives each row a distinct value for
						// the loader.
						mImgLoader.DisplayImage(url.toString(), defaultImage,
								avatarImage, 111 + position);

					} else {
						avatarImage.setImageResource(R.drawable.default_profile);
					}
					ImageView goImage = (ImageView) view
							.findViewById(R.id.go_icon);
					View reqArea = view
							.findViewById(R.id.request_section);
					if (mFriendsMode == FriendsListFragment.MODE_FRIEND) {// frineds
						goImage.setVisibility(View.VISIBLE);
						reqArea.setVisibility(View.GONE);
					} else {// receied/Sent
						goImage.setVisibility(View.GONE);
						reqArea.setVisibility(View.VISIBLE);

						// Here 1 means the received section and 2 means the sent section. This is
						// the opposite of the Relation field, where 2 means received.
						int rel = (position < getStartPositionOfSend()) ? 1
								: 2;

						Button acceptBtn = (Button) view
								.findViewById(R.id.acceptBtn);
						Button cancelBtn = (Button) view
								.findViewById(R.id.cancelBtn);

						// Set button Listeners
						acceptBtn.setOnClickListener(this);
						cancelBtn.setOnClickListener(this);
						// Set the button Id
						acceptBtn.setId(10000 + position);
						// Button ids encode the row: 10000 + position for accept, 20000 + position
						// for cancel. onClick decodes them by the 20000 boundary, so positions
						// must stay below 10000 to remain distinct.
						cancelBtn.setId(20000 + position);
						// cancel/delete and accept buttons

						if (rel == 1) {// received requests section

							acceptBtn.setVisibility(View.VISIBLE);
							// Assumes deviceLanguage2 is non-null. Otherwise the exception is
							// swallowed by the catch below.
							if (uplayData.deviceLanguage2.equals("de")) {
								// Setting width dynamically
								int width = mContext.getResources()
										.getDimensionPixelSize(
												R.dimen.button_width);
								acceptBtn.setWidth(width);
							}

							cancelBtn.setText(R.string.ip_DeclineButton);
						} else {// sent requests section
							acceptBtn.setVisibility(View.GONE);
							cancelBtn.setText(R.string.Button_Cancel);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return view;
	}

	/**
	 * Sets the mFriendMode
	 * 
	 * @param mode
	 *            A int
	 */
	public void setFriendsMode(int mode) {
		mFriendsMode = mode;
	}

	public void refereshMenu() {

		UplayData uplayData = UplayData.INSTANCE;
		// update actionbar
		Activity activity = (Activity) mContext;
		ActivityCompat.invalidateOptionsMenu(activity);
		UplayClientActivity connActivity = (UplayClientActivity) activity;
		connActivity.refreshActionBar();
	}

	/**
	 * Returns null for header and empty rows, which hold no map. An entry lacking an id yields "".
	 */
	String getFriendId(int pos) {
		String str = null;
		Object obj = getItem(pos);
		if (obj != null) {
			if (obj instanceof HashMap) {
				try {
					HashMap<String, Object> map = (HashMap<String, Object>) obj;
					str = getHashString(map, "UbiAccountIdTo");
				} catch (Exception ex) {
				}
			}
		}
		return str;
	}

	/**
	 * Gets a data item
	 * 
	 * @param position
	 *            An int
	 */
	@Override
	public Object getItem(int position) {
		Object o = null;
		if (mListData != null) {
			int size = mListData.size();
			if (position >= 0 && position < size) {
				o = mListData.get(position);
			}
		}
		return o;
	}

	/** Gets counts */
	@Override
	public int getCount() {
		return (mListData != null) ? mListData.size() : 0;
	}

	/** Gets startPositionOfSend */
	public int getStartPositionOfSend() {
		if (mCountRequest == 0) {// when there is no recieved request
			// With no received requests, position 1 is the empty row, so the sent header sits at
			// 2. Otherwise it follows the N received rows, at N + 1.
			return 2;
		}
		return mCountRequest + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is used in friends mode. In requests/sent mode, rows before the sent header are
		// type 1 and the rest are type 2.
		return (mFriendsMode == FriendsListFragment.MODE_FRIEND) ? 0 : // frined type
				(position < getStartPositionOfSend()) ? 1 // received section
				: 2;// sent section
	}

	/**
	 * Gets a boolean for AreAllItemsSelectable method
	 */
	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * Gets a boolean for if the item at the position is enabled
	 * 
	 * @param position
	 *            A int
	 */
	@Override
	public boolean isEnabled(int position) {
		// Header and empty rows are null entries, so they are not clickable.
		return getItem(position) != null;
	}

	/**
	 * Get the item id at the particular index
	 * 
	 * @param position
	 *            A int
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * onClick method
	 * 
	 * @param v
	 *            A View
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id < 20000) {// accept button clicked
			// Subtracting the offset recovers the list position that getFriendCellView stored in
			// the button id.
			acceptFriendship(id - 10000);
		} else {// clear/cancel button clicked
			clearFriendship(id - 20000);
		}
	}

	/**
	 * Accept a friendship
	 * 
	 * @param pos
	 *            the position of the acept button, neeeds to get the friend id
	 *            from there
	 */
	public void acceptFriendship(int pos) {
		// Get the user token
		String tokenStr;
		SharedPreferences myPrefs = mContext.getSharedPreferences("UPLAY",
				Context.MODE_PRIVATE);
		tokenStr = myPrefs.getString("userTokenByte", "");

		String firendId = getFriendId(pos);

		if (firendId != null) {

			if (!SharedMethods.isReachable(mContext)) {

				SharedMethods.showAlertError(mContext,
						mContext.getString(R.string.Title_Error),
						mContext.getString(R.string.ip_NetworkErrorMessage),
						false);
			} else {
				// Set some service params
				FriendsService friendservice = new FriendsService();
				friendservice.setCallback(this);
				friendservice.acceptFriendship(tokenStr, firendId);

				// The local list is updated right away without waiting for the service reply.
				// Setting Relation to 3 moves the entry to the friends list on the next setData.
				if (mHashData != null) {
					for (HashMap<String, Object> hashRec : mHashData) {
						String strId = getHashString(hashRec,
								"UbiAccountIdTo");
						if (strId.equals(firendId)) {

							// The broadcast is sent before the local list is rebuilt.
							uplayFriendRequestAccepted(firendId);
							hashRec.put("Relation", 3);
							setData(mHashData);
							notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Clears a friendship
	 * 
	 * @param pos
	 *            the position of the cancel/clear button
	 */
	public void clearFriendship(int pos) {
		// Get the user token
		String tokenStr;
		SharedPreferences myPrefs = mContext.getSharedPreferences("UPLAY",
				Context.MODE_PRIVATE);
		tokenStr = myPrefs.getString("userTokenByte", "");

		String firendId = getFriendId(pos);
		if (firendId != null) {

			if (!SharedMethods.isReachable(mContext)) {

				SharedMethods.showAlertError(mContext,
						mContext.getString(R.string.Title_Error),
						mContext.getString(R.string.ip_NetworkErrorMessage),
						false);
			} else {
				// Set some service params
				FriendsService friendservice = new FriendsService();
				friendservice.setCallback(this);
				friendservice.clearFriendship(tokenStr, firendId);

				if (mHashData != null) {

					for (HashMap<String, Object> hashRec : mHashData) {
						String strId = getHashString(hashRec,
								"UbiAccountIdTo");
						if (strId.equals(firendId)) {

							// The break right after removing is required. Continuing to iterate
							// after the removal would throw ConcurrentModificationException.
							mHashData.remove(hashRec);
							setData(mHashData); // reflect the data change
							notifyDataSetChanged(); // Force the list to reload
													// itself
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Is called when the services are done, reloads the friends list on a
	 * valid response
	 * 
	 * @param responseStatus
	 *            The response status
	 * @param responseData
	 *            The response data
	 */
	@Override
	public void onTaskComplete(String responseStatus, Object responseData) {
		if (responseStatus != null) {

			// Only replies starting with "VALID" trigger a reload. Other replies leave the locally
			// edited list as it is.
			if (responseStatus.startsWith("VALID")) {

				FriendsListFragment fr = this.mFriendsListFragment;
				fr.reloadData();// reload the data to reflect the change
			}
		}
	}

	/**
	 * Free up image loader cache
	 */
	public void clearCache() {
		mImgLoader.clearCache();
	}
	

	/** Broadcasts that a friend request was accepted */
	public void uplayFriendRequestAccepted(String friendID) {
		Intent i = new Intent("UplayFriendRequestAccepted");
		i.putExtra("UplayFriendId", friendID);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}


}
