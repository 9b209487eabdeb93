package com.privitix.darksavior.global.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privitix.darksavior.global.UE3JavaApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the game's resource files, one at a time, into the app's external storage and
 * unzips each one. The download server holds LIST_FILE: its first line is the content version,
 * each further line a file name and its size in bytes. Messages to m_ParentCallBackHandler:
 * 1 the network failed, 2 a zip could not be unzipped, 3 a file is downloaded, 5 a progress
 * tick, 10 a file is done.
 */
public class HttpFileDownLoadMgr
{
	public static final String LIST_FILE = "filelist.txt";

	private static HttpFileDownLoadMgr m_pInstance = null;

	public Handler				m_ParentCallBackHandler = null;
	public TextView				m_DownLoadDisplay = null;
	public TextView				m_DownLoadDisplay1 = null;
	public int					m_nVersion = 0;
	/** Bytes still to download */
	public long					m_nDownLoadFileSize = 0;
	/** 1 downloading, 2 unzipping */
	public int					m_nFileStatusType = 0;
	/** 0 a zip, 1 a file that is used as it is */
	public int					m_nDownLoadFileType = 0;
	public volatile boolean		m_flagPause = false;
	public volatile boolean		m_flagStop = false;

	private Context				m_Context = null;
	private String				m_szAddress = "";
	private boolean				m_flagListLoaded = false;
	private final List<String>	m_FileList = new ArrayList<String>();
	private final List<Long>	m_FileSize = new ArrayList<Long>();
	private String				m_szCurrentDownLoadFile = "";
	private int					m_nPercent = -1;

	private TextView			m_DownLoadPercent = null;
	private ImageView			m_DownLoadBar = null;
	private ViewGroup.MarginLayoutParams m_lp = null;
	private int					m_nBarWidth = 0;
	private final Handler		m_UIHandler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized, so threads that ask at the same time get one shared instance.
	 */
	public static synchronized HttpFileDownLoadMgr getInstance()
	{
		if (m_pInstance == null)
		{
			m_pInstance = new HttpFileDownLoadMgr();
		}
		return m_pInstance;
	}

