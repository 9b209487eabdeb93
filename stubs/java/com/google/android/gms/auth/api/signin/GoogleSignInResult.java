/*
 * Reports success from the status and holds the account beside it.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's result: an account on success, else none.
 */
public final class GoogleSignInResult
{
	private final GoogleSignInAccount m_Account;
	private final Status m_Status;

	public GoogleSignInResult(GoogleSignInAccount account, Status status)
	{
		m_Account = account;
		m_Status = status;
	}

	public boolean isSuccess()
	{
		return m_Status.isSuccess();
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return m_Account;
	}

	public Status getStatus()
	{
		return m_Status;
	}
}
