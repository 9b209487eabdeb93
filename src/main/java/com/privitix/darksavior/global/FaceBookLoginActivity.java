/*
 * Runs a login screen offering Google, Facebook and guest sign-in, and hands the chosen account
 * back to its caller through UE3Login and saved preferences. Two Google clients cooperate:
 * m_pGoogleSignIn, built in onCreate, does account sign-in, whose outcome sets m_flagGoogleSignIn
 * and reveals the hidden buttons; m_pGoogleApiClient, built on the first Google tap, connects to
 * Games and yields the player ID. Both report to the same onConnected and onConnectionFailed
 * callbacks. onActivityResult routes sign-in, connection-resolution and Facebook results by
 * request code and login type. Each successful path calls a UE3Login setup method, then
 * OnSaveLocalDataForAccountID, then GoToMainActivity, which returns RESULT_OK and finishes.
 */
package com.privitix.darksavior.global;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.Arrays;

public class FaceBookLoginActivity extends AppCompatActivity 
    implements GoogleApiClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks {
    
    /**
     * Request code for the interactive Google sign-in intent started by signIn and matched in
     * onActivityResult; it must differ from the 100 used for connection resolution.
     */
    private static final int RC_SIGN_IN = 9001;
    
    private Button m_pLoginGoogleButton;
    private Button m_pLoginFaceBookButton;
    private Button m_pLoginGuestButton;
    
    /**
     * Created on the first Facebook tap and reused after that; onActivityResult forwards results
     * to it only while m_nLoginType is 2.
     */
    CallbackManager             m_pCallbackManager = null;
    /**
     * Games client, built on the first Google tap and kept for later taps; it is null until then,
     * which onConnected and onConnectionFailed use to tell the two clients apart.
     */
    private GoogleApiClient     m_pGoogleApiClient;
    private GoogleApiClient     m_pGoogleSignIn;
    
    /**
     * Records which button started the current attempt: 1 for Google, 2 for Facebook, 3 for guest,
     * and 0 before any tap. Only the value 2 is ever read.
     */
    private int                 m_nLoginType = 0;
    /**
     * True while a Games connect is pending, so repeated Google taps don't call connect again; it
     * is cleared in onConnected and in the no-resolution failure branch.
     */
    private boolean             m_flagGoogleConnect = false;
    /**
     * Holds the outcome of Google account sign-in; while it is false the Google button only shows
     * a notice.
     */
    private boolean             m_flagGoogleSignIn = false;
	/**
	 * Set when a connection resolution could not be started and the Games client was reconnected
	 * instead; a later successful Google login then sets UE3Login.m_flagRestart.
	 */
	private boolean             m_flagReconnectGoogleApi = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.facebookloginlayout);
        // Step 16 marks this screen as active; GoToMainActivity later sets 17, which onBackPressed
        // checks.
        UE3JavaApp.SetActivityStep(16);
        
        // Account sign-in also requests the Drive app-data scope and the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build();
            
        // enableAutoManage ties this client's connection to the activity lifecycle, and its
        // callbacks go to the same listeners as the Games client.
        m_pGoogleSignIn = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        
        m_pLoginGoogleButton = (Button)findViewById(R.id.googleloginBtn);
        m_pLoginFaceBookButton = (Button)findViewById(R.id.facebookloginBtn);
        m_pLoginGuestButton = (Button)findViewById(R.id.guestloginBtn);
        
        m_pLoginGoogleButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               
               // m_flagGoogleSignIn stays false until a sign-in result succeeds, so the Google
               // path needs a signed-in account first.
               if (m_flagGoogleSignIn == false) {
                   OnNoticeBox("Cannot Use Google Login!\n Choice Pls. FaceBook Login Or Guest Login");
                   return;
               }
               
               m_nLoginType = 1;
               // The buttons stay disabled until a callback either finishes the screen or
               // re-enables them after a failure.
               OnAllButtonStatus(false);
               if (m_pGoogleApiClient == null) {
                   m_pGoogleApiClient = new GoogleApiClient.Builder(FaceBookLoginActivity.this)
                    .addConnectionCallbacks(FaceBookLoginActivity.this)
                    .addOnConnectionFailedListener(FaceBookLoginActivity.this)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
               }
               // Prevents a second connect while one is pending; the flag is cleared again in
               // onConnected or onConnectionFailed.
               if (m_flagGoogleConnect == false) {
                   m_flagGoogleConnect = true;
                   m_pGoogleApiClient.connect();
               	   Toast.makeText(FaceBookLoginActivity.this, "Google Logining..", Toast.LENGTH_SHORT).show();			   
               }
           }
        });
        
        m_pLoginGuestButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               Toast.makeText(FaceBookLoginActivity.this, "Guest Login", Toast.LENGTH_LONG).show();
               m_nLoginType = 3;
               // Guest login uses the device UUID as the account ID.
               UE3Login.SetUpLogin(ApplicationInformation.m_szUUID, 1);
               OnSaveLocalDataForAccountID();
               GoToMainActivity();
           }
        });
        
        m_pLoginFaceBookButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               m_nLoginType = 2;
               
               OnAllButtonStatus(false);
               
			   // The callback manager must exist before registerCallback and before
			   // onActivityResult can forward the Facebook result to it.
			   if (m_pCallbackManager == null)
			   {
				   m_pCallbackManager = CallbackManager.Factory.create();
			   }

			   LoginManager.getInstance().logInWithReadPermissions(
						FaceBookLoginActivity.this,
					    Arrays.asList("public_profile", "user_friends"));
			   
			   LoginManager.getInstance().registerCallback(m_pCallbackManager,
                     new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) 
						{
							AccessToken pAccessToken = loginResult.getAccessToken();
						    String szID = pAccessToken.getUserId();
						    
						    UE3JavaApp.Print("FaceBook Login OK!");
						    UE3JavaApp.Print(loginResult.toString());
						    UE3JavaApp.Print("UserID:");
						    UE3JavaApp.Print(szID);
						           
                            // The account ID is the Facebook user ID with "fb" in front, so user
                            // 12345 becomes fb12345.
                            UE3Login.SetUpLogin("fb" + pAccessToken.getUserId(), 3);
							OnSaveLocalDataForAccountID();
				    		GoToMainActivity();
						}
	                  
						// Cancel and error both leave the user on this screen with the buttons
						// enabled again.
						@Override
						public void onCancel() {
						    UE3JavaApp.Print("FaceBook Cancel!");
							
							OnAllButtonStatus(true);
						}
		   
						@Override
						public void onError(FacebookException exception) {
						    UE3JavaApp.Print("FaceBook onError!");
							
							OnAllButtonStatus(true);
						}
		       });
           }
        });
        
        // The buttons stay hidden until a Google sign-in result arrives, through OnSignInResult or
        // through onActivityResult.
        OnAllButtonView(false);
        OnStartGoogleSignIn();	
    }
    
    /**
     * Starts Google account sign-in when the screen opens. When UE3Login.m_nLoginType is 9, it
     * only connects the sign-in client and leaves the rest to onConnected. Otherwise it tries a
     * silent sign-in: it uses a cached result at once or waits for the asynchronous one, and it
     * falls back to the interactive sign-in screen when that fails.
     */
    public void OnStartGoogleSignIn()
    {
        UE3JavaApp.Print("OnStartGoogleSignIn");
        if (UE3Login.m_nLoginType == 9) {
            m_pGoogleSignIn.connect();
        } else {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(m_pGoogleSignIn);
            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.
                UE3JavaApp.Print("Got cached sign-in");
                GoogleSignInResult result = opr.get();
                OnSignInResult(result);
            } else {
                // If the user has not previously signed in on this device or the sign-in has expired,
                // this asynchronous branch will attempt to sign in the user silently.
                UE3JavaApp.Print("Need to sign-in");
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult pSignResult) {
                        if (pSignResult.isSuccess()) {
                            OnSignInResult(pSignResult);
                        } else {
                            // A failed silent sign-in opens the account picker, whose outcome
                            // arrives in onActivityResult under RC_SIGN_IN.
                            signIn();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Records whether Google sign-in succeeded and shows the buttons either way, so Facebook and
     * guest stay available after a Google failure.
     */
    public void OnSignInResult(GoogleSignInResult result)
    {
        boolean flagResult = result.isSuccess();
        if (flagResult) {
            m_flagGoogleSignIn = true;
        } else {
            m_flagGoogleSignIn = false;
        }
        
        OnAllButtonView(true);
    }
    
    /**
     * Opens the interactive sign-in screen; its result comes back to onActivityResult with
     * RC_SIGN_IN.
     */
    public void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(m_pGoogleSignIn);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    
    /**
     * Signs the account out and, once that completes, starts interactive sign-in so the user can
     * choose an account again.
     */
    public void signOut() {
        UE3JavaApp.Print("signOut");
        
        Auth.GoogleSignInApi.signOut(m_pGoogleSignIn).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        
                        UE3JavaApp.Print("Auth.GoogleSignInApi.signOut");
                        
                        UE3JavaApp.Print(status.toString());
                        
                        signIn();
                    }
                });
    }
    
    public void onResume() {
        super.onResume();
    }

    /**
     * Back does not call super, so it never closes the screen directly. Before GoToMainActivity
     * has set step 17, it offers a guest login instead; after that it does nothing.
     */
    @Override
    public void onBackPressed() {
        
        UE3JavaApp.Print("onBackPressed");
        if (UE3JavaApp.GetActivityStep() != 17) {
            OnMessageBox("Do you Want to login Guest?");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       
        super.onActivityResult(requestCode, resultCode, data);
        
        // This is the result of the interactive sign-in started by signIn; the buttons become
        // visible whatever the outcome.
        if (requestCode == RC_SIGN_IN) {
            
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            boolean flagResult = result.isSuccess();
            
            OnAllButtonView(true);
            
            if (flagResult) {
                UE3JavaApp.Print("Google Sign In! OK!");
                m_flagGoogleSignIn = true;
            } else {
                m_flagGoogleSignIn = false;
                UE3JavaApp.Print("Google Sign In! Fail!");
            }
        }
        
        // Returned from startResolutionForResult in onConnectionFailed
        if (requestCode == 100) {
            UE3JavaApp.Print("startResolutionForResult ActivityResult");
            UE3JavaApp.Print("resultCode:" + resultCode);
            UE3JavaApp.Print("m_pGoogleApiClient.isConnected():" + m_pGoogleApiClient.isConnected());
            
            // On RESULT_OK, an unconnected client is connected again and onConnected then finishes
            // the login; an already connected client is read here directly.
            if (resultCode == RESULT_OK) {
               if (m_pGoogleApiClient.isConnected() == false) {
                   m_pGoogleApiClient.connect(); 
               } else {
					try
					{
					   String szGoogleID = Games.Players.getCurrentPlayerId(m_pGoogleApiClient);
					   // An empty player ID counts as a failure the user can retry, so the buttons
					   // are re-enabled but the screen stays open.
					   if(szGoogleID == null || szGoogleID.length() < 1) {
						    OnAllButtonStatus(true);
							
							OnNoticeBox("Google ID Empty!\n Retry Google Login Pls!");
							return;
					   }
					   
					   UE3Login.SetUpGoogleLogin(szGoogleID);
					   OnSaveLocalDataForAccountID();
					   if (m_flagReconnectGoogleApi) {
						   UE3Login.m_flagRestart = true;
					   }
					   
					   GoToMainActivity();
					} 
					catch(Exception e)
					{
						 // Any exception while reading the player ID turns off the Google path,
						 // leaving Facebook and guest.
						 m_flagGoogleSignIn = false;
					     OnAllButtonView(true);
						 OnAllButtonStatus(true);
						 
						 OnNoticeBox("Google Login Fail!\n Choice Pls. FaceBook Login Or Guest Login");
					}
               }
            } else {
                // A cancelled or failed resolution also turns off the Google path.
                m_flagGoogleSignIn = false;
                OnAllButtonView(true);
                OnAllButtonStatus(true);
                OnNoticeBox("Google Login Fail!\n Choice Pls. FaceBook Login Or Guest Login");
            }
        }
       
        // The Facebook SDK delivers its login result through this call, so results are forwarded
        // only during a Facebook attempt.
        if (m_nLoginType == 2) {
            if (m_pCallbackManager != null) {
                m_pCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
   }
    
    /**
     * This is shared by both clients. A null or unconnected m_pGoogleApiClient means the connection
     * came from m_pGoogleSignIn: a forced re-login, or its own reconnect when this screen restarts.
     */
    public void onConnected(Bundle connectionHint) {
        if (m_pGoogleApiClient == null || m_pGoogleApiClient.isConnected() == false) {
            UE3JavaApp.Print("onConnected");
            
            // Any other login type needs nothing here, because OnStartGoogleSignIn already ran the
            // silent sign-in.
            if (UE3Login.m_nLoginType == 9) 
            {
               
                // The type is reset first so that this branch runs once; later connections of the
                // sign-in client skip it.
                UE3Login.m_nLoginType = 0; 
                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(m_pGoogleSignIn);
                    opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                            @Override
                            public void onResult(GoogleSignInResult pSignResult) {
                               
                                // A signed-in account is signed out and then prompted again
                                // through signOut; with no account, the sign-in screen opens
                                // directly.
                                if (pSignResult.isSuccess()) {
                                    signOut();
                                } else {
                                    signIn();
                                }
                            }
                    });
            }
           
        } else {
            UE3JavaApp.Print("m_pGoogleApiClient onConnected");
            // Clearing the flag lets another Google tap connect again if this attempt fails below.
            m_flagGoogleConnect = false;
            
            try{
            String szGoogleID = Games.Players.getCurrentPlayerId(m_pGoogleApiClient);
            
            if(szGoogleID == null || szGoogleID.length() < 1) {
                OnAllButtonStatus(true);
                OnNoticeBox("Google ID Empty!\n Retry Google Login Pls!");
                return;
            }
            
            // OnSaveLocalDataForAccountID reads UE3Login.m_nLoginType and m_szAccountID, so it
            // runs after the setup call.
            UE3Login.SetUpGoogleLogin(szGoogleID);
            OnSaveLocalDataForAccountID();
			if (m_flagReconnectGoogleApi) {
				   UE3Login.m_flagRestart = true;
			}
			
            GoToMainActivity();
            }
            catch(Exception e) 
            {
                m_flagGoogleSignIn = false;
                OnAllButtonView(true);
                OnAllButtonStatus(true);
                OnNoticeBox("Google Login Fail!\n Choice Pls. FaceBook Login Or Guest Login");
            }
        }
    }

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		// This acts only once the Games client exists; failures reported before the first Google
		// tap pass through with no action.
		if (m_pGoogleApiClient != null) {
			
			String szResult = "onConnectionFailed:" + connectionResult;
			
			UE3JavaApp.Print(szResult);
			if (connectionResult.hasResolution()) {
				
				try {
					// Request code 100 brings the resolution outcome back to onActivityResult.
					connectionResult.startResolutionForResult(this, 100);		
				}
				catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent.  Return to the default
					// state and attempt to connect to get an updated ConnectionResult. 
				    
				    UE3JavaApp.Print("Re Connect m_pGoogleApiClient");
					
					m_pGoogleApiClient.connect();
					// Marks that a reconnect happened, so a later successful login sets
					// UE3Login.m_flagRestart.
					m_flagReconnectGoogleApi = true;
				}
			} else {
				// Without a resolution the Google attempt ends, and clearing the flag allows
				// another try.
				m_flagGoogleConnect = false;
				OnAllButtonView(true);
				OnAllButtonStatus(true);
				
				OnNoticeBox("Google Login Fail!\n Choice Pls. FaceBook Login Or Guest Login");
			}
		}
	}	
    
	/**
	 * Enables or disables all three buttons, skipping any that onCreate did not find.
	 */
	public void OnAllButtonStatus(boolean flagEnabled)
	{
        if (m_pLoginGoogleButton != null) m_pLoginGoogleButton.setEnabled(flagEnabled);
        if (m_pLoginFaceBookButton != null) m_pLoginFaceBookButton.setEnabled(flagEnabled);
        if (m_pLoginGuestButton != null) m_pLoginGuestButton.setEnabled(flagEnabled);
	}
    
    /**
     * Shows or removes all three buttons; unlike OnAllButtonStatus, it assumes onCreate found
     * them.
     */
    public void OnAllButtonView(boolean flagView)
    {
    	if (flagView == true) {
             m_pLoginGoogleButton.setVisibility(View.VISIBLE);
             m_pLoginFaceBookButton.setVisibility(View.VISIBLE);
             m_pLoginGuestButton.setVisibility(View.VISIBLE);
        } else {
             m_pLoginGoogleButton.setVisibility(View.GONE);
             m_pLoginFaceBookButton.setVisibility(View.GONE);
             m_pLoginGuestButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Ends a successful login: it blocks further taps, sets step 17 for onBackPressed, returns
     * RESULT_OK to the calling activity and closes this screen.
     */
    public void GoToMainActivity()
    {
        OnAllButtonStatus(false);
        OnAllButtonView(false);
        
        UE3JavaApp.SetActivityStep(17);
        
        Intent intent = new Intent(this, UE3JavaApp.class);
        
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Asks for a guest login in a dialog that cannot be dismissed without an answer. YES follows
     * the guest button's steps except that m_nLoginType is not set; NO closes the screen without
     * calling GoToMainActivity.
     */
    public void OnMessageBox(String szMessage) 
    {
        new AlertDialog.Builder(this)
            .setTitle("The Master Of Plunder")
            .setMessage(szMessage)
            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   
                   Toast.makeText(FaceBookLoginActivity.this, "Guest Login", Toast.LENGTH_LONG).show();
                   UE3Login.SetUpLogin(ApplicationInformation.m_szUUID, 1);
                   OnSaveLocalDataForAccountID();
                   GoToMainActivity();
               }
            })
            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   finish();
               }
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Shows a message that only the OK button can dismiss; OK does nothing further, so the screen
     * stays as it is.
     */
    public void OnNoticeBox(String szMessage)
    {
        new AlertDialog.Builder(this)
        .setTitle("The Master Of Plunder")
        .setMessage(szMessage)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               
           }
        })
        .setCancelable(false)
        .show();
    }
    
    /**
     * Saves the current UE3Login type and account ID into the private VGameLocalData preferences;
     * commit writes them synchronously, before GoToMainActivity finishes the screen.
     */
    public void OnSaveLocalDataForAccountID()
    {
       SharedPreferences pref = getApplicationContext().getSharedPreferences("VGameLocalData", MODE_PRIVATE); 
       SharedPreferences.Editor edit = pref.edit();  
       edit.putInt("nLoginType", UE3Login.m_nLoginType);
       edit.putString("szAccountID", UE3Login.m_szAccountID);
       edit.commit();
    }
}
