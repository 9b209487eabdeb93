/*
 * Holds only the token, without the SDK's permission sets.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginResult.
 */
public final class LoginResult
{
	private final AccessToken m_AccessToken;

	public LoginResult(AccessToken accessToken)
	{
		m_AccessToken = accessToken;
	}

	public AccessToken getAccessToken()
	{
		return m_AccessToken;
	}

	@Override
	public String toString()
	{
		return "LoginResult{userId=" + m_AccessToken.getUserId() + "}";
	}
}
