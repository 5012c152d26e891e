package com.seldato.services.responses;

//
//  this class is used by services which are connecting by TOS service
//
public abstract class TOSServiceResponse {

	
	/**
	 * Called with the service method name and its result object.
	 */
	public abstract void onTaskComplete(String MethodName, Object Obj);
}
