package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account. m_SignedIn is the account signed in on this device, null
 * until a sign-in screen returns one.
 */
public final class GoogleSignInAccount
{
	public static GoogleSignInAccount m_SignedIn = null;

	private final String m_szId;
	private final String m_szEmail;
	private final String m_szDisplayName;

	public GoogleSignInAccount(String szId, String szEmail, String szDisplayName)
	{
		m_szId = szId;
		m_szEmail = szEmail;
		m_szDisplayName = szDisplayName;
	}

	public String getId()
	{
		return m_szId;
	}

	public String getEmail()
	{
		return m_szEmail;
	}

	public String getDisplayName()
	{
		return m_szDisplayName;
	}
}
