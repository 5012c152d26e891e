package com.seldato.client.createAccount;

/**
 * This class is used create account errors
 * 
 */
public class AccountInfoError {

	// Error code for the error
	private AccountInfoErrorCode mErrorCode;

	// Field where the error was found
	private String mField;

	// Error message
	private String mMessage;

	// A suggestion for a field error such as Username
	private String mValueSuggestion;

	/**
	 * set the field where the account creation error was found
	 * 
	 * @param value
	 */
	public void setField(String value) {
		// Any field left unset stays null. Callers must check each getter's result before use.
		mField = value;
	}

	/**
	 * get the field where the account creation error was found
	 * 
	 * @return mField
	 */
	public String getField() {
		return mField;
	}

	/**
	 * set account creation error code
	 * 
	 * @param value
	 */
	public void setErrorCode(AccountInfoErrorCode value) {
		mErrorCode = value;
	}

	/**
	 * get account creation error code
	 * 
	 * @return mErrorCode
	 */
	public AccountInfoErrorCode getErrorCode() {
		return mErrorCode;
	}

	/**
	 * set account creation error message
	 * 
	 * @param value
	 */
	public void setMessage(String value) {
		mMessage = value;
	}

	/**
	 * get account creation error message
	 * 
	 * @return mMessage
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * set account creation error message suggestion (i.e username suggestion if
	 * username invalid)
	 * 
	 * @param value
	 */
	public void setValueSuggestion(String value) {
		mValueSuggestion = value;
	}

	/**
	 * get account creation error message suggestion (i.e username suggestion if
	 * username invalid)
	 * 
	 * @return mValueSuggestion
	 */
	public String getValueSuggestion() {
		return mValueSuggestion;
	}
}
