/*
 * Follows the system auto-rotate setting and picks the activity's orientation from it:
 * sensor-driven landscape when the setting is on, fixed landscape when it is off. Two specific
 * device models always get fixed landscape. The last applied value is stored, so a repeated notice
 * with an unchanged setting does nothing.
 */
package com.calranor.redlynx.trialsgo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class SettingObserver extends ContentObserver {
	/**
	 * Last applied auto-rotate value, starting at 1: a first call that reads 1 changes nothing,
	 * while one that reads 0 switches to fixed landscape.
	 */
	private int m_RotaionON = 1;
	private Activity m_listenerActivity;
	
	public SettingObserver(Handler handler,Activity listener) {
	    super(null);
	    
	    m_listenerActivity = listener;
	}
	
	public void onChange(boolean selfChange) {
	    super.onChange(selfChange);	
	    setRotation();
	}
	
	public void setRotation() {
		// Reads 0 when the setting is absent, which is treated as auto-rotate off.
		int currentRotationSetting = Settings.System.getInt(m_listenerActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0); 
    	if(isArchosGamepad())
    	{
    		m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}    	
    	else if(m_RotaionON != currentRotationSetting){ 
			if(currentRotationSetting==1){
				m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);				
			}else{
				m_listenerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			}
			m_RotaionON = currentRotationSetting; 
		}else{
			Log.e("CustomNativeActivity", "inside setRotation NO NEED");
		}
	}
	
	public static boolean isArchosGamepad()
	{
		return (Build.MODEL.equals("ARCHOS GAMEPAD") || Build.MODEL.equals("ARCHOS GAMEPAD2"));				
	}
}
