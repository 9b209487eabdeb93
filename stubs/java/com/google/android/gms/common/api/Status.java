package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status: a status code, 0 for success.
 */
public final class Status
{
	public final int m_nStatusCode;

	public Status(int nStatusCode)
	{
		m_nStatusCode = nStatusCode;
	}

	public boolean isSuccess()
	{
		return m_nStatusCode == 0;
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + m_nStatusCode + "}";
	}
}
