package com.seldato.services.responses;

import java.util.ArrayList;
import java.util.HashMap;

//
//  this class is used by services which are connecting by Friends service
//
public abstract class FriendsServiceResponse {

	/**
	 * Receives one map per friend record returned by the named service method.
	 */
	public abstract void onFriendsDataReceived (String MethodName,ArrayList<HashMap<String, Object>> params);
}
