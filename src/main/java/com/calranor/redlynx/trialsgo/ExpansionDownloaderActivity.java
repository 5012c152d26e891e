/*
 * Gates the start of the native game activity on a license check and on a verified expansion pack.
 * onCreate builds the UI, registers a rotation-setting observer and asks the license checker. An
 * allow result leads to postLicenseCheck, which either starts the downloader service or, when the
 * expected file is already present with the right size, runs validateXAPKZipFiles. The service
 * reports back through the IDownloaderClient callbacks, and a completed download also ends in
 * validation, which extracts and CRC-checks each zip entry in the background. After validation
 * succeeds and the activity is resumed, it launches CustomNativeActivity and finishes.
 */
package com.calranor.redlynx.trialsgo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class ExpansionDownloaderActivity extends Activity implements IDownloaderClient {
	/**
	 * Last downloader state seen; setState compares against it so the status text changes only on
	 * a real transition.
	 */
	private int mState;

	private IDownloaderService mRemoteService;

	private IStub mDownloaderClientStub;
	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;
	
	private Button mPauseButton;
	private Button mWiFiSettingsButton;
	private ProgressBar mPB;
	private boolean mCancelValidation;
    private Typeface tf;

	private static final String LOG_TAG = "LVLDownloader";

	/**
	 * Version and byte size the main expansion file must have; both feed the single entry of
	 * xAPKS, which the delivery check and validation match against.
	 */
	private static int mExpansionVersion = 32;
	// size of the APK expansion file in bytes
	private static long mExpansionPackSize = 94387300;

	/**
	 * An expected expansion file: main or patch, its version and its size in bytes.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Only one expected file: the main pack, version 32, 94,387,300 bytes. Loops over this array
	 * stop at the first missing or wrong-sized file.
	 */
	private static final XAPKFile[] xAPKS = { new XAPKFile(true,
			mExpansionVersion, mExpansionPackSize) };

	/**
	 * Visibility last requested for the cellular prompt (View.GONE or View.VISIBLE).
	 * onDownloadStateChanged opens the dialog only when this flips, and each dialog button resets
	 * it to GONE so a later cellular pause can prompt again.
	 */
	private int mCellmsgPop = View.GONE;
	private AlertDialog mCellDialog;
	private boolean mStatePaused = false;
	private boolean mCheckonResume = false;
	
	/**
	 * Set in onCreate and used by the static accessors and the UI-thread helpers, so none of them
	 * may run before onCreate.
	 */
	private static ExpansionDownloaderActivity m_thisActivity;
	private View m_objView;
	private int m_objVisible;
	private int m_textint;
	private String m_textstring;
	private TextView m_objTextView;
	/**
	 * Set when validation succeeds; if the activity was not resumed at that moment, onResume sees
	 * this flag and performs the hand-off instead.
	 */
	private boolean m_isdataVerified = false;
	
	private SettingObserver observer;
	
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
			// Called from downloader callbacks, so the text update is posted to the UI thread
			// rather than applied here.
			setTextOnUiThread(mStatusText,
					Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	public static ExpansionDownloaderActivity getNativeActivity() {
		return m_thisActivity;
	}

	/**
	 * Records the paused flag and swaps the button image: a play image while paused, a pause image
	 * while running. onDownloadStateChanged calls it with the service's view of the state, so the
	 * button follows the service.
	 */
	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		if (mStatePaused){
			mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_play));
		} else {
			mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pause));
		}
	}

	/**
	 * True only when every entry in xAPKS exists on storage with its expected byte size; contents
	 * are not checked here, that is left to validateXAPKZipFiles.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain,
					xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}

	/**
	 * Static so other code can ask where entries are extracted; depends on m_thisActivity being
	 * set.
	 */
	public static String getExtractedDataPath() {
		return Helpers.getExtractedFilePath(m_thisActivity);
	}

	// when the verification started (uptime in milliseconds)
	long varificationstartTime;
	
	/**
	 * Runs on an AsyncTask: onPreExecute shows the dashboard with a verifying message,
	 * doInBackground walks every zip entry and re-extracts any that is missing or whose CRC
	 * differs, progress goes through onDownloadProgress, and onPostExecute hands off to the game
	 * or leaves the dashboard visible on failure.
	 */
	void validateXAPKZipFiles() {
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				setVisibilityOnUiThread(mDashboard, View.VISIBLE);
				setVisibilityOnUiThread(mCellMessage, View.GONE);
				mCellmsgPop = View.GONE;
				setTextOnUiThread(mStatusText,R.string.text_verifying_download);
				setVisibilityOnUiThread(mPauseButton, View.GONE);
				// Start time for the minimum on-screen duration computed in onPostExecute.
				varificationstartTime = SystemClock.uptimeMillis();

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(
							ExpansionDownloaderActivity.this, xf.mIsMain, xf.mFileVersion);
					// A missing or wrong-sized file ends validation with false without touching
					// the extracted folder.
					if (!Helpers
							.doesFileExist(ExpansionDownloaderActivity.this, fileName, xf.mFileSize, false))
						return false;
					fileName = Helpers
							.generateSaveFileName(ExpansionDownloaderActivity.this, fileName);
					ZipResourceFile zrf;
					// Buffer for reading already extracted files, 256 KiB; extraction below uses
					// the separate 1 MiB readBuffer.
					byte[] buf = new byte[1024 * 256];
					try {
						zrf = new ZipResourceFile(fileName);
						ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
						/**
						 * First calculate the total uncompressed length
						 */
						long totalCompressedLength = 0;
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalCompressedLength += entry.mUncompressedLength;
						}
						float averageVerifySpeed = 0;
						// Bytes still to account for; it drops by each chunk either read from an
						// existing file or freshly extracted, so each entry counts once toward the
						// progress bar.
						long totalBytesRemaining = totalCompressedLength;
						long timeRemaining;
						byte[] readBuffer = new byte[1024*1024];
						/**
						 * Then check the CRC of every already extracted file
						 * against the Zip directory and extract the entry
						 * again when it does not match.
						 */
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// Entries whose directory CRC is -1 are skipped entirely: neither
							// checked nor extracted.
							if (-1 != entry.mCRC32) {
								long mUncompressedLength = entry.mUncompressedLength;
								CRC32 check = new CRC32();
								DataInputStream dis = null;
								boolean dataStreamOpened = false;
								try {
									InputStream fileStream = zrf
											.getInputStream(entry.mFileName);
									String extractedFileName = Helpers.getExtractedFilePath(ExpansionDownloaderActivity.this);
									File f = new File(extractedFileName);
									// The extraction directory is created once per entry if
									// absent; an entry inside subfolders gets its parent folders
									// when it is extracted below.
									if (false == f.isDirectory()) 
									{
									  f.mkdirs();
									}
									
									// Stays at the CRC of zero bytes when no extracted file
									// exists, so a missing file normally fails the comparison
									// below and gets extracted.
									CRC32 crc = new CRC32();
									{
										File checkFile = new File(extractedFileName+"/"+entry.mFileName);
										boolean freshdownload = true;
										if (checkFile.isFile()) {
											freshdownload = false;
											try {
												FileInputStream fis = new FileInputStream(extractedFileName+"/"+entry.mFileName);
												// The existing file is read in chunks of at most
												// buf.length; a 600 KiB file gives chunks of 256,
												// 256 and 88 KiB, each fed to the CRC and to the
												// speed estimate.
												long available = fis.available();
												long curTime = SystemClock.uptimeMillis();
												while (available > 0) {
													int chunk = (int) ((available > buf.length) ? buf.length : available);
													fis.read(buf, 0, chunk);
													crc.update(buf, 0, chunk);
													available -= chunk; 
													long current = SystemClock.uptimeMillis();
													long timePassed =  current - curTime;
													if (timePassed > 0) {
														// Speed is in bytes per millisecond. With
														// SMOOTHING_FACTOR 0.005, an average of 1000 and a
														// sample of 2000 give 0.005*2000 + 0.995*1000 =
														// 1005, so one fast or slow chunk barely moves the
														// estimate.
														float currentSpeedSample = (float)chunk / (float)timePassed;
														if (0 != averageVerifySpeed) {
															averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
														} else {
															averageVerifySpeed = currentSpeedSample;
														}
													} else {
														// A chunk that takes under a millisecond yields a
														// very large speed instead of dividing by zero,
														// which drives the remaining-time figure toward
														// zero.
														averageVerifySpeed = (float)chunk / 0.0000001f; // super fast
													}
													totalBytesRemaining -= chunk;
													// Remaining time is bytes over
													// bytes-per-millisecond, so milliseconds: 50,000,000
													// bytes left at 1000 bytes/ms gives 50,000 ms.
													timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
													publishProgress(new DownloadProgressInfo(
															totalCompressedLength,
															totalCompressedLength - totalBytesRemaining,
															timeRemaining,
															averageVerifySpeed));												
													curTime = current;
												}
												fis.close();
												
											} catch (FileNotFoundException e) {
												Log.e("LVLDL","In exception "+e);
											}
											
										}
										// A mismatch, including the case of no existing file,
										// writes the entry over any existing copy; mkdirs on the
										// parent is needed for entries stored in subfolders.
										if (entry.mCRC32 != crc.getValue()) {
											checkFile.getParentFile().mkdirs();
											FileOutputStream fout = new FileOutputStream(
													extractedFileName+"/"+entry.mFileName);
											long currTime = SystemClock.uptimeMillis();
											while (true) {
												int len = fileStream
														.read(readBuffer);
												if (len > 0) {
													fout.write(readBuffer,
															0, len);
													long current = SystemClock.uptimeMillis();
													long timePassed =  current - currTime;
													// Progress advances here only when no file existed;
													// for an existing file the bytes were already
													// counted while computing its CRC, and counting them
													// again would push past the total.
													if (freshdownload) {
														if (timePassed > 0) {
															float currentSpeedSample = (float)len / (float)timePassed;
															if (0 != averageVerifySpeed) {
																averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
															} else {
																averageVerifySpeed = currentSpeedSample;
															}
														} else {
															averageVerifySpeed = (float)len / 0.0000001f; // super fast
														}
														totalBytesRemaining -= len;
														timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
														publishProgress(new DownloadProgressInfo(
																totalCompressedLength,
																totalCompressedLength - totalBytesRemaining,
																timeRemaining,
																averageVerifySpeed));												
														currTime = current;
													}
												} else {
													break;
												}
											}
											fout.close();
										}
										fileStream.close();
									}
								} finally {
									if (dataStreamOpened) {
										dis.close();
									}
								}
							}
						}
					} catch (IOException e) {
						// Any I/O failure on the zip or an extracted file reports validation as
						// failed.
						e.printStackTrace();
						return false;
					}
				}
				
		
				return true;
			}
			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// Reuses the download progress display, so the bar and percentage show
				// verification progress too.
				onDownloadProgress(values[0]);

				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.i("XAPK", "in onPostExecute..");
				if (result) {
					m_isdataVerified = true;

					// Keeps the verifying screen up for about two seconds in total: a 500 ms
					// verification waits another 1500 ms, while one of 3000 ms gives a negative
					// value clamped to 0.
					long waitTime =  2000 - (SystemClock.uptimeMillis() - varificationstartTime);
					if (waitTime <= 0) waitTime = 0;	
					varificationstartTime = SystemClock.uptimeMillis();
					// The TimerTask runs on a timer thread, which is why the visibility updates go
					// through the UI-thread helpers.
					new Timer().schedule(
							new TimerTask() {
								@Override
								public void run() {
																	
									setVisibilityOnUiThread(mDashboard, View.VISIBLE);
									setVisibilityOnUiThread(mCellMessage, View.GONE);
									mCellmsgPop = View.GONE;
									// Hands off only while the activity is in the foreground;
									// otherwise onResume does it later through m_isdataVerified.
									// The content observer registered in onCreate is unregistered
									// before leaving.
									if (mOnResume) {
									    Intent nextScreen = new Intent(getApplicationContext(), CustomNativeActivity.class);
									    getContentResolver().unregisterContentObserver(observer); // unregister observer for rotation lock
									    observer = null;
									    startActivity(nextScreen);
									    finish();
									}
								}}, waitTime);
				} else {
					setVisibilityOnUiThread(mDashboard, View.VISIBLE);
					setVisibilityOnUiThread(mCellMessage, View.GONE);				
					mCellmsgPop = View.GONE;
				}

				super.onPostExecute(result);
			}

		};
		validationTask.execute(new Object());
	}
   
    /**
     * Must run before onStart, because the stub it creates is what onStart connects to the
     * downloader service. It also inflates the layout and wires the three buttons.
     */
    private void initializeDownloadUI() {

    	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				ExpansionDownloaderService.class);
		setContentView(R.layout.main);

		mPB = (ProgressBar) findViewById(R.id.progressBar);
		mStatusText = (TextView) findViewById(R.id.statusText);
		mStatusText.setTypeface(tf);
		mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		mProgressPercent.setTypeface(tf);
		mDashboard = findViewById(R.id.downloaderDashboard);
		mCellMessage = findViewById(R.id.approveCellular);
		mPauseButton = (Button) findViewById(R.id.pauseButton);
		mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int w = metrics.widthPixels;

		LinearLayout layout = (LinearLayout) findViewById(R.id.downloaderDashboard);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
		// The dashboard takes 95% of the screen width and the progress area 70%; on a
		// 1080-pixel-wide screen that is 1026 and 756 pixels.
		lp.width = (95 * w) / 100;
		
		RelativeLayout progresslayout = (RelativeLayout) findViewById(R.id.progresslayout);
		LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) progresslayout.getLayoutParams();
		pl.width = (70 * w) / 100;

		// Relies on mRemoteService, which exists only after onServiceConnected. The paused flag is
		// flipped, and setButtonPausedState then settles the button image to match the new flag.
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mStatePaused) {
					mRemoteService.requestContinueDownload();
					mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pause));
				} else {
					mRemoteService.requestPauseDownload();
					mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_play));
				}
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lets the service continue over cellular data and hides the inline cellular
				// message.
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				setVisibilityOnUiThread(mCellMessage, View.GONE);
			}
		});
	}
    
	private boolean mOnResume = false;
    /**
     * Leaves straight away if validation already finished while the activity was paused.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	mOnResume = true;
		if (m_isdataVerified) {
		    Intent nextScreen = new Intent(getApplicationContext(), CustomNativeActivity.class);
		    getContentResolver().unregisterContentObserver(observer); // unregister observer for rotation lock
		    observer = null;
		    startActivity(nextScreen);
		    finish();
		}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	mOnResume = false;
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_thisActivity = this;
        m_isdataVerified = false;
        tf = Typeface.createFromAsset(getAssets(),"fonts/ProximaNovaAltExCn-Bold.ttf");
        // Immersive mode with hidden navigation, only on API levels that have those flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The observer watches the system auto-rotate setting; it is registered before the UI is
        // built and unregistered on each path that launches the game.
        observer=new SettingObserver(new Handler(),this); 
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,observer);
        observer.setRotation();
		initializeDownloadUI();
		// The dashboard stays hidden until the license check answers; postLicenseCheck makes it
		// visible again.
		setVisibilityOnUiThread(mDashboard, View.GONE);
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this,new ServerManagedPolicy(this,new AESObfuscator(ExpansionDownloaderService.SALT,getPackageName(), deviceId)),"MIIBIjANBgkqhkiG9w0NNOOSWBNOTX4GNNHTIkCHJEBW5pklL3zfD2FN+cqNSjn0VscmFrJgZElfS6hZVOvSOuzr/FdGWTc/AiWhC8YHUQOgzwVOjXgdHU8Hg6aSnpu+mEdgttephHiQvfqhdW7tXu8pEPgZjFk0ZqcXJcm3WAUHGbRzKyhRHdBzRC90ad/kxAOBE5P4hKezn32IhkyWayuX9gWthjJ2iqYzWufIhMGnoRoJeY+SRP/kBeYDcA78KGz/8PmsSL7LI8kDuZXbu9SXZeH1bS61uqt9siBs6g8SBArES5B0tnmuK+rjnUJs7/5ggWiXLGYo/GrdYelQ4/Q7XEPBP98J59wdzIEIljFbYq31pqguMXiVlbBQjYmVyiZKNEQU");
		doLicenseCheck();
		
	}

	/**
	 * Also records the view and visibility in fields; the change itself is posted through
	 * m_thisActivity so callers on AsyncTask, timer or service threads never touch views directly.
	 */
	private void setVisibilityOnUiThread(View view, int visible) {
		m_objVisible = visible;
		m_objView = view;
		final View targetView = view;
		final int targetVisibility = visible;
		m_thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				targetView.setVisibility(targetVisibility);
			}
		});
	}

	/**
	 * This overload takes a string resource id; the String overload below sets literal text such
	 * as the percentage.
	 */
	private void setTextOnUiThread(TextView textView, int text) {
		m_textint = text;
		m_objTextView = textView;
		final TextView targetView = textView;
		final int targetText = text;
		m_thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				targetView.setText(targetText);
			}
		});
	}

	private void setTextOnUiThread(TextView textView, String text) {
		m_textstring = text;
		m_objTextView = textView;
		final TextView targetView = textView;
		final String targetText = text;
		m_thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				targetView.setText(targetText);
			}
		});
	}

	/**
	 * Runs on the UI thread after a positive license answer. Missing expansion files start the
	 * downloader service with a pending intent that reopens this activity from the download
	 * notification; present files go straight to validation.
	 */
	private void postLicenseCheck() {
 		setVisibilityOnUiThread(mDashboard, View.VISIBLE);
		if (!expansionFilesDelivered()) {
			try {
				Intent launchIntent = ExpansionDownloaderActivity.this
						.getIntent();
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						ExpansionDownloaderActivity.this,
						ExpansionDownloaderActivity.this.getClass());
				// The action and categories are copied from the original launch intent so the
				// notification reopens this activity the same way it was first started.
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(
						ExpansionDownloaderActivity.this, 0,
						intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				DownloaderClientMarshaller.startDownloadServiceIfRequired(
						ExpansionDownloaderActivity.this, pendingIntent,
						ExpansionDownloaderService.class);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			validateXAPKZipFiles();
		}
	}

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	/**
	 * Asynchronous: the answer arrives later on MyLicenseCheckerCallback, which posts its work
	 * through runOnUiThread.
	 */
	private void doLicenseCheck() {
		setProgressBarIndeterminateVisibility(true);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			m_thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_thisActivity.postLicenseCheck();
					if (isFinishing()) {
						// Don't update UI if Activity is finishing.
						 return;
					}
				}
			 });
		}

		@Override
		public void dontAllow(int policyReason) {
			// Builds a non-cancelable dialog whose retry button depends on the likely cause: no
			// connected network opens Wi-Fi settings, no Google account opens add-account,
			// otherwise the store page of this package opens. Both buttons finish the activity.
			m_thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_thisActivity);
					alertDialog.setTitle("Attention !!");
					Intent retryIntent = null;
					String buttonText = "";
					//check network connection first
					if (getNetworkConnectionType() == -1){
						 alertDialog.setMessage(R.string.text_network_error);
						 retryIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						 buttonText = getString(R.string.text_button_wifi_settings);
					} else if (getGoogleAccountPresent() == false){
						alertDialog.setMessage(R.string.text_google_validation_failed_retry);
						retryIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
						retryIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
						buttonText = getString(R.string.text_button_add_account);
					} else {
						alertDialog.setMessage(R.string.text_License_Validation_error);
						retryIntent = new Intent(Intent.ACTION_VIEW);
						retryIntent.setData(Uri.parse("market" +"://details?id=" + getPackageName()));
						buttonText = getString(R.string.text_button_google_store);
					}
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton(R.string.text_button_exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									m_thisActivity.finish();
								
								}
							});
					final Intent intent = retryIntent;
					alertDialog.setNegativeButton(buttonText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								    if (intent != null)
								    	startActivity(intent);
									m_thisActivity.finish();
								}
							});
					alertDialog.show();
					if (isFinishing()) {
						// Don't update UI if Activity is finishing.
						return;
					}
				}
			});
		}

		/**
		 * Shows nothing for an application error; the activity stays on its current screen.
		 */
		@Override
		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Connects the client stub created in initializeDownloadUI so service callbacks reach this
		// activity while it is started; onStop disconnects it.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Builds the proxy for requests to the service and hands it this client's messenger so
		// state and progress updates come back here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		setVisibilityOnUiThread(mPauseButton, View.VISIBLE);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		// Each state decides dashboard visibility, the cellular prompt, the paused look and
		// whether the bar is indeterminate.
		switch (newState) {
		 
		case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's safe to start
			// making remote service calls.
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_CONNECTING:
			// While fetching or connecting with no Google account and no progress yet, the status
			// text is replaced by a validation-failed message and the pause button is hidden.
			if (getGoogleAccountPresent() == false && mPB.getProgress() == 0){
				setTextOnUiThread(mStatusText, R.string.text_google_validation_failed);
				setVisibilityOnUiThread(mPauseButton, View.GONE);
			} 
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			// Completion hands over to validation and returns, so the flags below are not applied.
			validateXAPKZipFiles();
			return;
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			setVisibilityOnUiThread(mPauseButton, View.GONE);
			indeterminate = true;
			paused = true;
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			paused = true;
			showDashboard = true;
			indeterminate = false;
			setVisibilityOnUiThread(mPauseButton, View.GONE);
			break;
		default:
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Comparing with the current visibility avoids posting a change that would do nothing.
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			setVisibilityOnUiThread(mDashboard, newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		// The cellular dialog is shown only when the wanted visibility changes to visible, so repeated
		// pause states do not stack dialogs, and hidden when it changes back to gone.
		if (mCellmsgPop != cellMessageVisibility){
 			mCellmsgPop = cellMessageVisibility;
			showDownloadConfirm(cellMessageVisibility);
		}
		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
		
	}

	/**
	 * Case-insensitive match on the "com.google" account type; one such account is enough. Uses
	 * m_thisActivity, so valid only after onCreate.
	 */
	public static boolean getGoogleAccountPresent() {
		{
			AccountManager manager = (AccountManager) m_thisActivity.getSystemService(Context.ACCOUNT_SERVICE);
			Account[] list = manager.getAccounts();
			boolean gmail = false;

			for(Account account: list) {
			 	if(account.type.equalsIgnoreCase("com.google")) {
					gmail = true; 	
					break;
				}
			}
			if(gmail){
				//Account exists
				return true;
			}
			else{
				//Account not found
				return false;
			}
		}
	}

	/**
	 * Any visibility other than VISIBLE dismisses an open dialog instead of showing one. The
	 * dialog offers cellular download, Wi-Fi settings or exit, and is kept in mCellDialog for that
	 * dismissal.
	 */
	public void showDownloadConfirm(int visibility) {
		
		if (visibility != View.VISIBLE) {
			// the state has left the cellular wait: an unanswered prompt is hidden
			if (mCellDialog != null)
				mCellDialog.dismiss();
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Download.");
		alertDialog.setMessage(R.string.text_paused_cellular);
		alertDialog.setPositiveButton(R.string.text_button_resume_cellular,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
						mRemoteService.requestContinueDownload();
						mCellmsgPop = View.GONE;
					
					}
				});
		alertDialog.setNeutralButton(R.string.text_button_wifi_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						mCellmsgPop = View.GONE;
						 
					}
				});
		alertDialog.setNegativeButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCellmsgPop = View.GONE;
						finish();
					}
				});
		// the back key closes the activity as well
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
			        if (keyCode == KeyEvent.KEYCODE_BACK) {
						mCellmsgPop = View.GONE;
			           finish();
			        }
			        // Returning false leaves the key event to the dialog's default handling.
			        return false;
			    }
			});
		mCellDialog = alertDialog.show();
	}
	
	
	/**
	 * Returns -1 when no active network is connected, else ConnectivityManager.TYPE_WIFI for any
	 * connected network; the caller here only compares with -1.
	 */
	public int getNetworkConnectionType() {
		int netWorkType = -1;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			netWorkType = ConnectivityManager.TYPE_WIFI;
		}
		return netWorkType;
	}
	
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Both values are shifted right by 8 (divided by 256) so byte counts fit the int progress
		// bar: 94,387,300 bytes give a max of 368,700. The percentage is integer: 47,193,650 of
		// 94,387,300 gives 50%.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		setTextOnUiThread(mProgressPercent,Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCancelValidation = true;
		// Shuts down the license checker created in onCreate along with the activity.
		mChecker.onDestroy();
	}
	
	/**
	 * Weight of the newest speed sample in the moving averages of doInBackground; kept small so
	 * the estimate changes slowly.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f; 
}
