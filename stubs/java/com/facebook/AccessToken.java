package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken: the user id that a login returned.
 */
public final class AccessToken
{
	private final String m_szUserId;

	public AccessToken(String szUserId)
	{
		m_szUserId = szUserId;
	}

	public String getUserId()
	{
		return m_szUserId;
	}
}
