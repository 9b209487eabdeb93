package com.privitix.darksavior.global;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

/**
 * Login screen that signs the player in with Google. Every outcome ends in GoToMainActivity, and
 * any failure falls back to guest mode: login type 1, with ApplicationInformation.m_szUUID as the
 * account ID.
 */
public class LoginActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks,
		View.OnClickListener {
	/*===========================================================================
	 * Variable define list
	 *===========================================================================*/
	//  Logging in with the Google API
	//	Sign In Google request code
    private static final int RC_SIGN_IN = 9001;
	//	Google API Client
    private GoogleApiClient mGoogleApiClient;
	//	Status TextView
    private TextView mStatusTextView;

    //	ProgressDialog
	private ProgressDialog mProgressDialog;
    
    //	Flag Call Activity
    private boolean m_flagCallActivity = false;

	/*===========================================================================
	 * Function List
	 *===========================================================================*/
	/**
	 * Called when the activity is starting.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loginlayout);
		UE3JavaApp.SetActivityStep(16);

		// Configure sign-in to request the user's ID, email
		// address, and basic profile. ID and basic profile are
		// included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
				.requestEmail()
				.build();
		// enableAutoManage ties the client to this activity's lifecycle and sends connection
		// failures to onConnectionFailed, which switches to guest mode and closes the screen.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	public void onStart() {
		//	Super
		super.onStart();

		//	Connect to Google API Client
		mGoogleApiClient.connect();

		//	Not in the login test, nor back from the sign-in screen, whose result ends this one
		if(UE3Login.m_nLoginType != 9 && m_flagCallActivity == false)
		{
			// Silent sign-in uses cached credentials without showing any UI. In login type 9 this
			// step is skipped here and runs in onConnected instead.
			OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
			if (opr.isDone()) {
				// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
				// and the GoogleSignInResult will be available instantly.
				UE3JavaApp.Print("Got cached sign-in");
				GoogleSignInResult result = opr.get();
				OnSignInResult(result);
			} else {
				// Otherwise wait for the silent sign-in, and fall back to the
				// interactive sign-in if it fails.
				UE3JavaApp.Print("Need to sign-in");
				// If the silent attempt fails, signIn sets m_flagCallActivity, so the onStart that
				// runs on return from the Google screen does not start another silent attempt.
				opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
					@Override
					public void onResult(GoogleSignInResult pSignResult) {
						if( pSignResult.isSuccess() )
						{
							OnSignInResult(pSignResult);
						}
						else
						{
							//	Start Sign In Google
							signIn();
						}
					}
				});
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String szResult = "resultCode:" + resultCode;
		UE3JavaApp.Print(szResult);

		// Only RC_SIGN_IN closes this screen; any other request code leaves it open.
		if (requestCode == RC_SIGN_IN) {
			// This mirrors OnSignInResult, but without the login-test sign-out, so a type 9
			// account chosen interactively goes straight to SetUpGoogleLogin.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			boolean flagResult = result.isSuccess();
			if( flagResult )
			{
				GoogleSignInAccount pGoogleAccount = result.getSignInAccount();
				if( pGoogleAccount != null )
				{
					String szGoogleID = pGoogleAccount.getId();
					String szGoogleEmail = pGoogleAccount.getEmail();
					String szGoogleDisplayName = pGoogleAccount.getDisplayName();
					UE3JavaApp.Print( szGoogleID );
					UE3JavaApp.Print( szGoogleEmail );
					UE3JavaApp.Print( szGoogleDisplayName );

					UE3Login.SetUpGoogleLogin( szGoogleID );
				}
				else
				{
					//	There is no information, so change to guest mode
					UE3JavaApp.Print( "pGoogleAccount == null" );
					UE3Login.m_nLoginType = 1;
					UE3Login.m_szAccountID = ApplicationInformation.m_szUUID;
				}

			}
			else
			{
				Status status = result.getStatus();
				UE3JavaApp.Print( status.toString() );

				//	Change to guest mode
				UE3Login.m_nLoginType = 1;
				UE3Login.m_szAccountID = ApplicationInformation.m_szUUID;
			}

            //	Go to main activity
            GoToMainActivity();
        }
    }

	/**
	 * Handles silent sign-in results. A missing account or a failed result both fall back to guest
	 * mode before returning to the main activity.
	 */
	public void OnSignInResult(GoogleSignInResult result)
	{
		boolean flagResult = result.isSuccess();
		if( flagResult )
		{
			// Signed in successfully
			GoogleSignInAccount pGoogleAccount = result.getSignInAccount();
			if( pGoogleAccount != null )
			{
				String szGoogleID = pGoogleAccount.getId();
				String szGoogleEmail = pGoogleAccount.getEmail();
				String szGoogleDisplayName = pGoogleAccount.getDisplayName();
				UE3JavaApp.Print( szGoogleID );
				UE3JavaApp.Print( szGoogleEmail );
				UE3JavaApp.Print( szGoogleDisplayName );

				//	In the login test
				if( UE3Login.m_nLoginType == 9 )
				{
					// The return skips GoToMainActivity. The sign-out callback then opens the
					// interactive sign-in, so a login test always makes the user pick an account.
					signOut();
					return;
				}

				UE3Login.SetUpGoogleLogin( szGoogleID );
			}
			else
			{
				//	There is no information, so change to guest mode
				UE3JavaApp.Print( "pGoogleAccount == null" );
				UE3Login.m_nLoginType = 1;
				UE3Login.m_szAccountID = ApplicationInformation.m_szUUID;
			}

		}
		else
		{
			Status status = result.getStatus();
			UE3JavaApp.Print( status.toString() );

			//	Change to guest mode
			UE3Login.m_nLoginType = 1;
			UE3Login.m_szAccountID = ApplicationInformation.m_szUUID;
		}

		//	Go to main activity
		GoToMainActivity();
	}

	/**
	 * Sign Google ID
	 */
	public void signIn() {

		//	Flag Call Activity ON
		m_flagCallActivity = true;

		//	Start Sign In Google
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		// The result comes back through onActivityResult with RC_SIGN_IN.
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	public void signOut()
	{
		UE3JavaApp.Print("signOut");
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						UE3JavaApp.Print("Auth.GoogleSignInApi.signOut");
						UE3JavaApp.Print(status.toString());

						signIn();
					}
				});
	}

	private void revokeAccess() {
		Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {

					}
				});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		//	Super
		super.onResume();
		UE3JavaApp.Print("onResume");

		mGoogleApiClient.connect();
	}

    /**
     * Called when the Google API Client is ready to use.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
		UE3JavaApp.Print("onConnected");

		//	In the login test
		if( UE3Login.m_nLoginType == 9 )
		{
			// In login type 9 the silent attempt waits until the client is connected, rather than
			// running from onStart.
			OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
			opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(GoogleSignInResult pSignResult) {
					if (pSignResult.isSuccess()) {
						OnSignInResult(pSignResult);
					} else {
						//	Start Sign In Google
						signIn();
					}
				}
			});
			return;
		}
    }

    
    @Override
    public void onConnectionSuspended(int i) {
		// Any suspension triggers an immediate reconnect, with no retry limit.
		UE3JavaApp.Print("onConnectionSuspended");

		//	So, tries to connect always.
		mGoogleApiClient.connect();
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
		//	Error handling
		String szResult = "onConnectionFailed:" + connectionResult;
		UE3JavaApp.Print(szResult);

		//	Change to guest mode
		UE3Login.m_nLoginType = 1;
		UE3Login.m_szAccountID = ApplicationInformation.m_szUUID;

		//	Go to main activity
        GoToMainActivity();
    }

    @Override
    public void onClick(View v) {
    }
    
    /**
     * RESULT_OK is returned even after a guest fallback. Whether the sign-in succeeded is carried
     * only in the UE3Login fields set before this call.
     */
    public void GoToMainActivity()
    {
		UE3JavaApp.SetActivityStep( 17 );

		Intent i = new Intent( this , UE3JavaApp.class );
        setResult(RESULT_OK, i);
		finish();
    }

}
