package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * Handles what ADM sends the app: the registration id goes to native code, a message is shown
 * as MsdkGcmReceiver shows a push.
 */
public class MsdkAmzHandler extends ADMMessageHandlerBase
{
    private static final String TAG = "MSDK Comm";

    /** The receiver ADM broadcasts to; it hands each intent on to this handler. */
    public static class Receiver extends ADMMessageReceiver
    {
        public Receiver()
        {
            super(MsdkAmzHandler.class);
        }
    }

    public MsdkAmzHandler()
    {
        super(MsdkAmzHandler.class.getName());
    }

    @Override
    protected void onRegistered(String registrationId)
    {
        Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAmzHandler.onRegistered");
        CallbackRegistration(registrationId);
    }

    @Override
    protected void onMessage(Intent intent)
    {
        new MsdkGcmReceiver().onReceive(this, intent);
    }

    public static native void CallbackRegistration(String token);
}
