/*
 * Runs the form that creates a new account and links it to an external sign-in, using the name,
 * email and token that sign-in left behind. Building the view fetches the country list, fills the
 * spinner and pre-fills the email. Submitting runs a chain of steps: username, password and email
 * are each checked by the signup service in turn, and each reply handler calls the next step. The
 * last step checks date of birth, country and terms, then sends one JSON create-and-link request.
 * A successful create logs the user in, saves the tokens in the shared preferences and finishes
 * the activity.
 */
package com.seldato.client.linkFB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.InGameSharedMethods;
import com.seldato.SharedMethods;
import com.seldato.client.UplayGeneralActivity;
import com.seldato.general.DatePickerFragment;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.SignupService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.uplaysdklib.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own spinner listener, for country choice, and its own date listener, for date of
 * birth, so picker results land straight in the fields below.
 */
public class CreateAccountWithFBFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Spinner position of the chosen country, used as an index into both mCountryList and
     * mCountryCode; -1 means no choice yet.
     */
    int mCountrySelected = -1;
    private String mUsername;
    private String mPassword;
    private String mConfirmPassword;
	private String mEmail;
	/**
	 * Null until a date is picked in onDateSet; the create request reads its milliseconds.
	 */
	private Calendar mDate;
	private boolean mAcceptedTos;
	private boolean mUpdatedOptIn_1;
	private boolean mUpdatedOptIn_2;
	/**
	 * Carries the verdict of the latest check from one async validation step to the next; each
	 * server reply handler resets it before judging.
	 */
	private boolean mIsFormValid;
	/**
	 * Parallel to mCountryList: the code at an index belongs to the display name at the same
	 * index.
	 */
	ArrayList<String> mCountryCode;
	String[] mCountryList;
	ListView list;
	EditText mDobText;
	Dialog listDialog;
	/**
	 * Collects one line per problem, each shaped as "*" + label + " " + message + newline, and is
	 * shown at once when the chain ends invalid.
	 */
	private String mMsg;
	/**
	 * Made again on each submit; its callback sends both the validation replies and the final
	 * create reply to the handlers below.
	 */
	private SignupService mSignupService;
	private LinkData mLinkData;

	private ProgressDialog mProgressDialog;

	public CreateAccountWithFBFragment()
	{
		// Used when the system rebuilds the fragment; the empty LinkData is then replaced in
		// onCreate from the saved state.
		this(new LinkData());
	}

	public CreateAccountWithFBFragment(LinkData linkData)
	{
		super();
		mLinkData = linkData;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Rebuilt by the system through the empty constructor: the link data and the chosen date
		// of birth come back from the saved state.
		if (savedInstanceState != null) {
			mLinkData = (LinkData) savedInstanceState.getSerializable("fbObject");
			mDate = (Calendar) savedInstanceState.getSerializable("dateOfBirth");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// LinkData and the Calendar go in as Serializable values, under the same keys onCreate
		// reads back.
		outState.putSerializable("fbObject", mLinkData);
		outState.putSerializable("dateOfBirth", mDate);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	private void progressDismiss() {
		// Be sure to dismiss the progress dialog.
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Chooses the message by reachability: the network error text when the device cannot reach the
	 * network, else the generic login error text; isClose is passed on to the shared alert helper.
	 */
	private void alertError(final boolean isClose) {
		progressDismiss();
		boolean network = SharedMethods.isReachable(UplayData.INSTANCE.getContext());
		if( !network ) {
			alertError(R.string.ip_NetworkErrorMessage, isClose);
		} else {
			alertError(R.string.ip_LoginErrorMessage, isClose);
		}
	}

	private void alertError(final String errorMessage)
	{
		alertError(R.string.Title_Error, errorMessage);
	}

	private void alertError(final String errorMessage, final boolean isClose)
	{
		alertError(R.string.Title_Error, errorMessage, isClose);
	}

	private void alertError(final int title, final String errorMsg) {
		alertError(R.string.Title_Error, errorMsg, false);
	}
	
	/**
	 * Every alertError overload ends here, so the progress dialog is always closed before any
	 * alert shows.
	 */
	private void alertError(final int title, final String errorMsg, final boolean isClose) {
		progressDismiss();
		SharedMethods.showAlertError(this.getActivity(), getString(title), errorMsg, isClose);
	}
	
	private void alertError(final int errorMessage) {
		alertError(getString(errorMessage));
	}

	private void alertError(final int errorMessage, final boolean isClose) {
		alertError(getString(errorMessage), isClose);
	}


	/**
	 * Only null and the exact empty string count as empty; a field of spaces passes.
	 */
	private boolean isEmpty(String str) {
		if( str == null || str.equals("") ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Inflates the form, wires its buttons, then starts the async country list request and shows a
	 * modal progress dialog that the request's callback closes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_createaccount, container, false);

		Button submitBtn = (Button) v.findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateForm();
			}
		});

		// Kept as a field because onDateSet writes into it and validateOthers reads its text.
		mDobText = (EditText) v.findViewById(R.id.dobTxt);

		ImageButton dobBtn = (ImageButton) v.findViewById(R.id.dobBtn);
		dobBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker reports back through onDateSet on this fragment.
				DatePickerFragment newFragment = new DatePickerFragment();
			    newFragment.setListener(CreateAccountWithFBFragment.this);
			    newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		Button tosBtn = (Button) v.findViewById(R.id.tosBtn);
        tosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	      	  // The terms screen opens in another activity for a result; acceptTOS is the method
	      	  // that records acceptance here.
	      	  Intent uplay = new Intent(getActivity(), UplayGeneralActivity.class);
	      	  uplay.putExtra("actionState", "LOAD_TOS");
	      	  uplay.putExtra("subState", "CreateAccount");
	      	  getActivity().startActivityForResult(uplay, 0);
            }
        });

        EditText mEmailTxt = (EditText) v.findViewById(R.id.emailTxt);
        // Pre-fills the email only when the linked sign-in supplied one; otherwise the layout's
        // own value stays.
        if (mLinkData.email !=  null) {
        	mEmailTxt.setText(mLinkData.email);
        }
        
        SignupService service = new SignupService();
	    // The country reply is a list of two lists: index 0 holds display names and index 1 the
	    // matching country codes.
	    service.setCallback(new ServiceResponse() {
			@Override
			public void onTaskComplete(String responseString, Object responseMap) {
				// Be sure to dismiss the progress dialog.
				progressDismiss();

				// Any reply other than "VALID" with data ends in an error alert that passes true
				// as isClose.
				if (responseString.equals("VALID") && responseMap != null) {
					ArrayList<Object> fMap = (ArrayList<Object>)responseMap;
					ArrayList<String> fList = (ArrayList<String>)fMap.get(0);
					
					if (fList != null) {
						int fSize = fList.size();
						if (fSize > 0) {
							// An empty name list leaves the spinner without an adapter and
							// mCountryList null, so validateOthers later reports the country as
							// empty.
							mCountryList = new String[fSize];
							mCountryCode = (ArrayList<String>)fMap.get(1);
							fList.toArray(mCountryList);
							
							Spinner countryBtn = (Spinner) v.findViewById(R.id.countryBtn);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCountryList);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							countryBtn.setAdapter(adapter);
							countryBtn.setOnItemSelectedListener(CreateAccountWithFBFragment.this);
							// Asks for no initial selection; mCountrySelected changes only when
							// onItemSelected fires.
							countryBtn.setSelection(-1);
						}
					}
				} else {
					alertError(true);
				}
			}
		});

        Resources systemResources = Resources.getSystem();
        Configuration config = systemResources.getConfiguration();
        // The list is requested in the device's system language, not the app's.
        service.getCountryList(config.locale.getLanguage());

		// Built once here and reused; each later step reshows it only if it is hidden.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProgressDialog.incrementProgressBy( 0 );
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.ip_Loading));
		mProgressDialog.show();
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Starts the validation chain for a submit: reads every field into members, clears the message
	 * and verdict, then hands off to the username check. Its result arrives later, either as an
	 * alert or as a create request.
	 */
	public void validateForm() {
		View v = getView();
		mMsg = "";
		mIsFormValid = false;
		
		EditText mUsernameTxt;
		EditText mPasswordTxt;
		EditText mConfirmPasswordTxt;
		EditText mEmailTxt;
		boolean optIn1;
		boolean optIn2;
		
		mUsernameTxt = (EditText) v.findViewById(R.id.usernameTxt);
		mPasswordTxt = (EditText) v.findViewById(R.id.passwordTxt);
		mConfirmPasswordTxt = (EditText) v.findViewById(R.id.confirmPasswordTxt);
		mEmailTxt = (EditText) v.findViewById(R.id.emailTxt);

		mUsername = mUsernameTxt.getText().toString();
		mPassword = mPasswordTxt.getText().toString();
		mConfirmPassword = mConfirmPasswordTxt.getText().toString();
		mEmail = mEmailTxt.getText().toString();
		optIn1 = ((CheckBox) v.findViewById(R.id.checkContent1)).isChecked();
		mUpdatedOptIn_1 = optIn1;
		optIn2 = ((CheckBox) v.findViewById(R.id.checkContent2)).isChecked();
		mUpdatedOptIn_2 = optIn2;
		
		// Routes each reply by its type string to the matching step; an unknown type moves on to
		// validatePassword, so the chain still reaches the final alert.
		mSignupService = new SignupService();
	    mSignupService.setCallback(new ServiceResponse() {
			@Override
			public void onTaskComplete(String responseString, Object responseMap) {
				if( responseString.equals("SIGNUP_VALID") ) {
					submitCreateExternalAccountResponse(responseMap);
				} else if( responseString.equals("SIGNUP_FAILED") ) {
					submitCreateExternalAccountResponse(responseMap);
				} else if( responseString.equals("VALIDATION_USERNAME") ) {
					validateUserNameResponse(responseMap);
				} else if( responseString.equals("VALIDATION_PASSWORD") ) {
					validatePasswordResponse(responseMap);
				} else if( responseString.equals("VALIDATION_EMAIL") ) {
					validateEmailResponse(responseMap);
				} else {
					validatePassword();
				}
			}
		});
	    
	    
		// Validate the form.
		if( isEmpty(mUsername) ) {
			// An empty username skips the server check and goes straight to the password step with
			// mIsFormValid still false. For example, with labels "Username" and "is empty" this
			// adds "*Username is empty\n".
			mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n'; 
			validatePassword();
		} else {
			if( mProgressDialog != null && !mProgressDialog.isShowing() ) {
				// Show the progress dialog.
				mProgressDialog.show();
			}
			
			// Only a non-empty username is sent; validateUserNameResponse receives the reply and
			// continues the chain.
			mSignupService.validateUsername(mUsername);
		}
	}
	
	/**
	 * Runs the local password checks; the server check runs only when these pass and the username
	 * step left mIsFormValid true, and otherwise the chain goes on to validateEmail.
	 */
	private void validatePassword() {
		// A local copy: failing local checks block the server call but do not write mIsFormValid.
		boolean IsFormValid = mIsFormValid;
		
		if( isEmpty(mPassword) ) {
			mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n';
			IsFormValid = false;
		}
		if( isEmpty(mConfirmPassword) ) {
			mMsg += "*" + getString(R.string.Textbox_Confirmpassword) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n';
			IsFormValid = false;
		}
		// mPassword comes from toString on the field text and so is not null here. The message
		// template's %1$s and %2$s are replaced by the password and confirm-password labels.
		if( !mPassword.equals(mConfirmPassword) ) {
			String msg = getString(R.string.ip_PasswordAndConfirmPasswordNotIdenticalMessage);
			mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + msg.replace("%1$s", getString(R.string.ip_LoginPassword)).replace("%2$s", getString(R.string.Textbox_Confirmpassword)) + '\n';
			IsFormValid = false;
		}

		if( IsFormValid ) {
			if( mProgressDialog != null && !mProgressDialog.isShowing() ) {
				// Show the progress dialog.
				mProgressDialog.show();
			}
			
			mSignupService.validatePassword(mUsername, mPassword);
		} else {
			// With the server call skipped, validateEmail is called directly, in place of the path
			// through validatePasswordResponse.
			validateEmail();
		}
	}
	
	/**
	 * An empty email is reported locally; a non-empty one goes to the server only if the chain is
	 * still valid, and otherwise the final checks run at once.
	 */
	private void validateEmail() {
		if( isEmpty(mEmail) ) {
			mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n';
			mIsFormValid = false;
			validateOthers();
		} else if( mIsFormValid ) {
			if( mProgressDialog != null && !mProgressDialog.isShowing() ) {
				// Show the progress dialog.
				mProgressDialog.show();
			}
			
			// validateEmailResponse handles the reply and then calls validateOthers.
			mSignupService.validateEmail(mEmail);
		} else {
			validateOthers();
		}
	}

	/**
	 * Last step of the chain: checks date of birth, country and terms, then either sends the
	 * create request or shows every collected problem in one alert.
	 */
	private void validateOthers() {
		if( mDobText == null || mDobText.getText().toString() == null || mDobText.getText().toString().equals("") ) {
			mMsg += "*" + getString(R.string.Textbox_Dateofbirth) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n';
			mIsFormValid = false;
		}
		
		// Guards every way the index can be unusable: nothing chosen, list not loaded, index past
		// the end, or a blank name.
		if( mCountrySelected < 0 || mCountryList == null || mCountrySelected >= mCountryList.length || mCountryList[mCountrySelected] == null || mCountryList[mCountrySelected].equals("") ) {
			mMsg += "*" + getString(R.string.ip_LoginCountry) + " " + getString(R.string.ip_FieldIsEmptyMessage) + '\n';
			mIsFormValid = false;
		}

		if( !mAcceptedTos ) {
			mMsg += "*" + getString(R.string.ip_LoginToS) + " " + getString(R.string.ip_ToSAcceptedMessage) + '\n';
			mIsFormValid = false;
		}

		// mIsFormValid is true here only if the email step judged valid and none of the checks
		// above failed.
		if( mIsFormValid ) {
			submitCreateExternalAccount();
		} else {
			// A chain can end invalid without any message, for example when a server reply matched
			// no known pattern, so a generic line is shown.
			if( isEmpty(mMsg) ) {
				// Just give the generic error message.
				mMsg = "*" + getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + '\n';
			}

			alertError(R.string.ip_InfoTitle, mMsg);
		}
	}

	/**
	 * Classifies the username reply by string matching rather than parsing. An HTML page or null
	 * leaves the verdict false with no message; an error object or a known ValidationId adds a
	 * message; only the exact empty-result prefix marks it valid. Any other text is invalid
	 * without a message.
	 */
	private void validateUserNameResponse(Object responseMap) {
		String resp = (String)responseMap;
        mIsFormValid = false;
        // An HTML page means the request failed at the HTTP level; it is treated as invalid with
        // no added message.
        if( resp != null && !resp.startsWith("<!DOCTYPE HTML") ) {
            if( resp.startsWith("{\"ErrorNumber\":") ) {
            	mMsg += "*" + mUsername + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + '\n';
            } else if( resp.startsWith("{\"ValidateUsernameResult\":null}") || resp.startsWith("(null)") ) {
            	// No result: nothing to report.
            } else if( resp.contains("\"ValidationId\":0}]}}") ) {
            	mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_UsernameWrongFormatMessage) + '\n';
            } else if( resp.contains("\"ValidationId\":9}]}}") ) {
            	mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + getString(R.string.ip_RestrictedWordMessage) + '\n';
            } else if( resp.contains("\"ValidationId\":8}]}}") ) {
                // Username not available.  Let's try a suggestion.
                String suggestion = getString(R.string.ip_UsernameNotAvailableMessage);
                // Without usable suggestions, the message is cut before '(' and also drops the
                // character before it. For example "Taken (try %1$s)" has '(' at index 6 and
                // becomes "Taken".
                int in = suggestion.indexOf('(');
                if (in > 0) {
                    suggestion = suggestion.substring(0, in - 1);
                }
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    if ((jsonObject != null) && (!jsonObject.isNull("ValidateUsernameResult"))) {
                        JSONObject uplayObject = (JSONObject) jsonObject.get("ValidateUsernameResult");
                        if ((uplayObject != null) && (!uplayObject.isNull("Suggestions"))) {
                            JSONArray uarray = uplayObject.getJSONArray("Suggestions");
                            // At least three suggestions are needed, since the full template has
                            // three placeholders; a parse error is swallowed and the cut message
                            // is kept.
                            if ((uarray != null) && (uarray.length() >= 3)) {
                                suggestion = getString(R.string.ip_UsernameNotAvailableMessage);
                                suggestion = suggestion.replace("%1$s", uarray.getString(0)).replace("%2$s", uarray.getString(1)).replace("%3$s", uarray.getString(2));
                            }
                        }
                    }
                } catch (Exception error) {
                }
                mMsg += "*" + getString(R.string.ip_LoginUsername) + " " + suggestion + '\n';
            } else if( resp.startsWith("{\"ValidateUsernameResult\":{\"Suggestions\":[],\"ValidationFailedReasons\":[]}}") ) {
            	// The empty suggestions and reasons lists are the only reply that marks the
            	// username valid.
            	mIsFormValid = true;
            }
        }

        validatePassword();
	}
	
	/**
	 * Same classification as the username reply, with ValidationIds 2 and 7 as the known password
	 * problems and an empty result list as the only valid case.
	 */
	private void validatePasswordResponse(Object responseMap) {
		String resp = (String)responseMap;
        mIsFormValid = false;
        if( resp != null && !resp.startsWith("<!DOCTYPE HTML") ) {
            if( resp.startsWith("{\"ErrorNumber\":") ) {
            	mMsg += "*" + mPassword + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + '\n';
            } else if( resp.startsWith("{\"ValidatePasswordResult\":null}") || resp.startsWith("(null)") ) {
            	// No result: nothing to report.
            } else if( resp.contains("\"ValidationId\":2}]}") ) {
            	mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + getString(R.string.ip_PasswordWrongFormatMessage) + '\n';
            } else if( resp.contains("\"ValidationId\":7}]}") ) {
            	// The template's %1$s placeholder is filled with the username label, not the
            	// username itself.
            	String err = getString(R.string.ip_UsernameWithinPasswordMessage);
            	err = err.replace("%1$s", getString(R.string.ip_LoginUsername));
            	mMsg += "*" + getString(R.string.ip_LoginPassword) + " " + err + '\n';
            } else if( resp.startsWith("{\"ValidatePasswordResult\":[]}") ) {
            	mIsFormValid = true;
            }
        }

        // Always continues to the email step, whatever the verdict.
        validateEmail();
	}
	
	/**
	 * Same classification again, with ValidationIds 3 for format and 10 for address taken; then
	 * the chain always ends in validateOthers.
	 */
	private void validateEmailResponse(Object responseMap) {
        String resp = (String)responseMap;
        mIsFormValid = false;
        if( resp != null && !resp.startsWith("<!DOCTYPE HTML") ) {
            if( resp.startsWith("{\"ErrorNumber\":") ) {
            	mMsg += "*" + mEmail + " - " + getString(R.string.ip_GeneralValidationErrorMessage) + '\n';
            } else if( resp.startsWith("{\"ValidateEmailResult\":null}") || resp.startsWith("(null)") ) {
            	// No result: nothing to report.
            } else if( resp.contains("\"ValidationId\":3}]}") ) {
            	mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_EmailWrongFormatMessage) + '\n';
            } else if( resp.contains("\"ValidationId\":10}]}") ) {
            	mMsg += "*" + getString(R.string.ip_LoginEmail) + " " + getString(R.string.ip_EmailNotAvailableMessage) + '\n';
            } else if( resp.startsWith("{\"ValidateEmailResult\":[]}") ) {
            	mIsFormValid = true;
            }
        }

        validateOthers();
	}
	
	/**
	 * Builds the create-and-link body by string concatenation and sends it; the reply reaches
	 * submitCreateExternalAccountResponse through the service callback set in validateForm.
	 */
	private void submitCreateExternalAccount() {
		String requestBody;
		String opt1;
		String opt2;
		
		if( mUpdatedOptIn_1 ) {
			// OptIn == True
			opt1 = "true";
		} else {
			// OptIn == False
			opt1 = "false";
		}
		
		if( mUpdatedOptIn_2 ) {
			// OptIn == True
			opt2 = "true";
		} else {
			// OptIn == False
			opt2 = "false";
		}

		// Get access to the shared preferences.
		UplayData uData = UplayData.INSTANCE;
		SharedPreferences settings = this.getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		// validateOthers has checked the country index, so mCountryCode.get cannot go past the
		// list here.
		requestBody = "{\"genomeId\":\"" + uData.gameGenomeId + "\", \"account\":{";
		requestBody += "\"CountryCode\":\"" + mCountryCode.get(mCountrySelected) + "\"";
		// Date of birth is sent as "\/Date(millis+0000)\/"; for example 1000 ms gives
		// "\/Date(1000+0000)\/".
		requestBody += ",\"DateOfBirth\":\"\\/Date(" + mDate.getTimeInMillis() + "+0000)\\/\"";
		// JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes in
		// user-typed values.
		requestBody += ",\"Email\":" + JSONObject.quote(mEmail);
		requestBody += ",\"OptIn\":" + opt1;
		requestBody += ", \"Password\":" + JSONObject.quote(mPassword);
		requestBody += ",\"PreferredLanguage\":\"en\"";
		requestBody += ",\"ThirdPartyOptIn\":" + opt2;
		requestBody += ",\"UserName\":" + JSONObject.quote(mUsername);
		// First and last name are inserted between literal quotes without escaping.
		requestBody += ",\"FirstName\":\"" + mLinkData.getFirstName() + "\"";
		requestBody += ",\"LastName\":\"" + mLinkData.getLastName() + "\"";

		requestBody += "}";
		// The stored token text is placed as-is, not quoted, so the stored value must already be
		// valid JSON.
		requestBody += ", \"externalAccountUserToken\":"  + settings.getString("externalUserTokenByte", "") + "}";

		if( mProgressDialog != null && !mProgressDialog.isShowing() ) {
			// Show the progress dialog.
			mProgressDialog.show();
		}
		// The progress dialog stays up until the reply handler dismisses it.
		mSignupService.createAndLink(requestBody);
	}
	
	/**
	 * Turns the create reply into either the success dialog or one error alert. Check order
	 * matters: a null CreateResult is tested before the plain CreateResult prefix, so it falls
	 * through to the generic error.
	 */
	private void submitCreateExternalAccountResponse(Object responseMap) {
		String returnValueType = "";
		String msg = "";
        String resp = (String)responseMap;
        
        progressDismiss();
        if( resp != null ) {
	        // An HTML page becomes the login error message; any other unmatched reply gets the
	        // generic create error.
	        if( resp.startsWith("<!DOCTYPE HTML") ) {
	        	returnValueType = "HTTP Error";
	        } else if( resp.startsWith("{\"ErrorNumber\":") ) {
	        	returnValueType = "Service Error";
	        	// Inside an error object, ValidationId 5 is the one case that gets its own
	        	// under-age message.
	        	if( resp.contains("\"ValidationId\":5}]}") ) {
	        		returnValueType = "User Under Age";
	            	msg += getString(R.string.ip_UserUnderAgeMessage) + '\n';
	            }
	        } else if( resp.startsWith("{\"CreateResult\":null}") || resp.startsWith("(null)") ) {
	        } else if( resp.startsWith("{\"CreateResult\"") || resp.startsWith("<CreateAndLinkResponse") ) {
	        	
		    	// Success is either the JSON CreateResult object or an XML CreateAndLinkResponse
		    	// element.
		    	Activity contextActivity = getActivity();
		    	
				new AlertDialog.Builder(contextActivity)
				.setPositiveButton(R.string.ip_GoToUplayButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						autoLogin();
					}
				})
				.setTitle(R.string.ip_InfoTitle)
				.setMessage(R.string.ip_UbiAccountCreatedMessage)
				.show();
	        	
				// Returns so the error alert below is not shown over the success dialog; the
				// dialog's button starts the login.
				return;
	        }
        }

        // returnValueType selects the alert: under age shows msg, HTTP error shows the login
        // error, and anything else the generic text.
        if( returnValueType.equals("User Under Age") ) {
        	alertError(R.string.ip_InfoTitle, msg);
        } else if( returnValueType.equals("HTTP Error") ) {
        	alertError(R.string.ip_InfoTitle, getString(R.string.ip_LoginErrorMessage));
        } else {
        	alertError(R.string.ip_InfoTitle, getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage));
        }
	}

	
	/**
	 * Builds the same request body as submitCreateExternalAccount and also calls createAndLink,
	 * but does not show the progress dialog first.
	 */
	private void submitCreateAccount() {
		String requestBody;
		String opt1;
		String opt2;
		
		if( mUpdatedOptIn_1 ) {
			// OptIn == True
			opt1 = "true";
		} else {
			// OptIn == False
			opt1 = "false";
		}
		
		if( mUpdatedOptIn_2 ) {
			// OptIn == True
			opt2 = "true";
		} else {
			// OptIn == False
			opt2 = "false";
		}

		// Get access to the shared preferences.
		UplayData uData = UplayData.INSTANCE;
		SharedPreferences settings = this.getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

		requestBody = "{\"genomeId\":\"" + uData.gameGenomeId + "\", \"account\":{";
		requestBody += "\"CountryCode\":\"" + mCountryCode.get(mCountrySelected) + "\"";
		requestBody += ",\"DateOfBirth\":\"\\/Date(" + mDate.getTimeInMillis() + "+0000)\\/\"";
		requestBody += ",\"Email\":" + JSONObject.quote(mEmail);
		requestBody += ",\"OptIn\":" + opt1;
		requestBody += ", \"Password\":" + JSONObject.quote(mPassword);
		requestBody += ",\"PreferredLanguage\":\"en\"";
		requestBody += ",\"ThirdPartyOptIn\":" + opt2;
		requestBody += ",\"UserName\":" + JSONObject.quote(mUsername);
		requestBody += ",\"FirstName\":\"" + mLinkData.getFirstName() + "\"";
		requestBody += ",\"LastName\":\"" + mLinkData.getLastName() + "\"";

		requestBody += "}";
		requestBody += ", \"externalAccountUserToken\":"  + settings.getString("externalUserTokenByte", "") + "}";
		mSignupService.createAndLink(requestBody);
	}

	/**
	 * Like submitCreateExternalAccountResponse, but accepts only the JSON CreateResult as success,
	 * saves the username and password to the shared preferences before the dialog, and leaves the
	 * progress dialog open.
	 */
	private void submitCreateAccountResponse(Object responseMap) {
		String returnValueType = "";
		String msg = "";
        String resp = (String)responseMap;
        
        if( resp != null ) {
	        if( resp.startsWith("<!DOCTYPE HTML") ) {
	        	returnValueType = "HTTP Error";
	        } else if( resp.startsWith("{\"ErrorNumber\":") ) {
	        	returnValueType = "Service Error";
	        	if( resp.contains("\"ValidationId\":5}]}") ) {
	        		returnValueType = "User Under Age";
	            	mMsg += "*" + getString(R.string.ip_UserUnderAgeMessage) + '\n';
	            }
	        } else if( resp.startsWith("{\"CreateResult\":null}") || resp.startsWith("(null)") ) {
	        } else if( resp.startsWith("{\"CreateResult\"") ) {
	        	// Save the users credentials so he won't have to log back in to the app again.
	    		UplayData uData = UplayData.INSTANCE;
	    		SharedPreferences settings = uData.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putString("userName", mUsername);
	            editor.putString("password", mPassword);
	            editor.commit();
	            
		    	Activity contextActivity = getActivity();
		    	
				new AlertDialog.Builder(contextActivity)
				.setPositiveButton(R.string.ip_GoToUplayButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						autoLogin();
					}
				})
				.setTitle(R.string.ip_InfoTitle)
				.setMessage(R.string.ip_UbiAccountCreatedMessage)
				.show();
	        	
				return;
	        }
        }

        if( returnValueType.equals("User Under Age") ) {
        	alertError(R.string.ip_InfoTitle, msg);
        } else if( returnValueType.equals("HTTP Error") ) {
        	alertError(R.string.ip_InfoTitle, getString(R.string.ip_LoginErrorMessage));
        } else {
        	alertError(R.string.ip_InfoTitle, getString(R.string.ip_CreateAccountButton) + " - " + getString(R.string.ip_GeneralValidationErrorMessage));
        }
	}
	
	/**
	 * Logs in with the values just used to create the account. A valid login saves the tokens and
	 * calls welcomeUser; the same callback also handles the welcome replies and then closes the
	 * activity.
	 */
	private void autoLogin() {
		final UplayData uplayData = UplayData.INSTANCE;
    	uplayData.setCurrentActivity(getActivity());
    	
    		String userNameCheck = mUsername;
    		String passwordCheck = mPassword;
    		AuthenticationService authentication = new AuthenticationService();
    		authentication.setCallback(new AuthenticationServiceResponse() {
    			@Override
    			public void onTaskComplete( String responseString, Map<String, Object> responseMap ) {
    				// On success all five values go into the same "UPLAY" preferences the create
    				// request read its token from.
    				if( responseString.equals("AUTHENTICATION_VALID") ) {
    					String uToken = (String)responseMap.get("userToken");
    					String uTokenByte = (String)responseMap.get("userTokenByte");
    					String uGUID = (String)responseMap.get("AccountId");

    	                // Save the users credentials, since this succeeded.
    	    			SharedPreferences settings = getActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
    	                SharedPreferences.Editor editor = settings.edit();
    	                editor.putString("userName", mUsername);
    	                editor.putString("password", mPassword);
    	                editor.putString("userToken", uToken);
    	                editor.putString("userTokenByte", uTokenByte);
    	                editor.putString("userGUID", uGUID);
    	                editor.commit();

    		            // Invoke welcomeUser by passing the user ID and a user token as parameters.
    		            authentication.welcomeUser(uGUID, uToken);
    		            
    		            // The login overlay is shown only when the current module is the login
    		            // one.
    		            if (uplayData.uplayModule != null && uplayData.uplayModule.equals("UplayModuleLogin")) {
    		            	InGameSharedMethods.showLoginOverlay();
    		            }
    				} else if( responseString.equals("WELCOME_USER_FIRST") || responseString.equals("WELCOME_USER_COMPLETED") ) {
						// Both welcome results mark the action completed; only the first-time
						// result also sets isWelcome.
						if( responseString.equals("WELCOME_USER_FIRST") ) {
							// OR-ing with true always leaves the flag true.
							uplayData.isWelcome |= true;
						}
						// Tell the service that the action has been completed.
						InGameSharedMethods.submitSavedActionCompleted(new InGameSharedMethods.InGameResponse() {
							@Override
							public void onResult(Object result) {
								// Send a signal to the inGame or Android activity that we are finished with this so it can refresh it's data.
								if( result instanceof String && ((String)result).equals("ACTION_SUBMITTED") ) {
									// The signup action was confirmed, now we want to remember that so we don't have to do it again.
									InGameSharedMethods.saveActionsInfo();
			        				
									// Update the users rewards.
									InGameSharedMethods.getUserRewards();
								}
								
								// Be sure to dismiss the progress dialog.
								progressDismiss();
	                   			// Runs whatever the action submit returned, so the activity
	                   			// finishes with result code 322 even when the action was not
	                   			// confirmed.
	                   			Intent intent = new Intent();
	                   			getActivity().setResult(322, intent);
	            				getActivity().finish();
							}
		            	});
    				} else if( responseString.equals("AUTHENTICATION_INVALID_CREDENTIAL") ) {
    					// Be sure to dismiss the progress dialog.
    					progressDismiss();

    					// Alerts go to the activity stored in the shared data, set at the top of
    					// this method.
    					SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error), getString(R.string.ip_WrongCredentialsErrorMessage), false);
    				} else if( responseString.equals("WELCOME_USER_FAILED") ) {
    					// Be sure to dismiss the progress dialog.
    					progressDismiss();

    					SharedMethods.showAlertError(uplayData.getCurrentActivity(), getString(R.string.Title_Error), getString(R.string.ip_LoginErrorMessage), false);
    				} else {
    					// Show a generic error message.
    					alertError(false);
    				}
    			}
    		});

    		// Do the actual login.
    		if( mProgressDialog != null && !mProgressDialog.isShowing() ) {
    			// Show the progress dialog.
    			mProgressDialog.show();
    		}
    		// The progress dialog stays up until one of the callback branches dismisses it.
    		authentication.login(userNameCheck, passwordCheck);

	}
    
    /**
     * Shows the loaded country names in a list dialog kept in listDialog; nothing happens if the
     * list has not loaded.
     */
    private void showCountryDialog() {
    	if(mCountryList!=null){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Country");
        ListView modeList = new ListView(getActivity());
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),R.layout.list_item, R.id.list_item_title, mCountryList);
        modeList.setAdapter(modeAdapter);        
        builder.setView(modeList);
        listDialog = builder.create();
        listDialog.show();
    	}
   }
    
	/**
	 * Swaps the link data after construction; onCreateView reads mLinkData.email, so a call after
	 * the view is built does not change the shown email.
	 */
	public void setLinkData(LinkData linkData) {
		mLinkData = linkData;
	}

	/**
	 * Marks the terms as accepted for validateOthers and relabels the button; it needs the view to
	 * exist, since getView must not be null.
	 */
	public void acceptTOS() {
		Button tosBtn = (Button) getView().findViewById(R.id.tosBtn);
		tosBtn.setText(R.string.ip_ToSAccepted);
		mAcceptedTos = true;
	}
    
    /**
     * The date is stored only when the text field exists; a pick before the view is built is
     * ignored.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    	// Update the text field to the chosen date.
    	if( mDobText != null ) {
    		// Starts from the current time, so only year, month and day are replaced and the time
    		// of day stays as it was at picking.
    		mDate = Calendar.getInstance();
    		mDate.set(Calendar.YEAR, year);
    		// The picker's month is zero-based, as Calendar.MONTH expects, so it is stored
    		// unchanged.
    		mDate.set(Calendar.MONTH, month);
    		mDate.set(Calendar.DAY_OF_MONTH, day);
        	DateFormat formatter = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
        	mDobText.setText(formatter.format(mDate.getTime()));
    	}
    }

	/**
	 * The spinner reports a position into the names array, and the same index picks the code from
	 * mCountryCode.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mCountrySelected = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
