package com.seldato.services.responses;

import com.seldato.client.createAccount.AccountInfoError;

import java.util.ArrayList;
import java.util.Map;

//
//  this class is used by services which are connecting by Create Account service
//
public abstract class CreateAccountServiceResponse {
	/**
	 * Receives the list of field validation errors for the account form.
	 */
	public abstract void onValidationTaskComplete (String MethodName, ArrayList<AccountInfoError> array);
	/**
	 * Receives the parsed result fields once account creation finishes.
	 */
	public abstract void onCreateAccountTaskComplete (String MethodName, Map<String,Object> params);

}
