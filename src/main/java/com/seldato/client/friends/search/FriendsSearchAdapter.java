/*
 * Binds friend search results to list rows and lets the user send a friend request from a row.
 * Each row's relation is looked up in the current-friends list by account id, and that relation
 * decides whether the row shows a sent or received status, no request section, or an Add button.
 * Tapping Add checks the network, calls the friendship service with the stored token, then
 * broadcasts that a request was sent and finishes the hosting activity with the added id.
 * mFriendId is shared across rows: binding overwrites it, so the click handler restores the row's
 * id before addFriend reads it.
 */
package com.seldato.client.friends.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldato.SharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.UplayData;
import com.seldato.services.FriendsService;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.ImageLoader;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FriendsSearchAdapter extends ArrayAdapter<HashMap<String, Object>>{

    /**
     * Each entry is expected to hold "UbiAccountIdTo" (String) and "Relation" (Integer); null
     * means every row is treated as having no relation.
     */
    ArrayList<HashMap<String, Object>> mCurrentFriends;
    /**
     * Overwritten by every getFriendCellView call, so it holds the last bound row's id until a
     * click restores the tapped row's id.
     */
    String mFriendId; // user one is adding

    /**
     * These match the "Relation" values read in getRelationType; 0 (no match) means no relation
     * and shows the Add button.
     */
    public static final int MODE_SEND = 1;
    public static final int MODE_REQUEST = 2;
    public static final int MODE_FRIEND = 3;

    String mUserId;
    String mUserEmail;

    UplayData uplayData;
    private final LayoutInflater mInflater;
    private Context mContext;

    public FriendsSearchAdapter(Context context) {
        super(context, R.layout.list_item);
        mContext = context;
        uplayData = UplayData.INSTANCE;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read once here; both default to "", so the self-check below compares against empty
        // strings when nothing is stored.
        SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
        mUserId = uplayPreferences.getString("userID", "");
        mUserEmail = uplayPreferences.getString("userEmail", "");

    }

    /**
     * A null list leaves the adapter with no rows at all, unlike the loader's single "Empty"
     * placeholder row.
     */
    public void setData(List<HashMap<String, Object>> data) {
        clear();
        if (data != null) {
            for (HashMap<String, Object> appEntry : data) {
                add(appEntry);
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
    	// Only the key's presence counts, since the placeholder stores null under "Empty"; such
    	// rows cannot be selected.
    	return !getItem(position).containsKey("Empty");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        HashMap<String, Object> item = getItem(position);      
        if (item.containsKey("Empty")) {
            TextView noItem = (TextView) mInflater.inflate(R.layout.friendlist_empty, parent, false);
            view = noItem;
            noItem.setText(R.string.ip_noResults);
        }
        else {
            view = mInflater.inflate(R.layout.friendlist_item, parent, false);
            
            view = getFriendCellView(view, item, position);
        }

        return view;
    }
    
    public View getEmptyResultCellView(View view) {
    	return view;
    }

    public View getFriendCellView(View view, HashMap<String, Object> item, int position) {
        String friend;

        // "Key" is the shown name and "Value" the account id used for the relation lookup, the
        // avatar and the request.
        friend = item.get("Key").toString();
        mFriendId = item.get("Value").toString();
        // each row keeps its own id for the add button
        final String rowFriendId = mFriendId;

        if (view != null) {
            TextView titleLbl = (TextView) view.findViewById(R.id.friend_item_title);
            titleLbl.setText(friend);

            LinearLayout requestSection = (LinearLayout) view.findViewById(R.id.request_section);
            Button acceptBtn = (Button) view.findViewById(R.id.acceptBtn);
            TextView friendStatus = (TextView) view.findViewById(R.id.friend_status);
            Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
            cancelBtn.setVisibility(View.GONE);
            // Example: an id absent from mCurrentFriends gives 0, which falls to the last branch
            // and shows the Add button.
            int relation = getRelationType(mFriendId);
            if (relation == MODE_FRIEND) {
                requestSection.setVisibility(View.GONE);
            } else {
                if (relation == MODE_SEND) {
                    requestSection.setVisibility(View.VISIBLE);
                    acceptBtn.setVisibility(View.GONE);
                    friendStatus.setVisibility(View.VISIBLE);
                    friendStatus.setText(R.string.ip_RequestsSent);
                } else if (relation == MODE_REQUEST) {
                    requestSection.setVisibility(View.VISIBLE);
                    acceptBtn.setVisibility(View.GONE);
                    friendStatus.setVisibility(View.VISIBLE);
                    friendStatus.setText(R.string.ip_RequestsReceived);
                }
                else {
                    requestSection.setVisibility(View.VISIBLE);
                    acceptBtn.setVisibility(View.VISIBLE);
                    friendStatus.setVisibility(View.GONE);
                }
            }

            // hide if the current user's name
            if ((friend == null || friend.length() <= 0) || (friend.equals(mUserId)) || (friend.equals(mUserEmail))) {
                // Runs after the relation branches, so it hides an Add button they just showed for
                // the user's own id or email or an empty name.
                acceptBtn.setVisibility(View.GONE);
            }


            acceptBtn.setText(R.string.ip_Add);
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needed because later row bindings have replaced mFriendId with another row's
                    // id.
                    mFriendId = rowFriendId;
                    addFriend();
                }
            });

            ImageView imageView = (ImageView) view.findViewById(R.id.list_icon);
            ImageLoader imgLoader = new ImageLoader(mContext);

            int loader = R.drawable.default_profile;

            if (mFriendId.length() > 0) {
                // Built only for a non-empty id; otherwise the default drawable is set directly.
                String imageURL = uplayData.avatarUrlString + "/" + uplayData.deviceLocale + "/avatar/public/" + mFriendId + "/default/146.png";
                // The last argument is the row position offset by 8888, e.g. row 2 passes 8890.
                imgLoader.DisplayImage(imageURL, loader, imageView, position + 8888);
            } else {
                imageView.setImageResource(R.drawable.default_profile);
            }


        }

        return view;
    }


    public void addFriend() {

        // Without a network the request is not sent and an error alert is shown instead.
        if (!SharedMethods.isReachable(mContext)) {
            SharedMethods.showAlertError(mContext, mContext.getString(R.string.Title_Error), mContext.getString(R.string.ip_NetworkErrorMessage), false);
            return;
        }

        SharedPreferences uplayPreferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

        // An empty string is sent as the token if none was stored.
        String userTokenByte = uplayPreferences.getString("userTokenByte", "");

        if(mFriendId!=null){
            // Rows bound before the reply overwrite mFriendId; the reply reports the id sent here.
            final String friendId = mFriendId;
            FriendsService friendsService = new FriendsService();
            friendsService.setCallback(new ServiceResponse() {
                @Override
                public void onTaskComplete(final String actionKey, final Object servicePayload) {
                    // The callback requires mContext to be a UplayGeneralActivity, because it sets
                    // the result on it and finishes it.
                    UplayGeneralActivity theActivity = (UplayGeneralActivity)mContext;

                    // The callback ignores actionKey and servicePayload, so the broadcast, result
                    // and finish happen on every completion the service reports.
                    uplayFriendRequestSent();

                    // add id and go back to client activity
                    Intent returnIntent = new Intent(mContext, UplayClientActivity.class);
                    returnIntent.putExtra("friendAdded", friendId);
                    // Result code 222 carries the requested id under "friendAdded" back to the
                    // caller.
                    theActivity.setResult(222, returnIntent);

                    theActivity.finish();
                }
            });
            friendsService.requestFriendship(userTokenByte, mFriendId);
        }


    }

    public void setCurrentFriends (ArrayList<HashMap<String, Object>> currentFriends) {
        mCurrentFriends = currentFriends;
    }

    /**
     * Linear scan; the first entry whose "UbiAccountIdTo" equals the id decides the result.
     */
    public int getRelationType(String userOneId) {
        int returnVal = 0;
        HashMap<String, Object> currentUserItem;

        if (mCurrentFriends != null) {
            // search friends to see if search user is there
            for (Iterator iterator = mCurrentFriends.iterator(); iterator.hasNext(); ) {
                currentUserItem = (HashMap<String, Object>) iterator.next();
                String current = (String)currentUserItem.get("UbiAccountIdTo");
                if (current.equals(userOneId)) {
                    // The stored value must be an Integer, because it is cast and unboxed here.
                    returnVal = (Integer)currentUserItem.get("Relation");
                    break;
                }
            }
        }

        return returnVal;
    }

    public void uplayFriendRequestSent() {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        Intent intent = new Intent("UplayFriendRequestSent");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
