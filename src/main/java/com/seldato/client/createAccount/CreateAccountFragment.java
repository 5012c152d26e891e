/*
 * Runs a sign-up form with five text fields: username, email, password, password confirmation and
 * age. Each field is checked locally when it loses focus, and all five are checked again on
 * submit; errors show as a red bold caption, an error text and an error box. Submitting makes sure
 * legal opt-ins are loaded, asks CreateAccountService to validate the parameters, and then creates
 * the account from inside that validation callback. Server errors are mapped back onto fields,
 * including up to three username suggestions shown as buttons. On success the returned token and
 * user details go into the "UPLAY" shared preferences and the activity finishes with result code
 * 666.
 */
package com.seldato.client.createAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.general.tos.LegalOptins;
import com.seldato.general.tos.TOSorPPHelper;
import com.seldato.services.AuthenticationService;
import com.seldato.services.CreateAccountService;
import com.seldato.services.TOSService;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.TOSServiceResponse;
import com.seldato.tools.Utils;
import com.seldato.ui.ButtonView;
import com.seldato.ui.EditTextView;
import com.seldato.ui.TextFontView;
import com.uplaysdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Acts as the focus, click and soft-keyboard back listener for its own widgets, so the handlers
 * below assume getView() already returns the inflated layout.
 */
public class CreateAccountFragment extends SherlockFragment  implements View.OnFocusChangeListener, View.OnClickListener, EditTextView.OnBackListener
{
	/**
	 * Indexed by the USERNAME..AGE constants (0 to 4). mFieldText in each entry is filled only by
	 * checkAndToggleField, so a submit sends the texts captured by the most recent validateForm.
	 */
	private ViewFields[] mViewFields;
	private String mCountry;
	private TOSorPPHelper	mTOSorPPHelper;
	/**
	 * Stays null until a TOSService callback delivers a value; performCreateAccount dereferences
	 * it, so createAccount calls it only once this is non-null.
	 */
	private LegalOptins	mLegalOptIns;
	/**
	 * Created in onCreateView and shown by createAccount. It is dismissed on every terminal branch
	 * of the service callbacks, and only there, because it cannot be cancelled by the user.
	 */
	private ProgressDialog	progressDialog;
	private RelativeLayout mOptionsLayout;
	/**
	 * Holds three suggestion buttons that stay hidden until showUsernameOptions fills them.
	 */
	private Button[] mUsernameOptionsButtons;
	
	public void onActivityCreated (Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		setViewFields(view);
		
		// Opt-ins are prefetched only when the network is reachable; if this fetch does not happen
		// or has not finished, createAccount fetches them again on submit.
		if(SharedMethods.isReachable(getActivity()))
		{
			TOSService tosService = new TOSService();
			tosService.setTOSServiceCallback(new TOSServiceResponse() {
				   @Override
				   public void onTaskComplete(String status, Object map)
				   {
					   mLegalOptIns = (LegalOptins) map;
					   // Also published through the static TOSorPPHelper setter, so other users of
					   // that helper see the same opt-ins.
					   TOSorPPHelper.setLegalOptins(mLegalOptIns);
				   }
			});
			tosService.getLegalOptins();
		}
		mCountry = UplayData.INSTANCE.getDeviceCountry();
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.incrementProgressBy(0);
		// Non-cancelable, so the spinner blocks input until one of the callback branches dismisses
		// it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.ip_Loading));
		return view;
	}
	

	public boolean validateForm()
	{
		// Uses &= rather than && so every field is checked and marked; with an empty username and
		// a malformed email, both fields show their errors in one pass.
		boolean ret = true;
		
		ret &= checkAndToggleField(CreateAccountFragment.USERNAME);
		ret &= checkAndToggleField(CreateAccountFragment.EMAIL);
		ret &= checkAndToggleField(CreateAccountFragment.PASSWORD);
		ret &= checkAndToggleField(CreateAccountFragment.CONFIRM_PASSWORD);
		ret &= checkAndToggleField(CreateAccountFragment.AGE);
		
		return ret;
	}
	
	/**
	 * These are indexes into mViewFields and the tags set on each edit text; INVALID marks a
	 * server error code the switch in showCreateAccountErrors does not map.
	 */
	public static final int USERNAME = 0;
	public static final int EMAIL = 1;
	public static final int PASSWORD = 2;
	public static final int CONFIRM_PASSWORD = 3;
	public static final int AGE = 4;
	public static final int INVALID = -1;
	public static final int USERNAME_UNAVAILABLE = 10;
	
