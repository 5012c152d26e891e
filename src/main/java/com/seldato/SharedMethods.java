package com.seldato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;

import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

public class SharedMethods {

  private Context mContext;

  public SharedMethods (Context context) {
    mContext = context;
  }

  public static boolean isReachable(Context context) {
    boolean isReachable = false;

    // First, we get the Context we want to use. If for some reason the
    // context we came here with is null, try to get it from the
    // UplayData. If it's still null, bail.
    UplayData uplayData = UplayData.INSTANCE;
    Context currentContext = uplayData.getContext();
    if (currentContext == null) {
      if (context == null) {
        return isReachable;
      } else {
        currentContext = context;
      }
    }

    // Get the ConnectivityManager
    ConnectivityManager connectivityManager;
    connectivityManager = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Get the active network information
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

    // Determine if we have an active network connection.
    if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
      isReachable = true;
    }

    return isReachable;
  }

  public static boolean alertNetworkNotReachable(Context context) {

    boolean isNetworkNotReachable = false;

    if (context == null) {
      UplayData uplayData = UplayData.INSTANCE;
      context = uplayData.getContext();

      if (context == null) {
        // If we can't get a Context, bail.
        return isNetworkNotReachable;
      }
    }

    if (!isReachable(context)) {
      isNetworkNotReachable = true;

      // Show an error dialog (after retrieving context from uplayData since we might not even have one).
      showAlertError(context,
          context.getString(R.string.Title_Error), context.getString(R.string.ip_NetworkErrorMessage),
          false);
    }

    return isNetworkNotReachable;
  }

  public static boolean isNetOK() {
    boolean isNetOK = false;

    // Get shared data. If it's null, we can't proceed. Bail.
    UplayData uplayData = UplayData.INSTANCE;
    if (uplayData == null) {
      return isNetOK;
    }

    // Get the activity. If it's null, or it's in a "finishing" state, we
    // can't proceed. Bail.
    Activity activity = uplayData.getCurrentActivity();
    if (activity == null || activity.isFinishing()) {
      return isNetOK;
    }

    // Check if the network is reachable.
    isNetOK = isReachable(activity);

    return isNetOK;
  }


  //checks if the access token is valid
  public boolean isTokenValid()
  {
    boolean isTokenValid = false;

    UplayData uplayData = UplayData.INSTANCE;
    Context context = uplayData.getContext();

    AuthenticationService myService;

    SharedPreferences preferences = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

    String userGUID = preferences.getString("userGUID", "");

    LogUplay.w("start welcome", userGUID);
    
    myService = new AuthenticationService();
    myService.setCallback(new AuthenticationServiceResponse() {
      @Override
      public void onTaskComplete(String flowStateString, Map<String, Object> mReturnValue) {
        LogUplay.w("isTokenValid complete", flowStateString);
      }
    });
    myService.isTokenValid(preferences.getString("userTokenByte", ""));
    
    return isTokenValid;
  }

  public static void showAlertError(Context context, String title, String message, final boolean close)
  {

      AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
      final Activity activity = (Activity) context;
      if(activity!= null && !activity.isFinishing()){

          alert_box.setPositiveButton( R.string.Button_Ok , new DialogInterface.OnClickListener() {
              public void  onClick(DialogInterface dialog, int which) {
                if(close)
                {
                  Intent intent = new Intent();
                  activity.setResult(122, intent);
                  activity.finish();
                }
              }
          });

          alert_box.setMessage(message).setTitle(title);
          AlertDialog dialog = alert_box.create();
          dialog.show();

      }

  }

  public static int getDeviceRotation(Context context)
  {
    Display display = ((WindowManager) context.getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();

    int rotation = display.getRotation();

    return rotation;

  }

  public static boolean isPureAscii(String v) 
  {
    CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder(); // or "ISO-8859-1" for ISO Latin 1 
    boolean isAscii = asciiEncoder.canEncode(v);
    
    if(isAscii)
    {
      isAscii = !ContainsIllegalCharacters(v);
    }
    
    return isAscii;
    
  }


  public static String eliminateNonLatinCharacters(String displayName)
  {
    CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    
    int size = displayName.length();
    char[] nameChars = displayName.toCharArray();
    char[] keptChars = new char[size + 1];
  
    int index = 0;
    for(int k = 0; k < size; k++)
    {
      if (asciiEncoder.canEncode(nameChars[k]))
      {
        char hs = nameChars[k];
        char ls = '\u0000';
        
        if(k < size - 1)
        {
          ls = nameChars[k+1];
        }
        
        boolean isIllegal = isCharacterIllegalEmoji(hs, ls);
        
        if(!isIllegal)
        {
          keptChars[index] = nameChars[k];
          index++;
        }
      }
    }
    keptChars[index] = '\u0000';
    return new String(keptChars, 0 , index);

  }

  public static boolean ContainsIllegalCharacters(String displayName)
  {
    boolean isIllegal = false;
    
    int nameLength = displayName.length();
    
    for (int offset = 0; offset < nameLength; offset++)
    {
      char hs = displayName.charAt(offset);
      char ls = '\u0000';
      
      if(offset < nameLength - 1)
      {
        ls = displayName.charAt(offset+1);
      }
      
      if(isCharacterIllegalEmoji(hs, ls))
      {
        isIllegal = true;
        break;
      }
    }
    
    return isIllegal;
  }
  

  public static boolean isCharacterIllegalEmoji(char hs, char ls)
  {
    boolean isIllegal = false;
    
    if (0xd800 <= hs && hs <= 0xdbff && ls != '\u0000')
    {
      int uc = ((hs - 0xd800) * 0x400) + (ls - 0xdc00) + 0x10000;

      // Supplementary-plane symbol and emoji range
      if (0x1D000 <= uc && uc <= 0x1F77F) isIllegal = true;
    }
    else if (Character.isHighSurrogate(hs))
    {
      if (ls == '\u20e3')
      {
        isIllegal = true;
      }
    }
    else
    {
      // non surrogate
      if (0x2100 <= hs && hs <= 0x27ff) isIllegal = true;
      if (0x2B05 <= hs && hs <= 0x2b07) isIllegal = true;
      if (0x2934 <= hs && hs <= 0x2935) isIllegal = true;
      if (0x3297 <= hs && hs <= 0x3299) isIllegal = true;
      if (hs == '\u00a9' || hs == '\u00ae' || hs == '\u303d' || hs == '\u3030' || hs == '\u2b55' || hs == '\u2b1c' || hs == '\u2b1b' || hs == '\u2b50') isIllegal = true;
    }
    
    return isIllegal;
  }

}
