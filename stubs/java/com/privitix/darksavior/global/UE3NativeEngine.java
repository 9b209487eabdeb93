package com.privitix.darksavior.global;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine library, which is not part of this project. It receives
 * what UE3JavaApp hands the engine and keeps each call as a line in m_Received, where a run reads
 * it.
 */
public final class UE3NativeEngine
{
	public static final List<String> m_Received = new ArrayList<String>();

	private static void Receive(String szLine)
	{
		synchronized (m_Received)
		{
			m_Received.add(szLine);
		}
		System.out.println("engine: " + szLine);
	}

	public static void NativeCallback_StartEngine(Activity activity)
	{
		Receive("StartEngine " + activity.getClass().getSimpleName() + " account=" + UE3Login.m_szAccountID + " type=" + UE3Login.m_nLoginType);
	}

	public static void NativeCallback_PurchaseComplete(boolean bSuccess, String szProductID, String szReceipt)
	{
		Receive("PurchaseComplete " + bSuccess + " " + szProductID + " " + szReceipt);
	}

	public static void NativeCallback_ProcessProductList(int nCount, String[] szIDs, String[] szNames, String[] szDescriptions, String[] szPrices)
	{
		Receive("ProductList " + nCount + " " + Arrays.toString(szIDs));
	}

	public static void NativeCallback_ProcessHttpResponse(int nStatusCode, String[] szHeaderNames, String[] szHeaderValues, byte[] Content, int nRequestNumber)
	{
		Receive("HttpResponse " + nRequestNumber + " " + nStatusCode + " " + (Content == null ? 0 : Content.length) + " bytes");
	}

	public static void NativeCallback_ReceiveHttpData(int nRequestNumber, int nStatusCode, String szContent)
	{
		Receive("HttpData " + nRequestNumber + " " + nStatusCode + " " + szContent);
	}

	public static void NativeCallback_KeyboardFinished(String szText, boolean bCancelled)
	{
		Receive((bCancelled ? "KeyboardCancelled " : "KeyboardText ") + szText);
	}

	public static void NativeCallback_GCMRegistered(String szRegistrationID)
	{
		Receive("GCMRegistered " + szRegistrationID);
	}
}