	/**
	 * Reads the server's list, leaving out the files that VGameLocalData records as complete.
	 * Returns false when the server cannot be reached.
	 */
	public synchronized boolean OnLoadFileList(Context context, String szAddress)
	{
		m_Context = context.getApplicationContext();
		// Normalised to end in "/", so file names can be appended directly.
		m_szAddress = szAddress.endsWith("/") ? szAddress : szAddress + "/";
		// Reset before reading, so a failed read leaves an empty list that is marked not loaded.
		m_flagListLoaded = false;
		m_FileList.clear();
		m_FileSize.clear();
		m_nDownLoadFileSize = 0;
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(OpenConnection(LIST_FILE).getInputStream(), "UTF-8"));
			// A missing or non-numeric first line throws, and then the whole list counts as
			// failed.
			m_nVersion = Integer.parseInt(reader.readLine().trim());
			Set<String> completeFiles = LoadCompleteFiles();
			for (String szLine = reader.readLine(); szLine != null; szLine = reader.readLine())
			{
				// Split on runs of whitespace; blank or one-part lines are skipped and extra parts
				// are ignored. A size that is not a number fails the whole list.
				String[] szPart = szLine.trim().split("\\s+");
				// Files recorded complete are neither listed nor counted in the total.
				if (szPart.length < 2 || completeFiles.contains(szPart[0]))
				{
					continue;
				}
				long lSize = Long.parseLong(szPart[1]);
				m_FileList.add(szPart[0]);
				m_FileSize.add(lSize);
				// Total of the files still to fetch: for example, sizes 100 and 250 give 350.
				m_nDownLoadFileSize += lSize;
			}
			reader.close();
			m_flagListLoaded = true;
		}
		catch (Exception e)
		{
			UE3JavaApp.Print("HttpFileDownLoadMgr list failed: " + e);
		}
		return m_flagListLoaded;
	}

	private Set<String> LoadCompleteFiles()
	{
		SharedPreferences pref = m_Context.getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
		Set<String> completeFiles = new HashSet<String>();
		int nCount = pref.getInt("nDownLoadCompleteFileCount", 0);
		for (int i = 0; i < nCount; ++i)
		{
			// Entries are read from index 0 to count - 1.
			completeFiles.add(pref.getString("DownLoadCompleteFile_" + i, ""));
		}
		return completeFiles;
	}

	private HttpURLConnection OpenConnection(String szFile) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(m_szAddress + szFile).openConnection();
		// A connect or read that stalls for 15 s throws, and it is handled like an unreachable
		// server.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Any status other than 200 is treated as a network failure.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + szFile);
		}
		return connection;
	}

	private File GetStorageDir()
	{
		File dir = m_Context.getExternalFilesDir(null);
		dir.mkdirs();
		return dir;
	}

	public void SetDisplayConfig(TextView pDownLoadPercent, ImageView pDownLoadBar, ViewGroup.MarginLayoutParams lp)
	{
		m_DownLoadPercent = pDownLoadPercent;
		m_DownLoadBar = pDownLoadBar;
		m_lp = lp;
		// The full bar width is kept, so progress can scale it down.
		m_nBarWidth = lp.width;
	}

	/** Name of the downloaded zip that waits to be unzipped, or is being unzipped; else "". */
	public String GetCurrentDownLoadFile()
	{
		return m_szCurrentDownLoadFile;
	}

	public boolean IsAllDownLoad()
	{
		return m_FileList.isEmpty();
	}

	/**
	 * Ends the transfer or unzip under way; it sends no more messages. Once every file is done no
	 * zip waits any more.
	 */
	public void OnStop()
	{
		m_flagStop = true;
		// A zip left half unzipped stays recorded as waiting unless every file is already done.
		if (IsAllDownLoad())
		{
			m_szCurrentDownLoadFile = "";
		}
	}

	/** Downloads the next file that is not complete, then unzips it. */
	public void StartDownLoad()
	{
		// Flags cleared, so an earlier stop does not end this run at once.
		m_flagStop = false;
		m_flagPause = false;
		m_szCurrentDownLoadFile = "";
		new Thread(new Runnable() {
			public void run()
			{
				OnDownLoad();
			}
		}).start();
	}

	public void OnUnZipFileStart(final String szZipFile)
	{
		m_flagStop = false;
		m_flagPause = false;
		new Thread(new Runnable() {
			public void run()
			{
				OnUnZip(szZipFile);
			}
		}).start();
	}

	private void OnDownLoad()
	{
		// The list is reloaded when needed; failing to load it is message 1.
		if (!m_flagListLoaded && !OnLoadFileList(m_Context, m_szAddress))
		{
			SendMessage(1);
			return;
		}
		// Nothing left: done at once with message 10.
		if (m_FileList.isEmpty())
		{
			SendMessage(10);
			return;
		}
		// Always the head of the list; a zip leaves the list only after it unzips completely.
		String szFile = m_FileList.get(0);
		m_nDownLoadFileType = szFile.endsWith(".zip") ? 0 : 1;
		File file = new File(GetStorageDir(), szFile);
		try
		{
			HttpURLConnection connection = OpenConnection(szFile);
			// The Content-Length header is used when given; otherwise the size from the list.
			long lSize = connection.getContentLength() > 0 ? connection.getContentLength() : m_FileSize.get(0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long lDone = 0;
			m_nPercent = -1;
			// Stop is checked between reads, so a blocked read still waits for data or its
			// timeout.
			for (int nRead = in.read(buffer); nRead != -1 && !m_flagStop; nRead = in.read(buffer))
			{
				out.write(buffer, 0, nRead);
				lDone += nRead;
				OnProgress("DownLoad " + szFile, lDone, lSize);
			}
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			UE3JavaApp.Print("HttpFileDownLoadMgr download failed: " + e);
			// A partial file is deleted; after a stop no failure message is sent.
			file.delete();
			if (!m_flagStop)
			{
				SendMessage(1);
			}
			return;
		}
		// The loop was ended by a stop: the partial file is removed without any message.
		if (m_flagStop)
		{
			file.delete();
			return;
		}
		SendMessage(3);
		if (m_nDownLoadFileType == 0)
		{
			// Recorded before unzipping, so GetCurrentDownLoadFile names this zip while it is
			// being unzipped.
			m_szCurrentDownLoadFile = szFile;
			m_nFileStatusType = 2;
			OnUnZip(szFile);
		}
	}

	private void OnUnZip(String szZipFile)
	{
		File zip = new File(GetStorageDir(), szZipFile);
		try
		{
			ZipFile zipFile = new ZipFile(zip);
			int nDone = 0;
			m_nPercent = -1;
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && !m_flagStop; )
			{
				ZipEntry entry = entries.nextElement();
				// Entries keep their paths: Content/A.txt lands under storage at Content/A.txt.
				File target = new File(GetStorageDir(), entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					// Parent folders are made here too, since a zip may hold no entry for its
					// folders.
					target.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					byte[] buffer = new byte[8192];
					for (int nRead = in.read(buffer); nRead != -1; nRead = in.read(buffer))
					{
						out.write(buffer, 0, nRead);
					}
					in.close();
					out.close();
				}
				// Progress counts entries, not bytes: 3 of 4 entries is 75%.
				OnProgress("UnZip " + szZipFile, ++nDone, zipFile.size());
			}
			zipFile.close();
		}
		catch (IOException e)
		{
			UE3JavaApp.Print("HttpFileDownLoadMgr unzip failed: " + e);
			// A broken zip no longer waits: it is fetched again on the next start
			zip.delete();
			m_szCurrentDownLoadFile = "";
			SendMessage(2);
			return;
		}
		// After a stop the zip is kept and stays in the list, still recorded as waiting.
		if (m_flagStop)
		{
			return;
		}
		// The zip is deleted only after every entry has been written.
		zip.delete();
		int nIndex = m_FileList.indexOf(szZipFile);
		if (nIndex >= 0)
		{
			m_FileList.remove(nIndex);
			// The file's size leaves the remaining total along with its name.
			m_nDownLoadFileSize -= m_FileSize.remove(nIndex);
		}
		SendMessage(10);
	}

	/** Shows the percent and stretches the bar; each new percent is a tick (5) to the activity. */
	private void OnProgress(final String szText, final long lDone, final long lTotal)
	{
		// Dividing by at least 1 avoids division by zero on a zero total; for example, 4096 of
		// 8192 gives 50.
		final int nPercent = (int) (lDone * 100 / Math.max(lTotal, 1));
		// An unchanged percent posts nothing and sends no tick.
		if (nPercent == m_nPercent)
		{
			return;
		}
		m_nPercent = nPercent;
		m_UIHandler.post(new Runnable() {
			public void run()
			{
				// Before SetDisplayConfig nothing is drawn, but the tick is still sent.
				if (m_DownLoadPercent == null)
				{
					return;
				}
				m_DownLoadPercent.setText(nPercent + "%");
				m_DownLoadDisplay.setText(szText);
				m_DownLoadDisplay1.setText(lDone + " / " + lTotal);
				// For example, a 400-pixel bar at 25% is 100 pixels wide.
				m_lp.width = m_nBarWidth * nPercent / 100;
				m_DownLoadBar.setLayoutParams(m_lp);
			}
		});
		SendMessage(5);
	}

	private void SendMessage(int nWhat)
	{
		// With no handler set, messages are dropped.
		if (m_ParentCallBackHandler != null)
		{
			m_ParentCallBackHandler.sendEmptyMessage(nWhat);
		}
	}
}
