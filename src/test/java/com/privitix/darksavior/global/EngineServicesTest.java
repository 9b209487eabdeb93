/*
 * Tests the services the app offers the engine on a fresh device: the store, HTTP requests, push
 * messages, the on-screen keyboard and the event time window. Each test resets shared static state
 * through StartTest.NewDevice and starts the app through Device before acting. Results are read
 * from the lines collected in UE3NativeEngine.m_Received, so several checks depend on the order in
 * which those lines were added, such as the last line or the last three.
 */
package com.privitix.darksavior.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.android.vending.billing.util.IabHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest
{
	/**
	 * The app started in SetUp; only the keyboard test uses it, to find its edit field and show
	 * the keyboard.
	 */
	UE3JavaApp m_App;

	@Before
	public void SetUp()
	{
		// Static state such as login, the signed-in account and the received lines would otherwise
		// carry over from the previous test.
		StartTest.NewDevice();
		m_App = new Device().Start();
	}

	static boolean Received(String szLine)
	{
		// List.contains compares whole lines with equals, so the expected text must match a
		// received line exactly, trailing spaces included.
		return Device.WaitFor(() -> UE3NativeEngine.m_Received.contains(szLine));
	}

	@Test
	public void StoreReportsProductsAndAnswersUnpaidUnlessATestPays()
	{
		UE3JavaStore.StoreSupport.CreateStore("key", new String[] { "gem_10", "gem_50" }, new boolean[] { true, true });
		assertTrue(Received("ProductList 2 [gem_10, gem_50]"));
		UE3JavaStore.StoreSupport.RequestPurchase("gem_10", true);
		// The expected line ends in a space after the product name, so it has an empty last field.
		assertTrue(Received("PurchaseComplete false gem_10 "));

		// The stub billing helper removes the product from its paid set during the purchase flow,
		// so only this one purchase of gem_50 succeeds.
		IabHelper.SetPaid("gem_50");
		UE3JavaStore.StoreSupport.RequestPurchase("gem_50", true);
		// Reads the last line at once instead of waiting through Received.
		String szLine = UE3NativeEngine.m_Received.get(UE3NativeEngine.m_Received.size() - 1);
		assertTrue(szLine, szLine.startsWith("PurchaseComplete true gem_50:GPA."));
		// Cuts the order id from after "gem_50:" up to the next space, for example "GPA." followed
		// by the stub's random UUID; if no space followed, indexOf would give -1 and substring
		// would throw.
		String szOrderID = szLine.substring("PurchaseComplete true gem_50:".length(), szLine.indexOf(' ', "PurchaseComplete true gem_50:".length()));
		assertTrue(StartTest.LocalData().getString("PurchaceData_" + szOrderID, "").contains("\"productId\":\"gem_50\""));
	}

	@Test
	public void HttpRequestsAreAnsweredInOrder() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when building the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Echoes the method, the decoded path and the request body, joined by spaces; a GET
			// without a body gives "GET /my path " with a trailing space.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		String szUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/my path";
		UE3JavaHttpRequestHandler handler = UE3JavaHttpRequestHandler.Instance;
		String[] szNone = new String[0];
		// Header names and values are passed as parallel arrays, and 1, 2 and 3 are the request
		// ids that appear in the lines. The echo has no headers, so X-Id never shows in the
		// response.
		assertTrue(handler.ProcessRequest(szUrl, "GET", null, new String[] { "X-Id" }, new String[] { "7" }, 1, false));
		assertTrue(handler.ProcessRequest(szUrl, "POST", "name=hero", szNone, szNone, 2, false));
		// With the last flag true, the expected line is HttpResponse with only the body size: "GET
		// /my path " is 3 + 1 + 8 + 1 = 13 bytes.
		assertTrue(handler.ProcessRequest(szUrl, "GET", null, szNone, szNone, 3, true));
		// An unknown method is refused with false, and no line for id 4 is expected among the last
		// three.
		assertFalse(handler.ProcessRequest(szUrl, "FETCH", null, szNone, szNone, 4, false));
		// Waits for the last request's line before stopping the server; the next check then needs
		// ids 1, 2 and 3 as the last three lines, in that order.
		assertTrue(Received("HttpResponse 3 200 13 bytes"));
		server.stop(0);
		assertEquals(Arrays.asList("HttpData 1 200 GET /my path ", "HttpData 2 200 POST /my path name=hero", "HttpResponse 3 200 13 bytes"),
			UE3NativeEngine.m_Received.subList(UE3NativeEngine.m_Received.size() - 3, UE3NativeEngine.m_Received.size()));
	}

	void Push(String szMessage)
	{
		// Sends a c2dm RECEIVE broadcast with "msg" and "title" extras, limited to this app's
		// package.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", szMessage).putExtra("title", "Notice");
		RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// Idling the main looper delivers the broadcast before Device.RunPushService is called.
		shadowOf(Looper.getMainLooper()).idle();
		Device.RunPushService();
	}

	@Test
	public void PushMessageIsShownAndABlankOneIsNot()
	{
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Push("   ");
		// Checked at once, with no waiting: a message of spaces only must give no notification.
		assertEquals(0, shadowOf(manager).size());
		Push(" Castle siege at 20:00 ");
		// Waits until the notification and the toast have both appeared.
		assertTrue(Device.WaitFor(() -> shadowOf(manager).size() == 1 && ShadowToast.shownToastCount() == 1));
		// The toast shows the message with its surrounding spaces trimmed.
		assertEquals("Castle siege at 20:00", ShadowToast.getTextOfLatestToast());
		assertEquals("Notice", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void KeyboardHandsTheTextOnOrCancels()
	{
		// The edit field is found as the first child of the first child of the content view, so
		// the cast depends on that layout nesting.
		EditTextEx edit = (EditTextEx) ((ViewGroup) ((ViewGroup) m_App.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		m_App.ShowKeyBoard("name");
		// Idles the main looper so that work posted there has run before visibility and text are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("name", edit.getText().toString());
		edit.setText("hero");
		// Enter hands on the edited text "hero", not the initial "name", and hides the field.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(Received("KeyboardText hero"));
		assertEquals(View.GONE, edit.getVisibility());

		m_App.ShowKeyBoard("knight");
		shadowOf(Looper.getMainLooper()).idle();
		// The editor's Done action also hands the text on, here the unchanged "knight".
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Received("KeyboardText knight"));

		m_App.ShowKeyBoard("mage");
		shadowOf(Looper.getMainLooper()).idle();
		// Back pressed before the input method cancels and reports the initial text "mage".
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(Received("KeyboardCancelled mage"));
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void EventWindowIsOpenOnlyInsideItsBounds()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The bounds are written in UTC, one hour either side of now.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long lNow = System.currentTimeMillis();
		String szHourAgo = format.format(new Date(lNow - 3600000));
		String szHourLater = format.format(new Date(lNow + 3600000));
		assertTrue(UE3Login.IsPossibleToEvent(szHourAgo, szHourLater));
		// A window that starts one hour from now is not open yet.
		assertFalse(UE3Login.IsPossibleToEvent(szHourLater, format.format(new Date(lNow + 7200000))));
		// An empty, null or unparsable end is expected to give false.
		assertFalse(UE3Login.IsPossibleToEvent(szHourAgo, ""));
		assertFalse(UE3Login.IsPossibleToEvent(null, szHourLater));
		assertFalse(UE3Login.IsPossibleToEvent(szHourAgo, "tomorrow"));
		// An unparsable start is expected to give true, as long as the end is later than now.
		assertTrue(UE3Login.IsPossibleToEvent("not a date", szHourLater));
	}
}
