package com.seldato.general.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.TOSService;
import com.seldato.tools.LogUplay;

/**
 * Loads the terms of use text in the background and caches the last result in mTos for redelivery.
 */
public class TOSLoader extends AsyncTaskLoader<String>
{
  String mTos;
  private Context mContext;

  public TOSLoader(Context context)
  {
    super(context);
    mContext = context;
  }

  @Override
  public String loadInBackground()
  {
    String result;

    // When offline, the earlier cached text is returned, which is null on a first load; the
    // fragment then shows its error dialog.
    if (!SharedMethods.isReachable(mContext)) {
      result = mTos;
    }

    else {

      UplayData uplayData = UplayData.INSTANCE;

      final SharedPreferences settings = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);

      String guid = settings.getString("userGUID", "");   
      
      TOSService tosService = new TOSService();

      LegalOptins legalOptins = tosService.getLegalOptins();
      
      LogUplay.d("loppp o", " ddd " + legalOptins.getTermOfUseContent());
      
      result = legalOptins.getTermOfUseContent();
    }

    return result;
  }

  /**
   * Called when there is new data to deliver to the client. The super class
   * will take care of delivering it; the implementation here just adds a
   * little more logic.
   */
  @Override
  public void deliverResult(String tos)
  {
    if (isReset()) {
      // An async query came in while the loader is stopped. We don't need the
      // result.
      if (tos != null) {
        onReleaseResources(tos);
      }
    }
    // Cached even after a reset, so a later start redelivers this value rather than loading again.
    mTos = tos;

    if (isStarted()) {
      // If the Loader is currently started, we can immediately deliver its
      // results.
      super.deliverResult(tos);
    }
  }

  /**
   * Handles a request to start the Loader.
   */
  @Override
  protected void onStartLoading()
  {

    // A cached null or empty result is never reused: only a null cache triggers a fresh load.
    if (mTos != null) {
      // If we currently have a result available, deliver it immediately.
      deliverResult(mTos);
    }
    else {

      // The data is not currently available, start a load.
      forceLoad();
    }
  }

  /**
   * Handles a request to stop the Loader.
   */
  @Override
  protected void onStopLoading()
  {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  /**
   * Handles a request to cancel a load.
   */
  @Override
  public void onCanceled(String tos)
  {
    super.onCanceled(tos);

    // At this point we can release the resources associated with 'tos'
    // if needed.
    onReleaseResources(tos);
  }

  /**
   * Handles a request to completely reset the Loader.
   */
  @Override
  protected void onReset()
  {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();
  }

  /**
   * Helper function to release the resources held by a result
   */
  protected void onReleaseResources(String tos)
  {
  }
}
