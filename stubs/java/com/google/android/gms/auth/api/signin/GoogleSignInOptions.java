package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's options; the stand-in asks for nothing, so it keeps none.
 */
public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		public Builder requestScopes(com.google.android.gms.common.api.Scope scope)
		{
			return this;
		}

		public Builder requestEmail()
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
