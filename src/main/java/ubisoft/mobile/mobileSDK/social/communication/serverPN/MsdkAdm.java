package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;

import ubisoft.mobile.mobileSDK.Utils;

/**
 *  
 *****************************************
 * @class MsdkAdm
 * @brief Class to manage push notifications with ADM for Amazon
 * 
 *****************************************
 */
public class MsdkAdm
{
    private static final String TAG = "MSDK Comm";
    
    private static ADM adm = null;

    /**
     * @brief Initialises ADM:
     * - it will check if ADM is available in this device
     *  - it will try to get RegistrationId (token)
     * 	- if there is such token stored locally, 
     * 		it will send it back to the native loop
     * 	- if there is no such token stored, it will start 
     * 		the registration process to get it
     * 
     */
	public static void Init()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAdm.Init()");
		
		try
		{
			// Check if class ADM is available on this device (Amazon)
	        Class.forName("com.amazon.device.messaging.ADM");
	        
	        Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: ADM available");

	        if(Utils.GetGameActivity() != null && adm == null) 
	        {
	        	// Check if ADM is correctly declared in the Manifest
	            ADMManifest.checkManifestAuthoredProperly(Utils.GetGameActivity());
	            adm = new ADM(Utils.GetGameActivity());
	            final String token = adm.getRegistrationId();
	            
	            // If there is no token stored, try to get one
	            if(token == null) 
	            {
	            	Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: Initialising ADM");
	                adm.startRegister();
	            }
	            else // In this case, send back the token to the native loop
	            {
	            	Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: ADM token already stored locally");
	                MsdkAmzHandler.CallbackRegistration(token);	// Send it back to native code
	            }
	        }
	        else
	        {
	            Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: Unable to initialise ADM");
	        }
		}
		catch(final ClassNotFoundException e)
		{
			 // log that ADM is not avaliable
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.Init: ADM not available: " + e.getMessage());
		}
		catch(final IllegalStateException ex)
		{
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.Init: IllegalStateException: " + ex.getMessage());
		}
	}
}
