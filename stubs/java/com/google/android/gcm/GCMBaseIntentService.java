/*
 * Routes receive and registration intents to the subclass's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBaseIntentService: hands the registration,
 * unregistration, error and message intents to the methods a subclass overrides.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String szSenderId)
	{
		super("GCMIntentService-" + szSenderId);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
		else if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			if (intent.getStringExtra("error") != null)
			{
				// Every error reaches onError here; the library instead asks onRecoverableError
				// and retries when the service is unavailable.
				onError(context, intent.getStringExtra("error"));
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				onUnregistered(context, intent.getStringExtra("unregistered"));
			}
			else
			{
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		}
	}
}
