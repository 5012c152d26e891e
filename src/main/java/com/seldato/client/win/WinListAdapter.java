/*
 * Binds actions or rewards, each a map of field names to values, into list rows and runs the
 * reward redemption flow around them. getView reuses or inflates a row and hands it to
 * getWinCellView, which fills text and icon and shows the completed or non-completed section based
 * on the current mode and the Platforms entry matching the shared UplayData pCode. In Rewards mode
 * an unpurchased row gets a redeem button that opens displayRedeemAlert. A confirmed redemption
 * calls WinService, whose callback marks the item purchased, lowers the shared account balance and
 * refreshes the host activity's menu and action bar.
 */
package com.seldato.client.win;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldato.InGameSharedMethods;
import com.seldato.client.UplayClientActivity;
import com.seldato.general.UplayData;
import com.seldato.services.WinService;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.ImageLoader;
import com.seldato.ui.TextFitView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Rows are HashMaps keyed by server field names; getWinCellView calls toString on Name,
 * Description, Value and Code and iterates Platforms, so every item must carry those keys.
 */
public class WinListAdapter extends ArrayAdapter<HashMap<String, Object>> {
	
	private final LayoutInflater mInflater;
	private Context mContext;
	
	/**
	 * Only the exact value "Rewards" is tested; any other string renders rows in the actions
	 * layout.
	 */
	private String winMode;
	
    /**
     * Rows are inflated from winlist_item in getView, so the layout passed to super is not the one
     * rows use.
     */
    public WinListAdapter(Context context, String winMode) {
        super(context, R.layout.list_item);
        mContext = context;
        this.winMode = winMode;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Populate new items in the list.
     */
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row still carries its previous item's visibility and text, so getWinCellView
        // has to set every view it relies on.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.winlist_item, parent, false);
        } else {
            view = convertView;
        }

        HashMap<String, Object> item = getItem(position);

        View winCellView = getWinCellView(view, item, position);
        
