package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In (Auth.GoogleSignInApi). It signs nobody in by itself: silent
 * sign-in succeeds only for the account that signed in before, and the sign-in screen is an
 * intent (ACTION_SIGN_IN) that a run answers as the real screen does, with the extras "id",
 * "email" and "displayName" of the chosen account, or with a cancel.
 */
public final class Auth
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_CANCELLED = 12501;

	public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API");
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi
	{
		public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
		{
			GoogleSignInAccount account = GoogleSignInAccount.m_SignedIn;
			if (account != null)
			{
				return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(account, new Status(0)), true);
			}
			return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)), false);
		}

		public Intent getSignInIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SIGN_IN);
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data)
		{
			if (data == null || data.getStringExtra("id") == null)
			{
				return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
			}
			GoogleSignInAccount.m_SignedIn = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("displayName"));
			return new GoogleSignInResult(GoogleSignInAccount.m_SignedIn, new Status(0));
		}

		public OptionalPendingResult<Status> signOut(GoogleApiClient client)
		{
			GoogleSignInAccount.m_SignedIn = null;
			return new OptionalPendingResult<Status>(new Status(0), true);
		}

		/**
		 * Same as signOut here; the real call also revokes the granted access.
		 */
		public OptionalPendingResult<Status> revokeAccess(GoogleApiClient client)
		{
			return signOut(client);
		}
	}
}
