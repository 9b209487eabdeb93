/*
 * Runs the download screen under Robolectric against a local HTTP server. Setup seeds the local
 * data with a renderer type and a saved guest account, so the first screen UE3JavaApp opens is
 * DownLoadActivity. Each test serves a list and zips from a temporary folder, or serves nothing.
 * It then checks the files on external storage, the completion records and version in the
 * preferences, the result codes and the dialog text.
 */
package com.privitix.darksavior.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.privitix.darksavior.global.common.HttpFileDownLoadMgr;
import com.privitix.darksavior.server.DownLoadServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();
	HttpServer m_Server;
	Device m_Device;

	@Before
	public void SetUp()
	{
		StartTest.NewDevice();
		// With RendererType not -1, OnStartRenderer skips the renderer screen; with a non-empty
		// szAccountID, OnStartLogin reuses the account as long as UE3Login.m_nLoginType is not 9.
		StartTest.LocalData().edit().putInt("RendererType", ChoiceGraphicRenderer.RENDERER_ETC).putInt("nLoginType", 1).putString("szAccountID", "guest").commit();
	}

	@After
	public void TearDown()
	{
		// Tests that never call Serve leave m_Server null.
		if (m_Server != null)
		{
			m_Server.stop(0);
		}
	}

	/** Serves a list of the given version and a zip holding Content/<name>.txt for each name. */
	void Serve(int nVersion, String... szNames) throws Exception
	{
		// The first line is the version that OnLoadFileList parses; each name then adds
		// "<name>.zip <bytes>". For example, Serve(3, "A", "B") writes "3", "A.zip n" and "B.zip
		// m", where n and m are the zip lengths.
		StringBuilder list = new StringBuilder(nVersion + "\n");
		for (String szName : szNames)
		{
			File zip = m_Folder.newFile(szName + ".zip");
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
			{
				out.putNextEntry(new ZipEntry("Content/" + szName + ".txt"));
				out.write(szName.getBytes());
			}
			list.append(szName).append(".zip ").append(zip.length()).append("\n");
		}
		Files.write(new File(m_Folder.getRoot(), "filelist.txt").toPath(), list.toString().getBytes());
		// Later calls only rewrite files in the same folder. The address must be set before
		// OpenDownLoad, because UE3JavaApp.onCreate reads it. It lacks a trailing slash, which
		// OnLoadFileList adds.
		if (m_Server == null)
		{
			m_Server = DownLoadServer.Start(m_Folder.getRoot(), 0);
			System.setProperty("DownLoadAddress", "http://127.0.0.1:" + m_Server.getAddress().getPort());
		}
	}

	DownLoadActivity OpenDownLoad() throws Exception
	{
		m_Device = new Device();
		m_Device.Start();
		// The list is fetched on a background thread before the download screen is started, so
		// NextScreen's wait of up to 20 s is needed.
		assertEquals(DownLoadActivity.class, m_Device.NextScreen());
		return m_Device.Open(DownLoadActivity.class);
	}

	static File Storage(String szPath)
	{
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), szPath);
	}

	@Test
	public void DownLoadsAndUnzipsEveryFileThenStartsTheEngine() throws Exception
	{
		Serve(3, "A", "B");
		DownLoadActivity screen = OpenDownLoad();
		assertTrue(Device.WaitFor(() -> screen.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(19, UE3JavaApp.GetActivityStep());
		assertEquals("A", new String(Files.readAllBytes(Storage("Content/A.txt").toPath())));
		assertEquals("B", new String(Files.readAllBytes(Storage("Content/B.txt").toPath())));
		SharedPreferences pref = StartTest.LocalData();
		// The record indexes follow the list order.
		assertEquals(2, pref.getInt("nDownLoadCompleteFileCount", 0));
		assertEquals("A.zip", pref.getString("DownLoadCompleteFile_0", ""));
		assertEquals("B.zip", pref.getString("DownLoadCompleteFile_1", ""));
		assertEquals(3, pref.getInt("nVersion", 0));
		assertTrue(pref.getBoolean("download", false));
		m_Device.Return(screen);
		assertTrue(Device.EngineStarted());

		// Complete and of the server's version: no download screen; a new version brings it back
		UE3NativeEngine.m_Received.clear();
		// A second start finds download set and nVersion 3 equal to the server's 3, so
		// OnStartDownLoad goes straight to OnStartEngine.
		new Device().Start();
		assertTrue(Device.WaitFor(Device::EngineStarted));
		// The list now says version 4 and names no files. flagList is true and 3 differs from 4,
		// so the download screen comes back even with nothing left to fetch.
		Files.write(new File(m_Folder.getRoot(), "filelist.txt").toPath(), "4\n".getBytes());
		UE3NativeEngine.m_Received.clear();
		Device next = new Device();
		next.Start();
		assertEquals(DownLoadActivity.class, next.NextScreen());
	}

	@Test
	public void FileRecordedCompleteIsNotFetchedAgain() throws Exception
	{
		Serve(2, "A", "B");
		// With A.zip gone from the server, the test can only pass if A is never requested:
		// OnLoadFileList skips the recorded name, so only B is fetched, and it is recorded after
		// the existing entry 0.
		new File(m_Folder.getRoot(), "A.zip").delete();
		StartTest.LocalData().edit().putInt("nDownLoadCompleteFileCount", 1).putString("DownLoadCompleteFile_0", "A.zip").commit();
		DownLoadActivity screen = OpenDownLoad();
		assertTrue(Device.WaitFor(() -> screen.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("B.zip", StartTest.LocalData().getString("DownLoadCompleteFile_1", ""));
		assertTrue(Storage("Content/B.txt").exists());
	}

	@Test
	public void BrokenZipEndsTheStartAndIsFetchedAgainNextTime() throws Exception
	{
		Serve(1, "A");
		// Four bytes that are no zip, with a list size of 4 to match. ZipFile fails, OnUnZip
		// deletes the zip, clears the current file and sends message 2, and the start ends.
		Files.write(new File(m_Folder.getRoot(), "A.zip").toPath(), new byte[] { 'P', 'K', 1, 2 });
		Files.write(new File(m_Folder.getRoot(), "filelist.txt").toPath(), "1\nA.zip 4\n".getBytes());
		OpenDownLoad();
		assertTrue(Device.WaitFor(() -> m_Device.m_App.get().isFinishing()));
		assertFalse(Storage("A.zip").exists());
		assertEquals("", HttpFileDownLoadMgr.getInstance().GetCurrentDownLoadFile());
		// Nothing is recorded complete, so the next start fetches A again.
		assertEquals(0, StartTest.LocalData().getInt("nDownLoadCompleteFileCount", 0));
	}

	@Test
	public void ServerDownBringsTheNetworkDialog() throws Exception
	{
		// Nothing is served here, so the list load fails and message 1 brings the network dialog.
		DownLoadActivity screen = OpenDownLoad();
		assertTrue(Device.WaitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null));
		assertTrue(LoginTest.LatestDialog().startsWith("Cannot Down Load!"));
		LoginTest.ClickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		m_Device.Return(screen);
		assertTrue(m_Device.m_App.get().isFinishing());
	}

	@Test
	public void TooLittleStorageBringsTheSpaceDialog() throws Exception
	{
		Serve(1, "A");
		// 16 free blocks of 4 KiB is 64 KiB, far below the 250M the dialog names.
		Device.SetFreeStorage(16);
		OpenDownLoad();
		assertTrue(Device.WaitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null));
		assertTrue(LoginTest.LatestDialog().startsWith("NOT Free Space Memory!"));
		assertTrue(LoginTest.LatestDialog().endsWith("Need Space Memory :250M"));
	}

	@Test
	public void BackThenOkStopsTheTransfer() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", exchange -> {
			boolean flagList = exchange.getRequestURI().getPath().endsWith("filelist.txt");
			byte[] body = flagList ? "1\nS.zip 100000\n".getBytes() : new byte[1000];
			// The server announces 100000 bytes but writes 1000 and then blocks on the latch, so
			// the client's read waits in the middle of the file while back is pressed.
			exchange.sendResponseHeaders(200, flagList ? body.length : 100000);
			exchange.getResponseBody().write(body);
			exchange.getResponseBody().flush();
			if (!flagList)
			{
				try { release.await(); } catch (InterruptedException e) { }
			}
			exchange.close();
		});
		m_Server.start();
		System.setProperty("DownLoadAddress", "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/");
		DownLoadActivity screen = OpenDownLoad();
		// Bytes on storage mean OnDownLoad is inside its read loop.
		assertTrue(Device.WaitFor(() -> Storage("S.zip").length() > 0));
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stop DownLoad?", LoginTest.LatestDialog());
		LoginTest.ClickDialog(DialogInterface.BUTTON_POSITIVE);
		m_Device.Return(screen);
		assertTrue(m_Device.m_App.get().isFinishing());
		assertTrue(HttpFileDownLoadMgr.getInstance().m_flagStop);
		assertFalse(HttpFileDownLoadMgr.getInstance().m_flagPause);
		// Letting the server close ends the blocked read, either normally or with an IOException.
		// m_flagStop is set, so either path deletes the partial file and sends no message 1.
		release.countDown();
		assertTrue(Device.WaitFor(() -> !Storage("S.zip").exists()));
		// An unchanged dialog text shows that no network dialog followed the stop.
		assertEquals("Stop DownLoad?", LoginTest.LatestDialog());
		assertEquals(0, StartTest.LocalData().getInt("nDownLoadCompleteFileCount", 0));
	}
}
