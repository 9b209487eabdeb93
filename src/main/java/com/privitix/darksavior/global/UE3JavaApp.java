package com.privitix.darksavior.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;
import com.privitix.darksavior.global.common.HttpFileDownLoadMgr;

/**
 * The launcher activity. It creates the Java side's parts, shows the renderer, login and download
 * screens that are still needed, one after the other, and then hands over to the engine. The
 * engine calls back into it for the store, HTTP, push and keyboard bridges.
 */
public class UE3JavaApp extends Activity
{
	/*===========================================================================
	 * Variable define list
	 *===========================================================================*/
	static final int REQUEST_RENDERER = 1;
	static final int REQUEST_LOGIN = 2;
	static final int REQUEST_DOWNLOAD = 3;
	static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static UE3JavaApp		UE3JavaAppActivity = null;
	public static String			m_szGCMRegistrationID = "";
	private static int				m_nActivityStep = 0;

	public UE3Login					m_pUE3Login = null;
	private EditTextEx				m_pEditTextEx = null;

	/*===========================================================================
	 * Function List
	 *===========================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, so that the parts created below can already reach this activity.
		UE3JavaAppActivity = this;
		ApplicationInformation.OnInit(this);

		m_pUE3Login = new UE3Login();
		m_pUE3Login.SetUp(this, this);
		m_pUE3Login.OnInit();
		// A DownLoadAddress system property wins over the resource string; the launcher and the
		// tests set it.
		m_pUE3Login.m_szDownLoadAddress = System.getProperty("DownLoadAddress", getString(R.string.DownLoadAddress));

		UE3JavaHttpRequestHandler.Instance = new UE3JavaHttpRequestHandler(this);
		UE3JavaStore.StoreSupport = new UE3JavaGoogleStore();
		UE3JavaStore.StoreSupport.Init(this);

		FrameLayout pLayout = new FrameLayout(this);
		m_pEditTextEx = new EditTextEx(this);
		m_pEditTextEx.SetUE3JavaApp(this);
		m_pEditTextEx.setVisibility(View.GONE);
		pLayout.addView(m_pEditTextEx, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(pLayout);

		// The registration id arrives later, through GCMRegistered.
		GCMRegistrar.register(this, GCM_SENDER_ID);

		OnStartRenderer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The store sees every result, including its own request codes, before the screen codes
		// are filtered.
		UE3JavaStore.StoreSupport.OnAppActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_RENDERER && requestCode != REQUEST_LOGIN && requestCode != REQUEST_DOWNLOAD)
		{
			return;
		}
		// A screen left without its result ends the start.
		if (resultCode != RESULT_OK)
		{
			// RESULT_CANCELED, for example from Back, lands here, so the data below is read only
			// for RESULT_OK.
			finish();
			return;
		}
		if (requestCode == REQUEST_RENDERER)
		{
			Editor edit = GetLocalData().edit();
			// A missing extra saves -1, which OnStartRenderer reads as "not chosen", so the
			// renderer screen shows again next start.
			edit.putInt("RendererType", data.getIntExtra("nRendererType", -1));
			// commit writes synchronously, so the next read of VGameLocalData sees the value.
			edit.commit();
			Print("Renderer:" + data.getStringExtra("szRendererName"));
			OnStartLogin();
		}
		else if (requestCode == REQUEST_LOGIN)
		{
			OnStartDownLoad();
		}
		else
		{
			OnStartEngine();
		}
	}

	@Override
	protected void onDestroy()
	{
		UE3JavaStore.StoreSupport.onDestroy();
		m_pUE3Login.OnDestroy();
		super.onDestroy();
	}

	private SharedPreferences GetLocalData()
	{
		return getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
	}

	/** Steps 12/13: the renderer screen, while no renderer has been chosen. */
	private void OnStartRenderer()
	{
		if (GetLocalData().getInt("RendererType", -1) == -1)
		{
			startActivityForResult(new Intent(this, RendererActivity.class), REQUEST_RENDERER);
		}
		else
		{
			OnStartLogin();
		}
	}

	/** Steps 16/17: the login screen, unless an account is saved; a forced re-login (type 9) always shows it. */
	private void OnStartLogin()
	{
		SharedPreferences pref = GetLocalData();
		String szAccountID = pref.getString("szAccountID", "");
		// A saved account skips the screen, unless the login type is 9; a missing saved login type
		// becomes 0.
		if (UE3Login.m_nLoginType != 9 && szAccountID.length() > 0)
		{
			UE3Login.SetUpLogin(szAccountID, pref.getInt("nLoginType", 0));
			OnStartDownLoad();
		}
		else
		{
			startActivityForResult(new Intent(this, FaceBookLoginActivity.class), REQUEST_LOGIN);
		}
	}

