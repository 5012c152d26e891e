package com.seldato.services.responses;

import java.util.Map;

//
//  this class is used by services which are connecting by Authentication service
//
public abstract class AuthenticationServiceResponse {

	/**
	 * Called once a request finishes, with the service method name and its parsed result fields.
	 */
	public abstract void onTaskComplete(String MethodName, Map<String,Object> params);
}
