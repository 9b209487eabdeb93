package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager. The login screen is an intent (ACTION_LOGIN)
 * started for REQUEST_CODE, which a run answers as the real screen does: RESULT_OK with the
 * extra "user_id", RESULT_OK with the extra "error", or a cancel.
 */
public final class LoginManager
{
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final int REQUEST_CODE = 0xface;

	private static final LoginManager s_Instance = new LoginManager();

	public static LoginManager getInstance()
	{
		return s_Instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		// The SDK opens its own login activity; here a bare action intent is started, which
		// nothing handles unless a test answers it.
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public boolean onActivityResult(int resultCode, Intent data)
			{
				if (resultCode != Activity.RESULT_OK)
				{
					callback.onCancel();
				}
				else if (data == null || data.getStringExtra("user_id") == null)
				{
					callback.onError(new FacebookException(data == null ? "no result" : data.getStringExtra("error")));
				}
				else
				{
					callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("user_id"))));
				}
				return true;
			}
		});
	}
}
