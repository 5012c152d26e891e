package com.seldato.services.responses;

import java.util.ArrayList;
import java.util.HashMap;

//
//  this class is used by services which are connecting by Win service
//
public abstract class WinServiceResponse {

	/**
	 * Receives one map per record returned by the named service method.
	 */
	public abstract void onWinDataReceived (String MethodName, ArrayList<HashMap<String, Object>> params);
}
