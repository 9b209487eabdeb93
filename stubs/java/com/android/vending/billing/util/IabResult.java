package com.android.vending.billing.util;

/**
 * Stand-in for the in-app billing helper's IabResult: a response code, 0 for success.
 */
public class IabResult
{
	private final int m_nResponse;
	private final String m_szMessage;

	/**
	 * Keeps the message as given, where the sample helper's IabResult appends a response
	 * description.
	 */
	public IabResult(int nResponse, String szMessage)
	{
		m_nResponse = nResponse;
		m_szMessage = szMessage;
	}

	public boolean isSuccess()
	{
		return m_nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return m_szMessage;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_szMessage + " (response: " + m_nResponse + ")";
	}
}
