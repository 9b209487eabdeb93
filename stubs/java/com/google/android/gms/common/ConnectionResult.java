package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult. The stand-in has no resolution screens, so
 * a failure never has a resolution.
 */
public final class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;

	public final int m_nErrorCode;

	public ConnectionResult(int nErrorCode)
	{
		m_nErrorCode = nErrorCode;
	}

	public boolean hasResolution()
	{
		return false;
	}

	public void startResolutionForResult(Activity activity, int nRequestCode) throws IntentSender.SendIntentException
	{
		throw new IntentSender.SendIntentException("no resolution");
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{statusCode=" + m_nErrorCode + "}";
	}
}
