package com.seldato.services.responses;

//
//  this class is used by services which are connecting by Profile service
//

public abstract class ProfileServiceResponse {

	/**
	 * 
	 * @param 	MethodName 
	 * 			name of the method in Profile service want to connect to.
	 * @param 	params 
	 * 			result of the method.
	 */
	public abstract void onTaskComplete(String MethodName, Object params);
}
