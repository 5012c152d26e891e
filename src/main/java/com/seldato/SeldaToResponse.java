/*
 * Callback that receives a notification type together with its string-keyed data.
 */
package com.seldato;

import java.util.Map;

public abstract class SeldaToResponse {
  public abstract void onTaskComplete(String mNotificationType, Map<String, String> mNotificationData);
}
