package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OptionalPendingResult: a result that is either known at once
 * (done) or handed to the callback when it is set.
 */
public class OptionalPendingResult<R>
{
	private final R m_Result;
	private final boolean m_flagDone;

	public OptionalPendingResult(R result, boolean flagDone)
	{
		m_Result = result;
		m_flagDone = flagDone;
	}

	public boolean isDone()
	{
		return m_flagDone;
	}

	public R get()
	{
		return m_Result;
	}

	public void setResultCallback(ResultCallback<R> callback)
	{
		callback.onResult(m_Result);
	}
}
