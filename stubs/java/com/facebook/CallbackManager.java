package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback
 * that was registered for its request code.
 */
public class CallbackManager
{
	public interface ResultCallback
	{
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, ResultCallback> m_Callbacks = new HashMap<Integer, ResultCallback>();

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	public void registerCallback(int nRequestCode, ResultCallback callback)
	{
		m_Callbacks.put(nRequestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ResultCallback callback = m_Callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
