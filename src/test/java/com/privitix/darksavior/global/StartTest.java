/*
 * Tests the first steps of a start: the renderer choice screen, saving that choice and skipping
 * screens whose answers are already saved. It also holds helpers that the other tests use:
 * LocalData for the app's preferences and NewDevice for resetting static state before a test. The
 * app is started and its screens are followed through Device.
 */
package com.privitix.darksavior.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	static SharedPreferences LocalData()
	{
		// The tests write settings here before a start and read what the app saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
	}

	/** Every test starts on a new device: nothing signed in, nothing handed to the engine. */
	static void NewDevice()
	{
		// Empties the login and the received lines, points DownLoadAddress at a local address, and
		// sets free storage to 1 << 20, which is 1,048,576.
		UE3Login.SetUpLogin("", 0);
		com.google.android.gms.auth.api.signin.GoogleSignInAccount.m_SignedIn = null;
		UE3NativeEngine.m_Received.clear();
		UE3JavaApp.m_szGCMRegistrationID = "";
		System.setProperty("DownLoadAddress", "http://127.0.0.1:9/");
		Device.SetFreeStorage(1 << 20);
	}

	@Before
	public void SetUp()
	{
		NewDevice();
	}

	@Test
	public void FirstStartShowsRendererAndSavesItsChoice() throws Exception
	{
		Device device = new Device();
		device.Start();
		assertEquals(RendererActivity.class, device.NextScreen());
		RendererActivity screen = device.Open(RendererActivity.class);
		// The app must report step 12 before the surface is created and 13 after.
		assertEquals(12, UE3JavaApp.GetActivityStep());
		Device.CreateSurface(screen, "NVIDIA", "NVIDIA Tegra 3", "GL_OES_rgb8_rgba8 GL_EXT_texture_compression_s3tc");
		assertEquals(13, UE3JavaApp.GetActivityStep());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// With these GL strings the screen is expected to choose DXT and return the renderer name
		// with it.
		assertEquals(ChoiceGraphicRenderer.RENDERER_DXT, shadowOf(screen).getResultIntent().getIntExtra("nRendererType", -1));
		assertEquals("NVIDIA Tegra 3", shadowOf(screen).getResultIntent().getStringExtra("szRendererName"));
		device.Return(screen);
		// Only after Return does the choice appear under "RendererType", with the login screen
		// next.
		assertEquals(ChoiceGraphicRenderer.RENDERER_DXT, LocalData().getInt("RendererType", -1));
		assertEquals(FaceBookLoginActivity.class, device.NextScreen());

		// The next start does not ask again
		Device second = new Device();
		second.Start();
		assertEquals(FaceBookLoginActivity.class, second.NextScreen());
	}

	@Test
	public void ScreenLeftWithoutResultEndsTheStart() throws Exception
	{
		Device device = new Device();
		device.Start();
		device.NextScreen();
		RendererActivity screen = device.Open(RendererActivity.class);
		// Finishing the screen without setting a result must make the app finish too.
		screen.finish();
		device.Return(screen);
		assertTrue(device.m_App.get().isFinishing());
	}

	@Test
	public void SavedStartGoesStraightToTheEngine() throws Exception
	{
		// With renderer, login, download flag and version all saved, no screen is shown and the
		// engine starts directly.
		LocalData().edit().putInt("RendererType", ChoiceGraphicRenderer.RENDERER_ETC).putInt("nLoginType", 3).putString("szAccountID", "fb42")
			.putBoolean("download", true).putInt("nVersion", 1).commit();
		Device device = new Device();
		device.Start();
		assertEquals(null, device.NextScreen());
		assertTrue(Device.EngineStarted());
		assertEquals("fb42", UE3Login.m_szAccountID);
		assertEquals(3, UE3Login.m_nLoginType);
		assertTrue(UE3JavaStore.StoreSupport instanceof UE3JavaGoogleStore);
		Device.RunPushService();
		assertTrue(Device.WaitFor(() -> UE3NativeEngine.m_Received.stream().anyMatch(s -> s.startsWith("GCMRegistered YOUR_GCM_SENDER_ID:"))));
		// Takes the started app through pause, stop and destroy.
		device.m_App.pause().stop().destroy();
	}
}