	/**
	 * Steps 18/19: asks the download server for its list off the UI thread, then shows the download
	 * screen while the resources are not complete or their version changed.
	 */
	private void OnStartDownLoad()
	{
		// The list request is network I/O, which Android refuses on the UI thread. Starting the
		// next screen is posted back to the UI thread.
		new Thread(new Runnable() {
			public void run()
			{
				final boolean flagList = HttpFileDownLoadMgr.getInstance().OnLoadFileList(UE3JavaApp.this, m_pUE3Login.m_szDownLoadAddress);
				runOnUiThread(new Runnable() {
					public void run()
					{
						SharedPreferences pref = GetLocalData();
						// Shown when no download ever completed, or when the list loaded and its
						// version differs. With the server unreachable after a complete download,
						// the engine starts on what is already stored.
						if (!pref.getBoolean("download", false) || (flagList && pref.getInt("nVersion", 0) != HttpFileDownLoadMgr.getInstance().m_nVersion))
						{
							startActivityForResult(new Intent(UE3JavaApp.this, DownLoadActivity.class), REQUEST_DOWNLOAD);
						}
						else
						{
							OnStartEngine();
						}
					}
				});
			}
		}).start();
	}

	private void OnStartEngine()
	{
		Print("StartEngine");
		UE3NativeEngine.NativeCallback_StartEngine(this);
	}

	/*===========================================================================
	 * Called by the other classes and the engine
	 *===========================================================================*/
	public static void SetActivityStep(int nActivityStep)
	{
		// Set by the screens as they go; after a complete download it is 19.
		m_nActivityStep = nActivityStep;
	}

	public static int GetActivityStep()
	{
		return m_nActivityStep;
	}

	public static void Print(String szText)
	{
		Logger.LogOut(szText);
	}

	/** Shows the text entry with the given text and the soft keyboard. */
	public void ShowKeyBoard(final String szText)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				// The caller may be on any thread, so the views are changed on the UI thread.
				m_pEditTextEx.setText(szText);
				m_pEditTextEx.setVisibility(View.VISIBLE);
				m_pEditTextEx.requestFocus();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(m_pEditTextEx, 0);
			}
		});
	}

	/** Hides the text entry and the keyboard; the typed text goes to the engine unless cancelled. */
	public void HideKeyBoard(boolean flagCancel)
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_pEditTextEx.getWindowToken(), 0);
		m_pEditTextEx.setVisibility(View.GONE);
		// The text is passed even when cancelled; flagCancel tells the engine which case it is.
		UE3NativeEngine.NativeCallback_KeyboardFinished(m_pEditTextEx.getText().toString(), flagCancel);
	}

	public void NativeCallback_PurchaseComplete(boolean bSuccess, String szProductID, String szReceipt)
	{
		UE3NativeEngine.NativeCallback_PurchaseComplete(bSuccess, szProductID, szReceipt);
	}

	public void NativeCallback_ProcessProductList(int nCount, String[] szIDs, String[] szNames, String[] szDescriptions, String[] szPrices)
	{
		UE3NativeEngine.NativeCallback_ProcessProductList(nCount, szIDs, szNames, szDescriptions, szPrices);
	}

	/** Keeps a consumed purchase under its order id, so it is not lost before the engine has used it. */
	public void OnSavePurchaceData(String szProductCode, String szPayload, String szSku, String szOrderID, String szOriginalJson, String szSignature)
	{
		Editor edit = GetLocalData().edit();
		// Only the payload is kept, keyed by order id; the same order id overwrites its entry.
		edit.putString("PurchaceData_" + szOrderID, szPayload);
		edit.commit();
	}

	public static void NativeCallback_ProcessHttpResponse(int nStatusCode, String[] szHeaderNames, String[] szHeaderValues, byte[] Content, int nRequestNumber)
	{
		UE3NativeEngine.NativeCallback_ProcessHttpResponse(nStatusCode, szHeaderNames, szHeaderValues, Content, nRequestNumber);
	}

	public static void OnReceiveHttpData(int nRequestNumber, int nStatusCode, String szContent)
	{
		UE3NativeEngine.NativeCallback_ReceiveHttpData(nRequestNumber, nStatusCode, szContent);
	}

	public static void GCMRegistered(Context context, String szRegistrationID)
	{
		m_szGCMRegistrationID = szRegistrationID;
		UE3NativeEngine.NativeCallback_GCMRegistered(szRegistrationID);
	}
}
