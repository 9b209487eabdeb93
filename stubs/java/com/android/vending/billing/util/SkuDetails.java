package com.android.vending.billing.util;

/**
 * Stand-in for the in-app billing helper's SkuDetails.
 */
public class SkuDetails
{
	private final String m_szTitle;
	private final String m_szDescription;
	private final String m_szPrice;

	/**
	 * Takes the three values directly, where the sample helper's SkuDetails parses them from the
	 * store's JSON.
	 */
	public SkuDetails(String szTitle, String szDescription, String szPrice)
	{
		m_szTitle = szTitle;
		m_szDescription = szDescription;
		m_szPrice = szPrice;
	}

	public String getTitle()
	{
		return m_szTitle;
	}

	public String getDescription()
	{
		return m_szDescription;
	}

	public String getPrice()
	{
		return m_szPrice;
	}
}
