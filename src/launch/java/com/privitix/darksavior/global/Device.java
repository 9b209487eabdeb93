package com.privitix.darksavior.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system and the device for a run under Robolectric: starts UE3JavaApp, opens
 * the screens it starts for a result, hands their results back, and stands in for the GL device
 * the renderer screen asks. Used by the launcher and the tests.
 */
public class Device
{
	public ActivityController<UE3JavaApp> m_App;
	private IntentForResult m_Screen;
	private ActivityController<? extends Activity> m_ScreenController;

	public UE3JavaApp Start()
	{
		m_App = Robolectric.buildActivity(UE3JavaApp.class).setup();
		return m_App.get();
	}

	/** Free blocks of 4 KiB on external storage, as StatFs reports them. */
	public static void SetFreeStorage(int nFreeBlocks)
	{
		// The total is twice the free count so the volume never looks full; free and available are
		// equal. For example, 16 blocks is 64 KiB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), nFreeBlocks * 2, nFreeBlocks, nFreeBlocks);
	}

	/** Runs the main looper until bCondition holds, for 20 s at most. */
	public static boolean WaitFor(BooleanSupplier bCondition)
	{
		// Wall-clock deadline 20 000 ms from now; a false return means the condition never held.
		long lEnd = System.currentTimeMillis() + 20000;
		while (!bCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
			{
				return false;
			}
			// Work that other threads post through the main looper runs only when it is idled
			// here. The yield gives those threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		return true;
	}

	/** The next screen UE3JavaApp starts for a result, or null when it starts none within 20 s. */
	public Class<?> NextScreen() throws Exception
	{
		// Cleared first so that a screen from an earlier call is never returned again.
		m_Screen = null;
		// Also stops once the app finishes or the engine starts, so the caller's loop ends without
		// waiting the full 20 s.
		WaitFor(() -> (m_Screen = shadowOf(m_App.get()).getNextStartedActivityForResult()) != null || m_App.get().isFinishing() || EngineStarted());
		return m_Screen == null ? null : Class.forName(m_Screen.intent.getComponent().getClassName());
	}

	/** Opens the screen that NextScreen returned. */
	public <T extends Activity> T Open(Class<T> screenClass)
	{
		// Built with the intent UE3JavaApp sent, so its extras reach the screen; setup runs
		// create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(screenClass, m_Screen.intent).setup();
		m_ScreenController = controller;
		return controller.get();
	}

	/** Closes a finished screen and hands its result back to UE3JavaApp. */
	public void Return(Activity screen)
	{
		// Only the screen built by Open is torn down; any other screen just has its result passed
		// on.
		if (m_ScreenController != null && m_ScreenController.get() == screen)
		{
			m_ScreenController.pause().stop().destroy();
		}
		// The result goes back under the request's own intent, so UE3JavaApp sees the request code
		// it used.
		shadowOf(m_App.get()).receiveResult(m_Screen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The GL device: reports the given vendor, renderer and extensions once the surface exists. */
	public static void CreateSurface(RendererActivity screen, final String szVendor, final String szRenderer, final String szExtensions)
	{
		// Private fields read by name: renaming either field breaks this.
		GLSurfaceView pView = ReflectionHelpers.getField(screen, "m_pGLView");
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(pView, "mRenderer");
		// Only glGetString answers; every other GL call does nothing and returns null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (!method.getName().equals("glGetString"))
			{
				return null;
			}
			int nName = (Integer) args[0];
			// Any other name, such as GL_VERSION, gets "OpenGL ES 2.0".
			return nName == GL10.GL_VENDOR ? szVendor : nName == GL10.GL_RENDERER ? szRenderer : nName == GL10.GL_EXTENSIONS ? szExtensions : "OpenGL ES 2.0";
		});
		// Called on this thread with no EGLConfig; the renderer posts its choice to the UI thread.
		renderer.onSurfaceCreated(gl, null);
		WaitFor(() -> screen.isFinishing());
	}

	public static boolean EngineStarted()
	{
		synchronized (UE3NativeEngine.m_Received)
		{
			// Any message that starts with "StartEngine" counts.
			return UE3NativeEngine.m_Received.stream().anyMatch(s -> s.startsWith("StartEngine"));
		}
	}

	/** Runs the push service for the intents the app's receiver passed on. */
	public static void RunPushService()
	{
		Intent intent;
		// Each intent gets its own service instance, until no intent is left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
			// The service must stop itself before the next intent is run.
			WaitFor(() -> shadowOf(service).isStoppedBySelf());
		}
	}
}
