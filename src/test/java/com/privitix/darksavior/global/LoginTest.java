/*
 * Tests the login screens against the Google sign-in and Facebook stubs, starting each run with a
 * renderer already saved so that the first screen is the login screen. Answer replies to the
 * sign-in or login screen the login screen started, and a test must answer them in the order they
 * were started. A login is checked through the result code, the saved account and login type (1
 * for guest, 2 for Google, 3 for Facebook in these tests) and the next screen. UE3Login and
 * GoogleSignInAccount keep static state between screens, and the tests set it directly to force
 * cases such as a lost account or a forced re-login.
 */
package com.privitix.darksavior.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * Set by each OpenLogin call, so AssertLoggedIn and Return act on the device started last.
	 */
	Device m_Device;

	@Before
	public void SetUp()
	{
		StartTest.NewDevice();
		// With a renderer saved, the start skips the renderer screen, so the first screen is the
		// login screen.
		StartTest.LocalData().edit().putInt("RendererType", ChoiceGraphicRenderer.RENDERER_ETC).commit();
	}

	/** Starts UE3JavaApp and opens the login screen it shows. */
	FaceBookLoginActivity OpenLogin() throws Exception
	{
		m_Device = new Device();
		m_Device.Start();
		// Fails unless the login screen is the screen the app starts next.
		assertEquals(FaceBookLoginActivity.class, m_Device.NextScreen());
		return m_Device.Open(FaceBookLoginActivity.class);
	}

	/** Answers the screen that the login screen started (Google sign-in or Facebook) as the real one does. */
	static void Answer(Activity screen, String szAction, int nResultCode, Intent data)
	{
		// Takes the next started activity for result from the screen's queue, so answers must
		// follow the start order: opening the screen first starts Google sign-in, and a Facebook
		// click then starts its login.
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(szAction, started.intent.getAction());
		// Delivers the result to the screen's onActivityResult, as the started screen would on
		// finishing.
		shadowOf(screen).receiveResult(started.intent, nResultCode, data);
	}

	static void Click(Activity screen, int nId)
	{
		screen.findViewById(nId).performClick();
		// Idles the main looper so that work the click posted has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void ClickDialog(int nWhich)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(nWhich).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String LatestDialog()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void AssertLoggedIn(Activity screen, String szAccountID, int nLoginType) throws Exception
	{
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The app must report activity step 17.
		assertEquals(17, UE3JavaApp.GetActivityStep());
		assertEquals(szAccountID, StartTest.LocalData().getString("szAccountID", null));
		assertEquals(nLoginType, StartTest.LocalData().getInt("nLoginType", 0));
		// Hands the screen's result back to the app, which must then open DownLoadActivity.
		m_Device.Return(screen);
		assertEquals(DownLoadActivity.class, m_Device.NextScreen());
	}

	void AssertNothingSaved(Activity screen)
	{
		// A failed or cancelled login must leave the screen open, both buttons enabled again and
		// no account saved.
		assertFalse(screen.isFinishing());
		assertTrue(screen.findViewById(R.id.googleloginBtn).isEnabled());
		assertTrue(screen.findViewById(R.id.guestloginBtn).isEnabled());
		assertNull(StartTest.LocalData().getString("szAccountID", null));
	}

	@Test
	public void GoogleLoginAfterSignIn() throws Exception
	{
		FaceBookLoginActivity screen = OpenLogin();
		// The Google button stays hidden until sign-in answers RESULT_OK.
		assertEquals(View.GONE, screen.findViewById(R.id.googleloginBtn).getVisibility());
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("id", "g-1001").putExtra("email", "a@b.c"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.googleloginBtn).getVisibility());
		Click(screen, R.id.googleloginBtn);
		// Google saves the sign-in id exactly as given.
		AssertLoggedIn(screen, "g-1001", 2);

		// The account stays signed in: the next login screen knows it without asking
		StartTest.LocalData().edit().clear().putInt("RendererType", ChoiceGraphicRenderer.RENDERER_ETC).commit();
		FaceBookLoginActivity next = OpenLogin();
		// No sign-in is started this time, because GoogleSignInAccount.m_SignedIn was not cleared
		// along with the local data.
		assertNull(shadowOf(next).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, next.findViewById(R.id.googleloginBtn).getVisibility());
	}

	@Test
	public void GoogleRefusedWithoutSignInAndWhenGamesFails() throws Exception
	{
		FaceBookLoginActivity screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		Click(screen, R.id.googleloginBtn);
		// After a cancelled sign-in, a Google click only shows this message.
		assertTrue(LatestDialog().startsWith("Cannot Use Google Login!"));
		AssertNothingSaved(screen);

		// Signed in, but the account is gone by the time Games connects
		screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("id", "g-7"));
		// Clearing the signed-in account after a successful sign-in makes the Google click fail.
		GoogleSignInAccount.m_SignedIn = null;
		Click(screen, R.id.googleloginBtn);
		assertTrue(LatestDialog().startsWith("Google Login Fail!"));
		AssertNothingSaved(screen);

		// The auto-managed sign-in client connects again as the screen restarts: Google stays usable
		screen.onConnected(null);
		GoogleSignInAccount.m_SignedIn = new GoogleSignInAccount("g-7", null, null);
		Click(screen, R.id.googleloginBtn);
		AssertLoggedIn(screen, "g-7", 2);
	}

	@Test
	public void FacebookCancelErrorThenSuccess() throws Exception
	{
		FaceBookLoginActivity screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		Click(screen, R.id.facebookloginBtn);
		// While the Facebook login runs, the guest button is disabled.
		assertFalse(screen.findViewById(R.id.guestloginBtn).isEnabled());
		Answer(screen, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		AssertNothingSaved(screen);
		Click(screen, R.id.facebookloginBtn);
		// RESULT_OK with only an "error" extra makes the stub report an error, which must save
		// nothing.
		Answer(screen, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("error", "net"));
		AssertNothingSaved(screen);
		Click(screen, R.id.facebookloginBtn);
		Answer(screen, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra("user_id", "12345"));
		// Facebook ids are saved with an "fb" prefix: "12345" becomes "fb12345".
		AssertLoggedIn(screen, "fb12345", 3);
	}

	@Test
	public void GuestButtonSavesTheDeviceAccount() throws Exception
	{
		FaceBookLoginActivity screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		Click(screen, R.id.guestloginBtn);
		String szUUID = ApplicationInformation.m_szUUID;
		// 36 characters is the length of UUID.toString's form.
		assertEquals(36, szUUID.length());
		AssertLoggedIn(screen, szUUID, 1);

		// The next start keeps the account and skips the screen; the device id stays the same
		Device next = new Device();
		next.Start();
		// The login screen is skipped and DownLoadActivity comes next.
		assertEquals(DownLoadActivity.class, next.NextScreen());
		assertEquals(szUUID, ApplicationInformation.m_szUUID);
	}

	@Test
	public void BackThenYesIsGuestAndNoEndsTheStart() throws Exception
	{
		FaceBookLoginActivity screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		screen.onBackPressed();
		// YES on the dialog that back opened logs in as guest with the device id, type 1.
		ClickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(ApplicationInformation.m_szUUID, UE3Login.m_szAccountID);
		assertEquals(1, UE3Login.m_nLoginType);

		// YES saved the guest: a device without an account for the NO case
		StartTest.LocalData().edit().clear().putInt("RendererType", ChoiceGraphicRenderer.RENDERER_ETC).commit();
		screen = OpenLogin();
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		screen.onBackPressed();
		// NO finishes the login screen, and once its result is returned the app finishes as well.
		ClickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		m_Device.Return(screen);
		assertTrue(m_Device.m_App.get().isFinishing());
	}

	@Test
	public void ForcedReLoginSignsOutAndAsksAgain() throws Exception
	{
		StartTest.LocalData().edit().putInt("nLoginType", 2).putString("szAccountID", "g-1").commit();
		GoogleSignInAccount.m_SignedIn = new GoogleSignInAccount("g-1", null, null);
		// Set after the saved Google login and right before the start; opening the screen must
		// then sign out the account and ask for sign-in again.
		UE3Login.m_nLoginType = 9;
		FaceBookLoginActivity screen = OpenLogin();
		assertNull(GoogleSignInAccount.m_SignedIn);
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("id", "g-2"));
		Click(screen, R.id.googleloginBtn);
		AssertLoggedIn(screen, "g-2", 2);
	}

	@Test
	public void GoogleOnlyLoginFallsBackToGuest()
	{
		// Starts the app only so that a device id exists for the guest fallback checked below.
		new Device().Start();
		assertEquals(36, ApplicationInformation.m_szUUID.length());
		// Built directly with Robolectric rather than through Device, so its result is read from
		// its own shadow.
		LoginActivity screen = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A cancelled sign-in still ends with RESULT_OK, as a guest login.
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(1, UE3Login.m_nLoginType);
		assertEquals(ApplicationInformation.m_szUUID, UE3Login.m_szAccountID);

		// Signed in before: silent sign-in; a forced re-login signs out and asks again
		GoogleSignInAccount.m_SignedIn = new GoogleSignInAccount("g-5", null, null);
		screen = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Already signed in, the screen takes the account during setup without starting a sign-in
		// that needs an answer.
		assertEquals("g-5", UE3Login.m_szAccountID);
		assertEquals(2, UE3Login.m_nLoginType);
		UE3Login.m_nLoginType = 9;
		screen = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(GoogleSignInAccount.m_SignedIn);
		Answer(screen, Auth.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("id", "g-6"));
		assertEquals("g-6", UE3Login.m_szAccountID);
		// After the new sign-in, the screen finishes by itself.
		assertTrue(screen.isFinishing());
	}
}
