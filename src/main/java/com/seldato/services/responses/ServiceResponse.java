/*
 * Callback contract: receives a named service method's result when its task completes.
 */
package com.seldato.services.responses;

public interface ServiceResponse {
    void onTaskComplete(String methodName, Object result);
}
