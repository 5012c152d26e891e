/*
 * Sets up the shared UplayData singleton from its constructor arguments, then opens the client and
 * login screens with intents, runs a login and shows an error dialog. The static mIsStarted flag
 * is shared by every instance. Either start method sets it, and only stopUplay clears it, so only
 * the first start call launches a screen. A login goes through one AuthenticationService callback
 * twice: a valid authentication stores the reply in the "UPLAY" preferences and calls welcomeUser,
 * and that call's WELCOME_USER_* reply then saves and submits actions. The context must be set, as
 * both constructors do, before any launch or dialog call.
 */
package com.seldato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.seldato.client.UplayClientActivity;
import com.seldato.client.login.UplayLoginActivity;
import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.Map;

public class SeldaTo {

  /**
   * Static, so every instance shares one launch state; a second start call made before stopUplay
   * does nothing.
   */
  private static boolean mIsStarted = false;
  private Context context;
  /**
   * Stored through setCallBack; nothing in this class calls it.
   */
  private SeldaToResponse mUplayCallback;
  
  public static final int IMAGE_ID_AVATAR = -100010;
  public static final int IMAGE_ID_REWARD = -100012;
  public static final int IMAGE_ID_AVATAR_FRIEND = -100020;
  public static final int IMAGE_ID_REWARD_FRIEND = -100022;
  public static final int IMAGE_ID_ACTION = -100011;
  public static final int IMAGE_ID_ACTION_FRIEND = -100021;
  public static final int IMAGE_ID_PROFILE_FRIEND = -100023;

  public static final int FINE_MEM_LIMIT = 400;
  public static final int FREE_MEM_LIMIT = 240;
  
  public SeldaTo(Context context, String env, String platformCode, String gameCode, String genomeId)
  {
    UplayData uplayData = UplayData.INSTANCE;
    // genomeId is passed ahead of platformCode and gameCode, which is not the order this
    // constructor takes them in.
    uplayData.init(context, env, genomeId, platformCode, gameCode);
    setContext(context);
  }
  
  public SeldaTo(Context context, String env, String platformCode, String gameCode, String genomeId, boolean uplaylogs)
  {
    UplayData uplayData = UplayData.INSTANCE;
    // Same setup as the other constructor, with the uplaylogs flag also forwarded to init.
    uplayData.init(context, env, genomeId, platformCode, gameCode, uplaylogs);
    setContext(context);
  }

  public static void stopUplay()
  {
    mIsStarted = false;
  }

  public void startUplay()
  {
    
    // Launches the full module set, tagged "UplayModulesAll", only when no earlier start is still
    // in effect.
    if(mIsStarted == false)
    {
      mIsStarted = true;
      Intent intent = new Intent();
      intent.putExtra("uplayModule", "UplayModulesAll");
      intent.setClass(context, UplayClientActivity.class);
      context.startActivity(intent);
    }
    
  }

  public void startUplayModule(String uplayModule)
  {
    UplayData uplayData = UplayData.INSTANCE;
    
    if(mIsStarted == false)
    {
      mIsStarted = true;
      // Unlike startUplay, this also records the module name in UplayData before the launch, and
      // it passes the same name in the "uplayModule" extra.
      uplayData.setUplayModule(uplayModule);
      Intent intent = new Intent();
      intent.putExtra("uplayModule", uplayModule);
      intent.setClass(context, UplayClientActivity.class);
      context.startActivity(intent);
    }
    
  }

  /**
   * Not checked against mIsStarted, so each call opens a new login screen.
   */
  public void openLogin()
  {
    
    Intent intent = new Intent();
    intent.setClass(context, UplayLoginActivity.class);
    context.startActivity(intent);
    
  }
  
  public void startLoginMethods(final String username, final String password)
  {
    

    final AuthenticationService myService = new AuthenticationService();
    
    // This callback handles both replies: the one from login and the one from welcomeUser, which
    // is called on the same service below.
    myService.setCallback(new AuthenticationServiceResponse() {
      @Override
      public void onTaskComplete(String flowStateString, Map<String, Object> mReturnValue) {
        
        LogUplay.w("startLoginMethods", "completed");
        
        // Any state other than the ones checked here is only logged.
        if(flowStateString.equals("AUTHENTICATION_VALID"))
        {
          
          SharedPreferences pref = context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

          SharedPreferences.Editor editor = pref.edit();
          editor.putString("userName", username);
          editor.putString("password", password);
          editor.putString("userGUID",  (String) mReturnValue.get("AccountId"));
          editor.putString("userTokenByte", (String)mReturnValue.get("userTokenByte"));
          editor.putString("userToken", (String)mReturnValue.get("userToken"));
          editor.putString("Ticket", (String)mReturnValue.get("Ticket"));
          // commit writes the values right away, so pref.getString below reads back the userGUID
          // and userToken that were just stored.
          editor.commit();

          InGameSharedMethods.getUserRewards(null);
          myService.welcomeUser(pref.getString("userGUID", ""), pref.getString("userToken", ""));
        }
        else if(flowStateString.equals("WELCOME_USER_FIRST") || flowStateString.equals("WELCOME_USER_COMPLETED"))
        {
          UplayData uplayData = UplayData.INSTANCE;

          if(flowStateString.equals("WELCOME_USER_FIRST"))
          {
            uplayData.isWelcome = true;
          }

          InGameSharedMethods.saveActionsInfo();
          InGameSharedMethods.getUserRewards(null);
          InGameSharedMethods.submitSavedActionCompleted();
          
        }

      }
    });
    // Starts the flow; the results arrive only through the callback above.
    myService.login(username, password);
    
  }
  
  public void forceUplayLogout()
  {
    InGameSharedMethods.forceUplayLogout();
  }
  
  public void setCallBack(SeldaToResponse cb )
  {
    setmUplayCallback(cb);  
  }
  
  /**
   * @return the context
   */
  public Context getContext() {
    return context;
  }

  /**
   * @param vcontext the context to set
   */
  public void setContext(Context vcontext) {
    context = vcontext;
  }

  /**
   * @return the mUplayCallback
   */
  public SeldaToResponse getmUplayCallback() {
    return mUplayCallback;
  }

  /**
   * @param mUplayCallback the mUplayCallback to set
   */
  public void setmUplayCallback(SeldaToResponse mUplayCallback) {
    this.mUplayCallback = mUplayCallback;
  }
  
  public void showProdBlocker()
  {
    // The OK listener is empty, so pressing OK only closes the dialog.
    AlertDialog.Builder alert_box = new AlertDialog.Builder(context);

    alert_box.setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
      public void  onClick(DialogInterface dialog, int which) {
      }
    });

    alert_box.setMessage("PROD setting has been temporarily disabled. This uplay version cannot be deployed to PROD.").setTitle("Error");
    AlertDialog dialog = alert_box.create();
    dialog.show();
  }

}