        return winCellView;
    }
    
    /**
     * Replaces the whole content; a null list simply empties the adapter, which is what
     * onLoaderReset relies on.
     */
    public void setData(List<HashMap<String, Object>> data) {
        clear();
        if (data != null) {
            for (HashMap<String,Object> appEntry : data) {
                add(appEntry);
            }
        }
    }
    
	public View getWinCellView(View view, final HashMap<String, Object> item, final int position){
		
		UplayData uplayInfo = UplayData.INSTANCE;
		
		// Line breaks are stripped from the name so the title is one run of text, e.g.
		// "Gold\r\nPack" becomes "GoldPack".
		String titleText = item.get("Name").toString();
		titleText = titleText.replaceAll("\n", "");
		titleText = titleText.replaceAll("\r", "");
		String descriptionText = item.get("Description").toString();
		String valueText = item.get("Value").toString();
		final String rewardCodeString = item.get("Code").toString();
		
		String urlString = "";
		
		// Takes the Url of the first localized image whose Code is "iPhone"; if none matches or
		// that entry has no Url, urlString stays empty and only the base icon URL is loaded.
		ArrayList<HashMap<String, String>> imagesLocalizedArray = (ArrayList<HashMap<String, String>>) item.get("ImagesLocalized");
		if(imagesLocalizedArray != null){
			for(HashMap<String, String> imageLocalizedDic : imagesLocalizedArray){
				if(imageLocalizedDic.get("Code") != null && imageLocalizedDic.get("Code").equals("iPhone")){
					if(imageLocalizedDic.get("Url") != null) {
						urlString = imageLocalizedDic.get("Url").toString();
					} else {
						urlString = "";
					}
					break;
				}
			}
		}
		
		TextFitView titleLabel= (TextFitView)view.findViewById(R.id.list_item_title);
		titleLabel.setText(titleText);
		
		TextFitView descriptionLabel = (TextFitView)view.findViewById(R.id.list_item_description);
		// Caps the description at two lines before the text is set, so the fitting uses that
		// limit.
		descriptionLabel.maxLineCount = 2;
		descriptionLabel.setText(descriptionText);
		
		//search for purchased and completed status in the app/game Code
		
		String completedString = "";
		String purchasedString= "";

		// Only the first Platforms entry whose PlatformCode equals the shared pCode, ignoring
		// case, supplies the Completed and Purchased flags; with no match both stay empty and the
		// row shows as neither completed nor purchased.
		ArrayList<HashMap<String, String>> platformsArray = (ArrayList<HashMap<String, String>>)item.get("Platforms");
		
		for(HashMap<String, String> platformItem : platformsArray){
			
			if(!platformItem.get("PlatformCode").toLowerCase().equals(uplayInfo.pCode.toLowerCase())){
				continue;
			}
			
			if(platformItem.get("Completed") != null) {
				completedString = platformItem.get("Completed").toString();
			} else {
				completedString = "";
			}
			
			if(platformItem.get("Purchased") != null) {
				purchasedString = platformItem.get("Purchased").toString();
			} else {
				purchasedString = "";
			}
			break;
		}
		
		TextView valueLabel = (TextView)view.findViewById(R.id.list_item_value);
		
		RelativeLayout completedSection = (RelativeLayout)view.findViewById(R.id.completed_section);
		RelativeLayout nonCompletedSection = (RelativeLayout)view.findViewById(R.id.noncompleted_section);

		Button redeemButton = (Button)view.findViewById(R.id.redeemBtn);
		Button downloadButton = (Button)view.findViewById(R.id.downloadBtn);
		
		// Rewards rows depend on the Purchased flag; any other mode uses the Completed flag and
		// hides both buttons.
		if(winMode.equals("Rewards")){
			
			// show the purchased sections for this platform and not others
			
			valueLabel.setText(valueText);

			
			// Only the exact string "true" counts as purchased; "True" or "1" fall through to the
			// redeem branch.
			if(purchasedString != null && !purchasedString.equals("") && purchasedString.equals("true")){
				completedSection.setVisibility(View.VISIBLE);
				nonCompletedSection.setVisibility(View.GONE);
				
				String rewardTypeString = item.get("RewardTypeName").toString();
				
				// Only rewards typed "Downloadable" get the download button; other purchased
				// rewards show the completed section without it.
				if(item.get("RewardTypeName").equals("Downloadable")){
					downloadButton.setVisibility(View.VISIBLE);
					downloadButton.setTag(rewardCodeString);
					// On click, searches the saved rewards for this row's code; the loop does not
					// stop early, so the last matching entry's Url wins, and with no match the
					// click does nothing.
					downloadButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//Check if the user has saved the reward
							
							ArrayList<HashMap<String, String>> savedRewardsInfoArray = InGameSharedMethods.getSavedRewardsInfo();
							
							String downloadUrlString = null;
							if(savedRewardsInfoArray != null){
								for(HashMap<String, String> rewardInfoItem : savedRewardsInfoArray){
									if(rewardInfoItem.get("RewardCode").equals(rewardCodeString)){
										downloadUrlString = rewardInfoItem.get("Url").toString();
									}
								}
							}
							
							if(downloadUrlString != null){
								
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setMessage(R.string.mob_DownloadableRewardConfirm)
				               	.setTitle(R.string.mob_DownloadableRewardTitle);
								final String finalRewardUrl = downloadUrlString;
								builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The cast requires mContext to be an Activity; the secure
										// download starts only after the user confirms.
										InGameSharedMethods.getDownloadSecureRewardUrl((Activity) mContext,finalRewardUrl);
									}
		               		   });
		               		
			               		builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
			               			public void onClick(DialogInterface dialog, int id) {
			               				//do nothing
			               			}
			               		});
			               		
			               		AlertDialog downloadComfirmDialog = builder.create();
			               		downloadComfirmDialog.show();
								
							}
						}
					});
					
				} else {
					downloadButton.setVisibility(View.GONE);
				}
				
			} else {
				valueLabel.setText(valueText);
				completedSection.setVisibility(View.GONE);
				nonCompletedSection.setVisibility(View.VISIBLE);
				redeemButton.setVisibility(View.VISIBLE);
				redeemButton.setTag(rewardCodeString);
				// The position is captured so displayRedeemAlert re-reads the item from the
				// adapter at click time rather than holding the map.
				final int itemPosition = position;
				redeemButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						displayRedeemAlert(itemPosition);
					}
				});
			}
		
		} else {
			
			redeemButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			
			// As with Purchased, only the exact string "true" marks an action completed; the
			// completed branch does not set the value label.
			if(completedString != null && !completedString.equals("") && completedString.equals("true")){				
				completedSection.setVisibility(View.VISIBLE);
				nonCompletedSection.setVisibility(View.GONE);
			} else {
				
				valueLabel.setText(valueText);

				completedSection.setVisibility(View.GONE);
				nonCompletedSection.setVisibility(View.VISIBLE);
				
			}
			
		}
		
		ImageView imageView = (ImageView)view.findViewById(R.id.list_icon);
		
		// The icon URL is the shared base prefix plus the localized path, e.g. base "icons/" and
		// "a.png" give "icons/a.png"; with no localized path only the base is requested.
		String finalString = uplayInfo.iconImageUrlString + urlString;
		
		// The empty drawable is passed as the placeholder shown in the row while the icon loads.
		int loader = R.drawable.empty;
		ImageLoader imgLoader=new ImageLoader(mContext);
        
		imgLoader.DisplayImage(finalString, loader, imageView, position + 6666);
		
		return view;
	}
	
	public void setWinMode(String winModeType){
		winMode = winModeType;
	}
	
	//display the alert for Redeeming the Reward.
	public void displayRedeemAlert(int itemPosition){
		
		// Item, credentials and reward value are read now and captured as finals, so the dialog
		// and service callback use these values even if the list changes meanwhile.
		HashMap<String, Object> item = getItem(itemPosition);
		
		SharedPreferences prefs = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		
		final String userIdString = prefs.getString("userGUID", "");
		final String userTokenString =prefs.getString("userToken", "");
		final String rewardCode = (String)item.get("Code").toString();
		final int itemPOS = itemPosition;
		// Value must be a decimal integer string, or parseInt throws before any dialog appears.
		final int rewardValue = Integer.parseInt((String)item.get("Value").toString());
		
		// build alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String message;
		String title = "";
		final boolean redeemReward;
		
		UplayData uplayInfo = UplayData.INSTANCE;
		
		// Compares the shared balance with the reward cost, e.g. balance "120" and value 150 gives
		// the not-enough-units dialog, while balance "200" gives the redeem confirmation.
		if(Integer.parseInt(uplayInfo.accountBalance) < rewardValue){
			
			redeemReward = false;	
        	title = mContext.getString(R.string.ip_NotEnoughUnitsTitle);
        	message = mContext.getString(R.string.Reward_Notenoughunits);
        	
        } else {
        	
        	redeemReward = true;
        	
        	String asktext = mContext.getString(R.string.Asktext_redeemfor, item.get("Name"));
        	message =  asktext + "\n" + mContext.getString(R.string.wp_RewardsPageAskRedeem, item.get("Value"), uplayInfo.accountBalance) + ".";
        	title = mContext.getString(R.string.ip_RedeemYourRewardTitle);
        }
		
		builder.setMessage(message)
		.setTitle(title);	
		
		// Add the buttons
		builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// In the not-enough-units case OK just closes the dialog; only a confirmed
				// affordable reward reaches the service.
				if(redeemReward){
					
					UplayData uplayInfo = UplayData.INSTANCE;
					
					 WinService winService = new WinService(uplayInfo.pCode, uplayInfo.gCode);
					 
					 winService.setWinServiceCallback(new WinServiceResponse() {

							@Override
							public void onWinDataReceived(String winStatus, ArrayList<HashMap<String, Object>> dataArray) {
								
								UplayData uplayInfo = UplayData.INSTANCE;
								
								// Marking the item purchased first lets the redraw and redeemed
								// dialog follow before the balance is deducted.
								updateRedeemedItem(itemPOS);
								
								// update account balance
								int newBalanceInt = Integer.parseInt(uplayInfo.accountBalance) - rewardValue;
								
								uplayInfo.accountBalance = Integer.toString(newBalanceInt);
								
								// Flags the shared profile as changed after the balance update.
								uplayInfo.mIsProfileChanged = true;
								
								refereshMenu();
							}
					 });
					 
					 // Sends the request with the stored user GUID and token; the callback above
					 // runs when win data is received.
					 winService.redeem(userIdString, userTokenString, rewardCode,false);
				}
			}
		});

		// Cancel is added only to the confirmation; the not-enough-units dialog offers OK alone.
		if(redeemReward){
			builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//do nothing
				}
			});
		}
		
		// Create the dialog
		AlertDialog dialogLogout = builder.create();
		dialogLogout.show();  
	}
	
	
	/**
	 * Refreshes the options menu and the action bar after the account balance changed.
	 */
	public void refereshMenu(){
		UplayData uplayInfo = UplayData.INSTANCE;
		
			// mContext must be a UplayClientActivity, or these casts throw ClassCastException.
			Activity activity = (Activity)mContext;
			ActivityCompat.invalidateOptionsMenu(activity);
			UplayClientActivity uplayActivity = (UplayClientActivity)activity;
			uplayActivity.refreshActionBar();
	}
	
	public void displayRewardRedeemedDialog(HashMap<String, Object> item){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		String title = "";
		String message = "";
		
		// Unlockable rewards get the unlock message, any other type the download message, both
		// formatted with the item's top-level PlatformCode.
		if(item.get("RewardTypeName").equals("Unlockable")){
			title = mContext.getString(R.string.ip_InfoTitle);
			message = mContext.getString(R.string.ip_RewardAlreadyPurchasedUnlockMessageInGame, item.get("PlatformCode"));
		} else {
			title = mContext.getString(R.string.ip_InfoTitle);
			message = mContext.getString(R.string.ip_RewardAlreadyPurchasedDownloadMessage, item.get("PlatformCode"));
		}
		
		builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
           	
			public void onClick(DialogInterface dialog, int id) { 
           	
				// do nothing. 
           	
			}
		});
		
		builder.setMessage(message)
               .setTitle(title);

		// Create the dialog
		AlertDialog redeemedDialog = builder.create();
		redeemedDialog.show();  
	}
	
	/**
	 * Edits the matching Platforms map in place, matching pCode exactly including case, so the
	 * adapter's own item now reads Purchased "true"; notifyDataSetChanged redraws the row in its
	 * completed state.
	 */
	public void updateRedeemedItem(int position){
		
		UplayData uplayInfo = UplayData.INSTANCE;
		
		HashMap<String, Object> item = getItem(position);
		
		ArrayList<HashMap<String, String>> platformsArray = (ArrayList<HashMap<String, String>>)item.get("Platforms");
		
		for(HashMap<String, String> platformItem : platformsArray){
			
			if(platformItem.get("PlatformCode").equals(uplayInfo.pCode)){
				
				// set the purchased code for this platform and not others for the reward.
				platformItem.put("Purchased", "true");
				break;
			}
		}
		
		notifyDataSetChanged();
		// Shows the redeemed message straight after a successful redemption.
		displayRedeemedReward(item);
	}
	
	/**
	 * Display the purchased reward inside the reward screen.
	 * @param itemPosition
	 */
	public void displayPurchasedReward(int itemPosition){
		
		UplayData uplayInfo = UplayData.INSTANCE;
		
		HashMap<String, Object> item = getItem(itemPosition);
		
		// Stays empty unless a Platforms entry for the shared pCode, matched exactly including
		// case, carries a Purchased value.
		String purchasedString = "";
		
		ArrayList<HashMap<String, String>> platformsArray = (ArrayList<HashMap<String, String>>)item.get("Platforms");
		
		for(HashMap<String, String> platformItem : platformsArray){

				if(!platformItem.get("PlatformCode").equals(uplayInfo.pCode)){
					continue;
				}
				
				// read the purchased flag for this platform and not others for the reward.
				if(platformItem.get("Purchased") != null) {
					purchasedString = platformItem.get("Purchased").toString();
				} else {
					purchasedString = "";
				}
				
				break;
		}
		
		// Only a purchased reward opens the dialog; tapping an unpurchased row does nothing here,
		// since redeeming goes through its button.
		if(purchasedString != null){
			if(purchasedString.equals("true")){
				displayRedeemedReward(item);
			}
		}
	}
	
	private void displayRedeemedReward(HashMap<String, Object> item){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		String tilteString = mContext.getString(R.string.ip_InfoTitle);
		String messageString = "";
		
		String rewardTypeName = item.get("RewardTypeName").toString();
		
		// Unlockable rewards get the in-game unlock message; every other type gets the in-game
		// download message.
		if(rewardTypeName.equals("Unlockable")){
			
			messageString = mContext.getString(R.string.ip_RewardAlreadyPurchasedUnlockMessageInGame);
			
		} else {
			
			messageString = mContext.getString(R.string.ip_RewardAlreadyPurchasedDownloadMessageInGame);
			
		}
		
		builder.setMessage(messageString)
				.setTitle(tilteString);
		
		builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) { 
				// do nothing. 
			}
		});
		
		// Create the dialog
		AlertDialog dialogStatus = builder.create();
		dialogStatus.show();  
		
	}	
}
