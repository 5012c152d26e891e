/*
 * Callback type receiving a finished request's response as a string.
 */
package com.seldato.httpservices;

public abstract class HttpResponse {
	public abstract void onTaskComplete(String response);

}
