package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope: an OAuth scope string.
 */
public final class Scope
{
	public final String m_szScope;

	public Scope(String szScope)
	{
		m_szScope = szScope;
	}
}
