/*
 * Shows the terms of service text in a scrolling TextView, loaded through a TOSLoader.
 * onCreateView inflates the layout and puts up a blocking spinner, and onActivityCreated starts
 * loader 0. onLoadFinished then dismisses the spinner, stores the text and calls setTos. Null or
 * empty text brings up an error dialog instead, and its OK button finishes the activity with
 * result code 334.
 */
package com.seldato.general.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

public class TOSFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<String>
{
  private String mToS;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    int layoutId = R.layout.tos_fragment;

    View view = inflater.inflate(layoutId, container, false);

    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.incrementProgressBy(0);
    // The spinner cannot be cancelled, so it stays until onLoadFinished dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getString(R.string.ip_Loading));
    progressDialog.show();
    
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    LoaderManager lm = getLoaderManager();
    // initLoader reuses an existing loader with id 0 if the LoaderManager still holds one, and
    // TOSLoader then hands back its cached text instead of fetching again.
    lm.initLoader(0, null, this);
  }

  ProgressDialog progressDialog;

  public void setTos()
  {
    if (mToS != null && mToS.length() > 0) {
      // getView() is non-null only after onCreateView, which holds here because setTos is reached
      // from onLoadFinished.
      TextView tosTextView = (TextView) getView().findViewById(R.id.tosTextView);
      tosTextView.setMovementMethod(new ScrollingMovementMethod());
      tosTextView.setText(mToS);
    }
    else {

      // The activity is captured now so the OK handler can finish it later without calling
      // getActivity again.
      final Activity currentActivity = getActivity();
      AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
      builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          Intent intent = new Intent();
          currentActivity.setResult(334, intent);
          currentActivity.finish();
        }
      });

      builder.setMessage(getString(R.string.ip_ParsingErrorMessage)).setTitle(getString(R.string.Title_Error));

      AlertDialog dialog = builder.create();

      dialog.show();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public void onStop()
  {
    LogUplay.e("FRAG", "onStop called");
    super.onStop();
  }

  //loaders

  @Override
  public Loader<String> onCreateLoader(int id, Bundle args)
  {
    return new TOSLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<String> loader, String data)
  {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    mToS = data;
    setTos();
  }

  @Override
  public void onLoaderReset(Loader<String> loader)
  {
    
  }

}
