/*
 * Keeps the APIs and listeners the builder adds, and connect tells those listeners the outcome at
 * once, inside the call.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient. Connecting a sign-in client always works;
 * a client built with Games.API connects only while an account is signed in, else it fails.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<Api> m_Apis = new ArrayList<Api>();
	private final List<ConnectionCallbacks> m_ConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> m_FailedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean m_flagConnected = false;

	public boolean isConnected()
	{
		return m_flagConnected;
	}

	public void connect()
	{
		if (m_flagConnected)
		{
			return;
		}
		if (m_Apis.contains(Games.API) && GoogleSignInAccount.m_SignedIn == null)
		{
			for (OnConnectionFailedListener listener : m_FailedListeners)
			{
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			}
			return;
		}
		m_flagConnected = true;
		for (ConnectionCallbacks callbacks : m_ConnectionCallbacks)
		{
			callbacks.onConnected(null);
		}
	}

	public static final class Builder
	{
		private final GoogleApiClient m_Client = new GoogleApiClient();

		public Builder(Context context)
		{
		}

		/**
		 * Ignores both arguments, unlike the library, which connects and disconnects with the
		 * activity and reports failures to this listener.
		 */
		public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_Client.m_ConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			m_Client.m_FailedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api)
		{
			m_Client.m_Apis.add(api);
			return this;
		}

		/**
		 * The options are dropped.
		 */
		public Builder addApi(Api api, Object options)
		{
			return addApi(api);
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return m_Client;
		}
	}
}
