package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play Games: the player is the signed-in Google account.
 */
public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final class Players
	{
		public static String getCurrentPlayerId(GoogleApiClient client)
		{
			if (!client.isConnected() || GoogleSignInAccount.m_SignedIn == null)
			{
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			// Returns the account id; the library returns a separate Games player id.
			return GoogleSignInAccount.m_SignedIn.getId();
		}
	}
}
