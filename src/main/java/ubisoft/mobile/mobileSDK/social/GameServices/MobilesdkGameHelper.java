/*
 * Wraps one GoogleApiClient and turns its connect callbacks into the listener's success or failure
 * calls. How a failed connect is handled depends on m_UserInitiated: while it is set, the failure
 * goes to a result-returning resolution; otherwise the failure is stored and reported. The host
 * must forward onActivityResult so that an accepted resolution reconnects.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * The sign-in state machine GameServicesUtils drives: builds the client for the requested services,
 * connects, resolves a failed connect for result (Utils.REQUEST_RESOLVE) when the user asked to sign
 * in, retries once the resolution returns RESULT_OK, and signs out.
 */
public class MobilesdkGameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Bit in the constructor's client mask. When it is set, setup adds the Games API and scope,
	 * and the GameServicesUtils.CLIENT_PLUS bit adds Plus the same way, so a mask of 1 builds a
	 * Games-only client.
	 */
	public static final int CLIENT_GAMES = 1;

	public interface MobilesdkGameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/**
	 * Host for resolution screens; onStart replaces it, so a resolution starts from the activity
	 * most recently passed to onStart.
	 */
	private Activity m_Activity;
	private final int m_RequestedClients;
	private GoogleApiClient m_Client;
	private MobilesdkGameHelperListener m_Listener;
	private boolean m_DebugLog = false;
	/**
	 * Set by beginUserInitiatedSignIn; while it is set, onConnectionFailed opens a resolution
	 * instead of reporting failure. It is cleared on success, on sign-out, on a declined
	 * resolution and on a failure with no resolution.
	 */
	private boolean m_UserInitiated = false;
	/**
	 * Last failed connect, kept so a later user sign-in can resolve it without connecting again;
	 * resolveConnectionResult needs it to be non-null.
	 */
	private ConnectionResult m_FailedResult;

	public MobilesdkGameHelper(Activity p_activity, int p_clientMask) {
		m_Activity = p_activity;
		m_RequestedClients = p_clientMask;
	}

	public void enableDebugLog(boolean p_enabled) {
		m_DebugLog = p_enabled;
	}

	private void debugLog(String p_message) {
		if (m_DebugLog) {
			Utils.Log(Utils.MSDK_LOG_DBG, "MobilesdkGameHelper: " + p_message);
		}
	}

	/**
	 * Must run before onStart or beginUserInitiatedSignIn, because both call m_Client.connect
	 * without a null check.
	 */
	public void setup(MobilesdkGameHelperListener p_listener) {
		m_Listener = p_listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		if ((m_RequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		}
		if ((m_RequestedClients & GameServicesUtils.CLIENT_PLUS) != 0) {
			builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN);
		}
		m_Client = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return m_Client;
	}

	public boolean isSignedIn() {
		return m_Client != null && m_Client.isConnected();
	}

	/** Starts the silent sign-in: a connect that needs the user fails without asking. */
	public void onStart(Activity p_activity) {
		m_Activity = p_activity;
		debugLog("onStart: connecting");
		m_Client.connect();
	}

	public void onStop() {
		debugLog("onStop: disconnecting");
		if (m_Client != null) {
			m_Client.disconnect();
		}
	}

	/**
	 * If the client is already connected, success is reported at once. A stored failure is
	 * resolved directly; otherwise the connect's failure reaches onConnectionFailed with the flag
	 * set and is resolved there.
	 */
	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			m_Listener.onSignInSucceeded();
			return;
		}
		m_UserInitiated = true;
		if (m_FailedResult != null) {
			resolveConnectionResult();
		} else {
			m_Client.connect();
		}
	}

	public void signOut() {
		if (isSignedIn()) {
			Games.signOut(m_Client);
			m_Client.disconnect();
		}
		m_UserInitiated = false;
		m_FailedResult = null;
	}

	/**
	 * Only the REQUEST_RESOLVE result is handled. The stored failure is dropped in both branches,
	 * so a later sign-in connects afresh instead of reopening a resolution that was already
	 * answered.
	 */
	public void onActivityResult(int p_request, int p_response, Intent p_data) {
		if (p_request != Utils.REQUEST_RESOLVE) {
			return;
		}
		debugLog("onActivityResult: " + p_response);
		m_FailedResult = null;
		if (p_response == Activity.RESULT_OK) {
			m_Client.connect();
		} else {
			m_UserInitiated = false;
			m_Listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle p_connectionHint) {
		debugLog("onConnected");
		m_UserInitiated = false;
		m_FailedResult = null;
		m_Listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int p_cause) {
		debugLog("onConnectionSuspended: " + p_cause);
		m_Client.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult p_result) {
		debugLog("onConnectionFailed: " + p_result.getErrorCode());
		m_FailedResult = p_result;
		if (m_UserInitiated) {
			resolveConnectionResult();
		} else {
			m_Listener.onSignInFailed();
		}
	}

	private void resolveConnectionResult() {
		if (m_FailedResult.hasResolution()) {
			try {
				m_FailedResult.startResolutionForResult(m_Activity, Utils.REQUEST_RESOLVE);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the failure is dropped and the client
				// reconnects. The flag stays set, so the next failure is resolved again.
				m_FailedResult = null;
				m_Client.connect();
			}
		} else {
			m_UserInitiated = false;
			m_Listener.onSignInFailed();
		}
	}
}
