package com.privitix.darksavior.global;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Facts about this device and install that the login screens need.
 */
class ApplicationInformation
{
	/** The guest account: made from the device's id, so it stays the same from start to start. */
	public static String m_szUUID = "";

	public static void OnInit(Context context)
	{
		String szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A name-based UUID: the same package and ANDROID_ID always give the same id.
		m_szUUID = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + szAndroidID).getBytes()).toString();
	}
}