	private void setViewFields(View view)
	{
		// The order of the entries must match the index constants, because the editor-action
		// listener moves focus to index + 1.
		mViewFields = new ViewFields[5];
		mViewFields[USERNAME] = new ViewFields(view, R.id.o_username_lbl, R.id.o_err_username, R.string.ip_UsernameWrongFormatMessage, R.string.ip_FieldIsEmptyMessage, R.id.o_username_form, R.id.o_username, R.id.o_chk_username, true);
		mViewFields[EMAIL] = new ViewFields(view, R.id.o_email_lbl, R.id.o_err_email, R.string.ip_EmailWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,  R.id.o_email_form, R.id.o_email, R.id.o_chk_email, true);
		mViewFields[PASSWORD] = new ViewFields(view, R.id.o_password_lbl, R.id.o_err_password, R.string.ip_PasswordWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,  R.id.o_password_form, R.id.o_password, R.id.o_chk_password, true);
		mViewFields[CONFIRM_PASSWORD] = new ViewFields(view, R.id.o_confirm_password_lbl, R.id.o_err_not_match, R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage, R.string.ip_FieldIsEmptyMessage,  R.id.o_confirm_password_form, R.id.o_confirm_password, R.id.o_chk_confirm, true);
		mViewFields[AGE] = new ViewFields(view, R.id.o_age_lbl, R.id.o_err_age, R.string.ip_AgeWrongFormatMessage, R.string.ip_FieldIsEmptyMessage,  R.id.o_age_form, R.id.o_age, R.id.o_chk_age, true);
		// Tags each edit text with its index so that one listener class can tell where a field
		// sits in the sequence.
		for(int i = 0; i <= 4; i++)
		{
			EditTextView fieldEditText = (EditTextView) view.findViewById(mViewFields[i].mEditTextId);
			fieldEditText.setTag(Integer.valueOf(i));
			fieldEditText.setOnBackListener(this);
			fieldEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// "Next" moves to the following field, "Done" on the last field submits the form
					if ((((Integer) v.getTag()).intValue() < 4 )&& (actionId == EditorInfo.IME_ACTION_NEXT) ) 
					{
					    // The tag check above keeps index + 1 at 4 or below, so this lookup stays
					    // inside the array.
					    EditTextView fieldEditText = (EditTextView) view.findViewById(mViewFields[((Integer) v.getTag()).intValue() + 1].mEditTextId);
					    // Makes the field focusable again, because onBackPressed turns
					    // focusability off on whichever field had focus.
					    fieldEditText.setFocusableInTouchMode(true);
					    fieldEditText.requestFocus();
					    hideUsernameOptions();
					    return true;
					}
					else if ( ((Integer) v.getTag()).intValue() == 4 && (actionId == EditorInfo.IME_ACTION_DONE)) 
					{
				    	if(validateForm())
				    	{
				    		createAccount();
				    	}
				    	else
				    	{
				    		toggleErrSubmit();
				    	}
					}
					// Returning false for Done, and for any other action, lets the keyboard apply
					// its default handling as well.
					return false;
				}} );
		}
		
		// Registers these focus listeners so that onFocusChange can validate a field as the user
		// leaves it.
		EditTextView usernameTxt = (EditTextView)view.findViewById(R.id.o_username);
		usernameTxt.setFocusable(true);
		usernameTxt.setOnFocusChangeListener(this);
		EditTextView emailTxt = (EditTextView)view.findViewById(R.id.o_email);
		emailTxt.setFocusable(true);
		emailTxt.setOnFocusChangeListener(this);
		EditTextView passwordTxt = (EditTextView)view.findViewById(R.id.o_password);
		passwordTxt.setFocusable(true);
		passwordTxt.setOnFocusChangeListener(this);
		EditTextView confirmPasswordTxt = (EditTextView)view.findViewById(R.id.o_confirm_password);
		confirmPasswordTxt.setFocusable(true);
		confirmPasswordTxt.setOnFocusChangeListener(this);
		EditTextView ageTxt = (EditTextView)view.findViewById(R.id.o_age);
		ageTxt.setFocusable(true);
		ageTxt.setOnFocusChangeListener(this);
		
		TextFontView tos = (TextFontView)view.findViewById(R.id.o_chk_tos_and_policy);
		// The SPANNABLE buffer type is needed because LinkTouchMovementMethod works on Spannable
		// text and TouchableSpan objects.
		tos.setText(new TOSorPPHelper(this.getActivity(), getResources(), null).getTOSandPPText(), TextView.BufferType.SPANNABLE);
		tos.setMovementMethod(new LinkTouchMovementMethod());

		ButtonView btnSubmit = (ButtonView)view.findViewById(R.id.o_submit);
		btnSubmit.setOnClickListener(this);
		mOptionsLayout = (RelativeLayout)view.findViewById(R.id.o_username_options);
		mOptionsLayout.setVisibility(View.GONE);

		// The array is declared as Button but filled with ButtonView widgets; all three start
		// hidden.
		mUsernameOptionsButtons = new ButtonView[3];
		mUsernameOptionsButtons[0] = (ButtonView)view.findViewById(R.id.o_username_option1);
		mUsernameOptionsButtons[0].setOnClickListener(this);
		mUsernameOptionsButtons[0].setVisibility(View.GONE);
		mUsernameOptionsButtons[1] = (ButtonView)view.findViewById(R.id.o_username_option2);
		mUsernameOptionsButtons[1].setOnClickListener(this);
		mUsernameOptionsButtons[1].setVisibility(View.GONE);
		mUsernameOptionsButtons[2] = (ButtonView)view.findViewById(R.id.o_username_option3);
		mUsernameOptionsButtons[2].setOnClickListener(this);
		mUsernameOptionsButtons[2].setVisibility(View.GONE);
	}


	private void performCreateAccount()
	{
		final CreateAccountService createAccountService = new CreateAccountService();
		// Reads the texts captured during the last validateForm rather than the widgets, so an
		// edit made after validation is not sent.
		final String email = mViewFields[EMAIL].mFieldText;
		final String password = mViewFields[PASSWORD].mFieldText;
		// The country comes from the device, and the opt-in key comes from the loaded LegalOptins.
		// The last two arguments are fixed strings.
		final HashMap<String, String> parameters = createAccountService.buildCreateAccountParameters(email, mViewFields[USERNAME].mFieldText, password, mCountry, mViewFields[AGE].mFieldText, mLegalOptIns.getLegalOptinsKey(), "false", "false");

		createAccountService.setCreateAccountServiceCallback(new CreateAccountServiceResponse(){
			
			@Override
			   public void onCreateAccountTaskComplete(String status, Map<String, Object> map)
			   {
				if(map != null)
				{
					// Only this status counts as success; any other status, or a null map, just
					// dismisses the spinner and shows no message.
					if(status.equals("CREATE_ACCOUNT_SUCCESS"))
					{
						// Logs out any current session before the new account's credentials are
						// stored.
						InGameSharedMethods.forceUplayLogout();
		
						// Save token and other user details locally.
						SharedPreferences appActivitiesSharedPreferences = null;
						final FragmentActivity context = getActivity();
						appActivitiesSharedPreferences = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);			
						final SharedPreferences.Editor editorPref = appActivitiesSharedPreferences.edit();
						
						try	{
							// If the map has no "token" entry, toString throws before any put, and
							// the finally block then commits an empty edit.
							final String token = map.get("token").toString();
							String tokenByte = null;
							if (token != null)
				             	 tokenByte =  AuthenticationService.decodeTokenBase64Str(token);
							editorPref.putString("userEmail", email);
							editorPref.putString("password", password);
							editorPref.putString("userGUID", (String) map.get("userId"));
							editorPref.putString("userTokenByte", tokenByte);
							editorPref.putString("userToken", token);
							editorPref.putString("userName", (String) map.get("username"));
							editorPref.putString("Ticket", (String) map.get("ticket"));
						} catch(Exception e){
						} finally {
							// commit writes synchronously, so the values are on disk before the
							// activity is finished below.
							editorPref.commit();
						}				
						Intent intent = new Intent();
						// Hands result code 666 and an empty intent back to the caller; the
						// activity is finished before the spinner is dismissed.
						context.setResult(666, intent);
						context.finish();
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
				    } else {
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
				    }
				} else {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
			   }
			
			@Override
			public void onValidationTaskComplete(String status, ArrayList<AccountInfoError> errorArray) {
				 // A success, or a failure that carries no errors, both go on to the create
				 // request with the same parameter map, and the spinner stays up through that
				 // second call.
				 if(status.equals("VALIDATION_SUCCESS"))
				 {
					 createAccountService.createAccount(parameters);
				 } else if(status.equals("VALIDATION_FAILED"))
				 {
					 if (errorArray.isEmpty()) {
						 createAccountService.createAccount(parameters);
					} else {
						// Marks the fields that failed and dismisses the spinner, so the user can
						// edit the form and submit again.
						showCreateAccountErrors(errorArray);
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				 } else {
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				 }
			}
		});
		// Only validation is sent here; the create request is issued from the validation callback.
		createAccountService.validateCreateAccount(parameters);
	}
	
	private void createAccount()
	{
    	// Resets the submit button from its error color before the request starts.
    	toggleNormalSubmit();
		
		// Goes on only when alertNetworkNotReachable returns false.
		if(!SharedMethods.alertNetworkNotReachable(getActivity()))
		{
			if(progressDialog != null)
				progressDialog.show();
	    	// Hides old username suggestions, because a new validation may return different ones.
	    	mOptionsLayout.setVisibility(View.GONE);
	    	for(int i = 0; i < 3; i++)
	    	{
	    		mUsernameOptionsButtons[i].setVisibility(View.GONE);
	    	}
			if(mLegalOptIns != null)
			{
				performCreateAccount();
			} else {
					// Fetches opt-ins on demand. A null result dismisses the spinner without
					// creating the account.
					TOSService tosService = new TOSService();
					tosService.setTOSServiceCallback(new TOSServiceResponse() {
						   @Override
						   public void onTaskComplete(String status, Object map)
						   {
							   mLegalOptIns = (LegalOptins) map;
							   if(mLegalOptIns != null)
							   {
								   performCreateAccount();
							   } else {
								   if(progressDialog != null && progressDialog.isShowing())
										progressDialog.dismiss();
							   }
						   }
					});
					tosService.getLegalOptins();
			}
		}	
	}
	
	private void showCreateAccountErrors(ArrayList<AccountInfoError> errorArray )
	{
		// Tracks which fields already show a server error, so only the first error for each field
		// is displayed.
		boolean [] didField = new boolean[5];
		for(int i = 0; i <= 4; i++)
		{
			didField[i] = false;
		}
		Resources res = getResources();
		for (AccountInfoError error : errorArray)
		{
		 if (error != null)
		 {
			 int errorFieldIndex = -1;
			 String errorStr = null;
			 boolean addErrorLabel = true;
			 AccountInfoErrorCode errCode = error.getErrorCode();
			 // Picks a target field and message for each error code. addErrorLabel is false where
			 // the message already names its field or stands alone, and true where the field
			 // caption must be put in front.
			 switch(errCode)
			 {
			 	case EmailRequired:
			 		errorFieldIndex = EMAIL;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorEmptyStringId);
			 		break;
		 		case EmailWrongFormat:
			 		errorFieldIndex = EMAIL;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorStringId);
			 		break;
		 		
		 		case EmailNotAvailable:
			 		errorFieldIndex = EMAIL;
			 		addErrorLabel = false;
			 		// The email caption is joined to the message here, which is why addErrorLabel
			 		// is false for this case.
			 		errorStr = res.getString(R.string.mob_ProfileEmailLabel) + " " + res.getString(R.string.ip_EmailNotAvailableMessage);
			 		break;
			 		
		 		case PasswordRequired:
			 		errorFieldIndex = PASSWORD;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorEmptyStringId);
			 		break;
		 		case PasswordWrongFormat:
			 		errorFieldIndex = PASSWORD;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorStringId);
			 		break;
		 		case UsernameWrongFormat:
			 		errorFieldIndex = USERNAME;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorStringId);
			 		break;
		 		case UsernameNotAvailable:
			 		errorFieldIndex = USERNAME;
			 		// For a repeated UsernameNotAvailable, errorStr stays null, so the field and
			 		// the suggestion buttons keep the first set.
			 		if(!didField[errorFieldIndex])
			 		{
				 		addErrorLabel = true;
				 		errorStr = generateUsernameNotAvailableError(error.getValueSuggestion());
				 		showUsernameOptions(error.getValueSuggestion());
			 		}
			 		break;
		 		case UsernameWithinPassword:
			 		errorFieldIndex = PASSWORD;
			 		addErrorLabel = false;
			 		errorStr = res.getString(R.string.mob_Error_passwordusername);
			 		break;
		 		case UseOfRestrictedWord:
			 		errorFieldIndex = USERNAME;
			 		addErrorLabel = true;
			 		errorStr = res.getString(R.string.ip_RestrictedWordMessage);
			 		break;
		 		case UserUnderAge:
			 		errorFieldIndex = AGE;
			 		addErrorLabel = false;
			 		errorStr = res.getString(R.string.ip_UserUnderAgeMessage);
			 		break;
		 		case PasswordTooWeak:
			 		errorFieldIndex = PASSWORD;
			 		addErrorLabel = true;
			 		errorStr = res.getString(mViewFields[errorFieldIndex].mErrorStringId);
			 		break;
		 		// Unmapped codes leave the index at -1, which leads to the parse-error alert
		 		// below.
		 		default:
			 	break;
			 }
			 
			 if (errorFieldIndex != INVALID) //Currently not all the errors are mapped.
			 {
				 // A null errorStr, for example from a duplicate username error, is skipped
				 // without marking the field as done.
				 if (!didField[errorFieldIndex] && errorStr != null)
				 {
					 toggleErrorField(mViewFields[errorFieldIndex].mLabelId, mViewFields[errorFieldIndex].mErrorLabelId, errorStr, mViewFields[errorFieldIndex].mLinearLayoutId, mViewFields[errorFieldIndex].mCheckImageId, addErrorLabel);
					 didField[errorFieldIndex] = true;
				 }
			 }
			 else{
				 //something parse issue
		         SharedMethods.showAlertError(getActivity(),
		                                 getString(R.string.Title_Error),getResources().getString(R.string.ip_ParsingErrorMessage), false);
			 }
		 }
		}
		
	}

    private void showUsernameOptions(String valueSuggestion)
    {
    	// Suggestions arrive as one comma-separated string; len adds up the lengths of the names
    	// that are shown to decide the layout below.
    	StringTokenizer tok  = new StringTokenizer(valueSuggestion, ",");
    	mOptionsLayout.setVisibility(View.VISIBLE);
    	int len = 0;
    	int suggestions;
    	for(suggestions = 0; suggestions < 3; suggestions++)
    	{
    		if(tok.hasMoreElements())
    		{
    			String option = (String)tok.nextElement();
    			if(option != null)
    			{
    				len += option.length();
    			}
    			mUsernameOptionsButtons[suggestions].setText(option);
    			mUsernameOptionsButtons[suggestions].setVisibility(View.VISIBLE);
    		} else {
    			// If no suggestion is present at all, the whole options row is hidden again.
    			if(suggestions == 0)
    			{
    				mOptionsLayout.setVisibility(View.GONE);
    			}
    		}
    	}
    	if(suggestions == 3)
    	{
	    	Button txtOption = mUsernameOptionsButtons[2];
	    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)txtOption.getLayoutParams();
	    	/* *********** Calc the screen density ******************** */
	    	final Display display = getActivity().getWindowManager().getDefaultDisplay();
	    	final DisplayMetrics displaymetrics = new DisplayMetrics();
	    	display.getMetrics(displaymetrics);
	    	final int SCR_WIDTH = displaymetrics.widthPixels;
	    	final float SCR_DENSITY = displaymetrics.density;
	    	// Wraps the third button onto a second line when the names are long and the screen is
	    	// narrow. For example, three 13-character names give len 39, which is over 36; on a
	    	// 1000 px screen with density 2.0 the limit is 1080 px, so the third button goes below
	    	// the first one.
	    	if(len > 36 && SCR_WIDTH < 540 * SCR_DENSITY)
	    	{
	    		// Passing 0 as the anchor removes a rule, so only one of RIGHT_OF and BELOW
	    		// applies at a time.
	    		layoutParams.addRule(RelativeLayout.RIGHT_OF , 0);
	    		layoutParams.addRule(RelativeLayout.BELOW, R.id.o_username_option1);
	    		layoutParams.topMargin = (int) getActivity().getResources().getDimension(R.dimen.c_suggestion_middle);

	    	} else {
	    		layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.o_username_option2);
	    		layoutParams.addRule(RelativeLayout.BELOW, 0);
	    		layoutParams.topMargin = 0;
	    	}
    	}
	}

	private void hideUsernameOptions()
    {
    	mOptionsLayout.setVisibility(View.GONE);
    	for(int i = 0; i < mUsernameOptionsButtons.length; i++)
    	{
    		mUsernameOptionsButtons[i].setVisibility(View.GONE);
    	}
    }

	/**
	 * Stores the field's current text and checks it in this order: empty, then format, then
	 * ASCII-only. Each failure shows its own message; only a field that passes all three is reset
	 * to its normal look, and a username that passes also hides the suggestions.
	 */
	private boolean checkAndToggleField(int fieldIndex)
	{
		boolean ret = true;
		View view = getView();

		EditTextView editText = (EditTextView)view.findViewById(mViewFields[fieldIndex].mEditTextId);
		mViewFields[fieldIndex].mFieldText = editText.getText().toString();
		if( Utils.isStrEmpty(mViewFields[fieldIndex].mFieldText) )
		{
			toggleErrorField(mViewFields[fieldIndex].mLabelId, mViewFields[fieldIndex].mErrorLabelId, mViewFields[fieldIndex].mErrorEmptyStringId, mViewFields[fieldIndex].mLinearLayoutId, mViewFields[fieldIndex].mCheckImageId, true);
			ret = false;
		} else {
			if( !isValid(mViewFields[fieldIndex].mEditTextId) )
			{
				toggleErrorField(mViewFields[fieldIndex].mLabelId, mViewFields[fieldIndex].mErrorLabelId, mViewFields[fieldIndex].mErrorStringId, mViewFields[fieldIndex].mLinearLayoutId, mViewFields[fieldIndex].mCheckImageId, true);
				ret = false;
			} else {
				EditTextView fieldEditText = (EditTextView) view.findViewById(mViewFields[fieldIndex].mEditTextId);
				String fieldText = fieldEditText.getText().toString();
				// Text that passes the format check is still rejected if Utils.isPureAscii returns
				// false, and that error is shown without the caption prefix.
				if(Utils.isPureAscii(fieldText)){
					toggleNormalField(mViewFields[fieldIndex].mLabelId, mViewFields[fieldIndex].mErrorLabelId, mViewFields[fieldIndex].mLinearLayoutId, mViewFields[fieldIndex].mCheckImageId, mViewFields[fieldIndex].mShowCheckImage);
					if(fieldIndex == USERNAME)
						hideUsernameOptions();
				}
				else{
					//not pure ascii
					String errorString = getFullErrorString(mViewFields[fieldIndex].mLabelId, R.string.mob_latinCharsetOnly);
					toggleErrorField(mViewFields[fieldIndex].mLabelId, mViewFields[fieldIndex].mErrorLabelId, errorString, mViewFields[fieldIndex].mLinearLayoutId, mViewFields[fieldIndex].mCheckImageId, false);
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Dispatches on the edit text resource id; an id that matches none of the five fields counts
	 * as valid.
	 */
	private boolean isValid(int field)
	{
		boolean ret =  true;
		View view = getView();
		EditTextView fieldEditText = (EditTextView) view.findViewById(field);
		String fieldText = fieldEditText.getText().toString();

		if(field == mViewFields[USERNAME].mEditTextId)
		{
			ret = Utils.isValidUsername(fieldText);
		} else if(field == mViewFields[EMAIL].mEditTextId)
		{
			ret = Utils.isValidEmail(fieldText);
		} else if(field == mViewFields[PASSWORD].mEditTextId)
		{
			ret = isValidPassword(fieldText);
		} else if(field == mViewFields[CONFIRM_PASSWORD].mEditTextId)
		{
			EditTextView passEditText = (EditTextView)view.findViewById(mViewFields[PASSWORD].mEditTextId);
			String passText = passEditText.getText().toString();
			
			// The confirmation is compared exactly, case included, against the password widget's
			// current text.
			ret = fieldText.equals(passText);
		} else if(field == mViewFields[AGE].mEditTextId)
		{
			ret = isValidAge(fieldText);
		}
		
		return ret;
	}
	
	private void toggleNormalField(int labelId, int errorLabelId,
			int linearLayoutId, int checkImageId, boolean showCheckImage)
	{
		
		// Restores the caption color and normal weight, hides the error text, and puts back the
		// normal box background; missing views are skipped.
		View view = getView();

		TextFontView txtLabel = (TextFontView)view.findViewById(labelId);
		if(txtLabel != null)
		{				
			txtLabel.setTextColor(getResources().getColor(R.color.o_text));
			txtLabel.setTypeface(null, Typeface.NORMAL);
		}
		TextFontView txtError = (TextFontView)view.findViewById(errorLabelId);
		if(txtError != null)
		{
			txtError.setVisibility(View.GONE);
		}
		LinearLayout frmField = (LinearLayout)view.findViewById(linearLayoutId);				
		if(frmField != null)
			frmField.setBackgroundResource(R.drawable.o_box);
		if(labelId == USERNAME)
			hideUsernameOptions();
	}
	private String getFullErrorString(int labelId, int errorStringId)
	{
		View view = getView();
		TextFontView label = null;
		if(view != null)
		{
			label = (TextFontView)view.findViewById(labelId);
		}
		// Falls back to formatting without an argument when the view or the label cannot be found.
		return label != null ? getActivity().getString(errorStringId, label.getText().toString() + " ") : getActivity().getString(errorStringId);
	}	
	private void toggleErrorField(int labelId, int errorLabelId,
			int errorStringId, int linearLayoutId, int checkImageId, boolean addLabel)
	{
        Resources res = getResources();

		String errorString;
		// The mismatch message is built from both password captions, so the caption prefix is
		// turned off for it.
		if(errorStringId == R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage)
		{
			errorString = res.getString(errorStringId, res.getString(R.string.ip_LoginPassword), res.getString(R.string.mob_Textbox_Confirmpassword));
			addLabel = false;
		} else {
			errorString = res.getString(errorStringId);
		}
		
		
		// Resolves the string resource and then hands it to the String overload, which does the
		// drawing.
		toggleErrorField(labelId, errorLabelId, errorString, linearLayoutId, checkImageId, addLabel);
	}

	private void toggleErrorField(int labelId, int errorLabelId,
			String errorString, int linearLayoutId, int checkImageId, boolean addLabel)
	{
		View view = getView();

	    // Puts the caption in front, for example "Email" + " " + message. This branch expects the
	    // label view to exist.
	    if (addLabel == true) {
		    TextFontView label = (TextFontView)view.findViewById(labelId);
		    errorString = label.getText().toString() + " " + errorString;
	    }
		
		TextFontView txtLabel = (TextFontView)view.findViewById(labelId);
		if(txtLabel != null)
		{				
			txtLabel.setTextColor(getResources().getColor(R.color.o_err));
			txtLabel.setTypeface(null, Typeface.BOLD);
		}
		TextFontView txtError = (TextFontView)view.findViewById(errorLabelId);
		if(txtError != null)
		{
			txtError.setVisibility(View.VISIBLE);
			txtError.setText(errorString);
		}
		LinearLayout frmField = (LinearLayout)view.findViewById(linearLayoutId);				
		if(frmField != null)
			frmField.setBackgroundResource(R.drawable.o_err_box);				
	}

	/**
	 * Returns true only when all five captured texts are non-empty and valid; it changes nothing
	 * on screen.
	 */
	private boolean checkFields()
	{
		boolean ret = false;
		
		for(int i = 0; i <= 4; i++)
		{
			if(Utils.isStrEmpty(mViewFields[i].mFieldText) || !isValid(mViewFields[i].mEditTextId))
			{
				return ret;
			}
		}
		ret = true;
		
		return ret;
	}
	
	/**
	 * This and toggleErrSubmit set the same label and differ only in the text color.
	 */
	private void toggleNormalSubmit()
	{
		View view = getView();
		Resources r = getResources();
		
		ButtonView btnSubmit = (ButtonView)view.findViewById(R.id.o_submit);
		btnSubmit.setTextColor(r.getColor(R.color.dark));
		btnSubmit.setText(R.string.ip_AcceptConfirm);
	}
	
	private void toggleErrSubmit()
	{

		
		View view = getView();
		Resources r = getResources();
		
		ButtonView btnSubmit = (ButtonView)view.findViewById(R.id.o_submit);
		btnSubmit.setTextColor(r.getColor(R.color.o_err));
		btnSubmit.setText(R.string.ip_AcceptConfirm);
	}
	
	public static boolean isValidPassword(String pass)
	{
		// Accepts lengths from 8 to 16 inclusive: 7 characters fail, 16 pass, and null fails.
		return (pass != null && pass.length() >= 8 && pass.length() <= 16);
	}

	private boolean isValidAge(String age)
	{
		boolean ret = false;
		
		if(age != null)
		{
			try {
				// "25" passes, while "0", "-3", "abc" and "" fail; any text that Integer.parseInt
				// rejects counts as invalid.
				int age_int = Integer.parseInt(age);
				if(age_int > 0)
					ret = true;
			} catch(NumberFormatException e)
			{
				
			}
		}
		
        return ret;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Checks only the field that lost focus. A valid field resets the submit button color; an
		// invalid one leaves the button as it was.
		if(!hasFocus)
		{
			boolean valid = true;
			int viewId = v.getId();
			for(int i = 0; i <= 4; i++)
			{
				if(mViewFields[i].mEditTextId == viewId)
				{
					valid &= checkAndToggleField(i);
				}
			}
			if(valid)
			{
				toggleNormalSubmit();
			}

		}
	}

	@Override
	public void onClick(View v)
	{
		View view = getView();
		
		int iViewId = v.getId();
    	// Each suggestion button copies its text into the username field; the field is checked
    	// again the next time it loses focus or when the form is submitted.
    	if(iViewId == R.id.o_username_option1)
    	{
    		EditTextView txtUsername = (EditTextView)view.findViewById(R.id.o_username);
    		ButtonView txtOption = (ButtonView)v;
    		txtUsername.setText(txtOption.getText().toString());
    	}
    	else if(iViewId == R.id.o_username_option2)
    	{
    		EditTextView txtUsername = (EditTextView)view.findViewById(R.id.o_username);
    		ButtonView txtOption = (ButtonView)v;
    		txtUsername.setText(txtOption.getText().toString());
    	}
    	else if(iViewId == R.id.o_username_option3)
    	{
    		EditTextView txtUsername = (EditTextView)view.findViewById(R.id.o_username);
    		ButtonView txtOption = (ButtonView)v;
    		txtUsername.setText(txtOption.getText().toString());
    	}
    	else if(iViewId == R.id.o_submit)
    	{
        	if(validateForm())
        	{
        		createAccount();
        	}
        	else
        	{
        		toggleErrSubmit();
        	}
    	}
	}

    	/**
    	 * Tracks one pressed TouchableSpan across a gesture. ACTION_DOWN presses and selects it, a
    	 * move off the span cancels the press, and any other action passes the event to
    	 * LinkMovementMethod only if the span is still pressed. Every event is consumed.
    	 */
    	private class LinkTouchMovementMethod extends LinkMovementMethod
    	{
    		private TOSorPPHelper.TouchableSpan mPressedSpan;

    		@Override
    		public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event)
    		{
    			if( event.getAction() == MotionEvent.ACTION_DOWN )
    			{
    				mPressedSpan = getPressedSpan(textView, spannable, event);
    				
    				if(mPressedSpan != null)
    				{
    					mPressedSpan.setPressed(true);

    					Selection.setSelection(spannable,
    							spannable.getSpanStart(mPressedSpan),
    							spannable.getSpanEnd(mPressedSpan));
    				}
    			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
    				TOSorPPHelper.TouchableSpan touchedSpan = getPressedSpan(textView, spannable, event);
    				if(mPressedSpan != null && touchedSpan != mPressedSpan)
    				{
    					mPressedSpan.setPressed(false);
    					mPressedSpan = null;
    					Selection.removeSelection(spannable);
    				}
    			}
    			else
    			{
    				if(mPressedSpan != null)
    				{
    					mPressedSpan.setPressed(false);
    					// Forwarding only while the span is still pressed means a link acts only
    					// when the finger is released over the span it first touched.
    					super.onTouchEvent(textView, spannable, event);
    				}
    				mPressedSpan = null;
    				Selection.removeSelection(spannable);
    			}
    			return true;
    		}
    		
    		/**
    		 * Turns the touch point into a text offset by taking off the padding, adding the
    		 * scroll, and asking the layout for the line and then the character position. It then
    		 * chooses a span from the word under that offset.
    		 */
    		private TOSorPPHelper.TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event)
    		{
    			int x = (int)event.getX();
    			int y = (int)event.getY();
    			
    			x -= textView.getTotalPaddingLeft();
    			y -= textView.getTotalPaddingTop();
    			
    			x += textView.getScrollX();
    			y += textView.getScrollY();
    			
    			TOSorPPHelper.TouchableSpan pressedSpan = null;
    			
    			Layout layout = textView.getLayout();
    			int line = layout.getLineForVertical(y);
    			int off = layout.getOffsetForHorizontal(line, x);
    			
    			TOSorPPHelper.TouchableSpan[] link = spannable.getSpans(0, spannable.length(), TOSorPPHelper.TouchableSpan.class);
    			
    			
    			String spanName = GetSpannnableText(textView.getText().toString(), off);
    			if (spanName != null)
    			{
    				if (spanName.equalsIgnoreCase("TermsOfServices"))
    				{
    					// Expects the spannable's TouchableSpans to be ordered with terms of
    					// service first and privacy policy second.
    					pressedSpan = link[0];
    					// Records on the span which of the two links was hit.
    					pressedSpan.SetIsTermsOfServicesClicked(true);
    				}
    				else if (spanName.equalsIgnoreCase("PrivacyPolicy"))
    				{
    					pressedSpan = link[1];
    					pressedSpan.SetIsTermsOfServicesClicked(false);
    				}
    			}
    			
    			return pressedSpan;
    		}
    	}
    	   
    // Finds the word around pressPosition and tells whether it belongs to the TOS or privacy policy link
    private String GetSpannnableText(String text, int pressPosition)
    {
    	// Collects up to 150 space positions in order; once the text runs out, a -1 from indexOf
    	// is stored after the last real space.
    	int arrIndex = 0;
    	int arrSpacePositions[] = new int[150];
    	int pos = text.indexOf(" ", 0);
    	arrSpacePositions[arrIndex++] = pos;
    	while (pos != -1 && arrIndex < 150)
    	{
    		pos = text.indexOf(" ", pos + 1);
    		arrSpacePositions[arrIndex++] = pos;
    	}
    	arrIndex = 0;
    	// Finds the first recorded space after the press offset; the word runs from the space
    	// before it.
    	while (arrIndex < 150 && arrSpacePositions[arrIndex] <= pressPosition)
    		arrIndex++;
    	
    	
    	if (arrIndex < 150)
    	{
	    	int wordStart = arrIndex > 0 ? arrSpacePositions[arrIndex - 1] : 0;
	    	String spannableString = text.substring(wordStart, arrSpacePositions[arrIndex]).replace(" ", "");
	    	
	        Resources r = getResources();
	
	        // Get entities names
	        String strEntity1 = r.getString(R.string.mob_Terms_of_Services).toUpperCase();
	        String strEntity2 = r.getString(R.string.mob_Privacy_Policy).toUpperCase();
	
	        // Matches when the upper-cased entity name contains the word as a substring; terms of
	        // service is checked first, so a word found in both names counts as terms of service.
	        if (strEntity1.contains(spannableString))
	        	return new String("TermsOfServices");
	        if (strEntity2.contains(spannableString))
	        	return new String("PrivacyPolicy");
    	}
        
        return null;
    }
    
	/**
	 * Fills three format arguments from the comma-separated suggestions, using empty strings for
	 * missing ones; for example, "a,b" gives "a", "b" and "".
	 */
	public String generateUsernameNotAvailableError(String valueSuggestion)
	{
		String[] suggestionArray = new String[3];

    	StringTokenizer tok  = new StringTokenizer(valueSuggestion, ",");
    	int i;
    	for(i = 0; i < 3; i++)
    	{
    		if(tok.hasMoreElements())
    		{
    			String token = (String)tok.nextElement();
    			suggestionArray[i] = token;
    		} else {
    			suggestionArray[i] = "";
    		}
    	}
    	
    	String errorString = getActivity().getString(R.string.ip_UsernameNotAvailableMessage, suggestionArray[0], suggestionArray[1], suggestionArray[2]);
    
        return errorString;
	}
	
	@Override
	public void onBackPressed() {
		// Called through EditTextView's back listener. It hides the keyboard and clears focus,
		// then makes the field non-focusable until the Next action turns focusability back on.
		View view = getActivity().getCurrentFocus(); 
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
			view.setFocusable(false);
		}
	}
	
	/**
	 * Holds the resource ids that tie one form field to its caption, error text, box and input,
	 * along with the last text captured from it.
	 */
	class ViewFields
	{
		public int mLabelId;
		public String mLabelString;
		public int mErrorLabelId;
		public int mErrorStringId;
		public int mErrorEmptyStringId;
		public int mLinearLayoutId;
		public int mEditTextId;
		public int mCheckImageId;
		public boolean mShowCheckImage;
		
		/**
		 * Stays null until checkAndToggleField reads the widget.
		 */
		public String mFieldText;
			
		public ViewFields(View view, int labelId, int errorLabelId, int errorStringId, int errorEmptyStringId, int linearLayoutId, int editTextId, int checkImageId, boolean showCheckImage)
		{
			mLabelId = labelId;
			
			// With a non-null view, the label must exist, because its text is read without a null
			// check.
			if(view != null)
			{				
				TextFontView label = (TextFontView)view.findViewById(mLabelId);
				mLabelString = label.getText().toString();
			}
			mErrorLabelId = errorLabelId;
			mErrorStringId = errorStringId;
			mErrorEmptyStringId = errorEmptyStringId;
			mLinearLayoutId = linearLayoutId;
			mEditTextId = editTextId;
			mCheckImageId = checkImageId;
			mShowCheckImage = showCheckImage;
		
			mFieldText = null;
		}
	}
}
