package com.privitix.darksavior.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privitix.darksavior.server.DownLoadServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program under Robolectric, twice: a first start on a new device, which goes through
 * the renderer, login (as a guest) and download screens to the engine stand-in, and a second
 * start, which finds all saved and goes straight on. Without -DDownLoadAddress it serves
 * stubs/download itself. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void Run() throws Exception
	{
		HttpServer server = null;
		// An address given with -D is used as it is; otherwise a local server takes a free port
		// (port 0).
		if (System.getProperty("DownLoadAddress") == null)
		{
			server = DownLoadServer.Start(new File("stubs/download"), 0);
			System.setProperty("DownLoadAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		// 1 << 20 blocks of 4 KiB is 4 GiB, so the download screen's space check passes.
		Device.SetFreeStorage(1 << 20);
		// Both starts share the same preferences and storage, so the second start skips every
		// screen whose result was saved.
		for (int nStart = 1; nStart <= 2; ++nStart)
		{
			System.out.println("== start " + nStart + ", download address " + System.getProperty("DownLoadAddress"));
			Device device = new Device();
			device.Start();
			// Ends when no screen starts within 20 s, the app finishes, or the engine starts.
			for (Class<?> screenClass = device.NextScreen(); screenClass != null; screenClass = device.NextScreen())
			{
				System.out.println("screen: " + screenClass.getSimpleName());
				Activity screen = device.Open(screenClass.asSubclass(Activity.class));
				if (screen instanceof RendererActivity)
				{
					// Only ETC1 is reported, so the renderer type chosen is ETC.
					Device.CreateSurface((RendererActivity) screen, "Host", "Host GL Renderer", "GL_OES_compressed_ETC1_RGB8_texture");
				}
				else if (screen instanceof FaceBookLoginActivity)
				{
					// No Google account on this device: the sign-in screen is cancelled, then Guest
					shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
					screen.findViewById(R.id.guestloginBtn).performClick();
				}
				else
				{
					// Other screens, such as the download screen, finish by themselves.
					Device.WaitFor(() -> screen.isFinishing());
				}
				System.out.println("screen " + screenClass.getSimpleName() + " returned " + shadowOf(screen).getResultCode());
				device.Return(screen);
			}
			Device.RunPushService();
			// The registration id arrives only after the push service has run.
			Device.WaitFor(() -> UE3JavaApp.m_szGCMRegistrationID.length() > 0);
			System.out.println("engine started: " + Device.EngineStarted() + ", app finishing: " + device.m_App.get().isFinishing());
			// Torn down and cleared, so the next start is a new activity and EngineStarted only
			// sees its own messages.
			device.m_App.pause().stop().destroy();
			UE3NativeEngine.m_Received.clear();
		}
		Path storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
		Files.walk(storage).filter(Files::isRegularFile).forEach(p -> System.out.println("on storage: " + storage.relativize(p)));
		if (server != null)
		{
			server.stop(0);
		}
	}
}
