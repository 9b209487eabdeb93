package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar. There is no push server here, so the
 * registration is answered on the device: a new id is broadcast to the app's receiver as the
 * server's REGISTRATION intent would be.
 */
public final class GCMRegistrar
{
	public static void register(Context context, String... senderIds)
	{
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		// Only the first sender id is used, unlike the real registrar.
		intent.putExtra("registration_id", senderIds[0] + ":" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}
}
