/*
 * Holds login state in static fields (account ID, login type, logout flag, language, country code,
 * restart flag) and keeps the activity and its application context. SetUp stores the UE3JavaApp
 * and calls SetApplicationContext. IsPossibleToEvent checks whether the current time lies inside a
 * UTC window given as strings, parsing both ends with utcToLocalmillisecond.
 */
package com.privitix.darksavior.global;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UE3Login
{
	public static UE3JavaApp m_pUE3JavaApp;
	
	public static String m_szAccountID = "";
	public static int m_nLoginType = 0;
	public static int m_nLogOut = 0;
	public static String m_szLanguage = "";
	public static String m_szCountryCode = "";
	public static boolean m_flagRestart = false;
	
	public String m_szAuthIpAddress = "";
	public String m_szDownLoadAddress = "";

	static Context   m_ApplicationContext = null;
	static Activity  m_ApplicationActivity  = null;

	public void OnInit()
	{
		UE3JavaApp.Print("OnInit");	
	}
	
	public static void SetUpGoogleLogin(String szAccountID)
	{
		// Google login is recorded as login type 2.
		m_nLoginType = 2;
		m_szAccountID = szAccountID; 		
	}
	
	public static void SetUpLogin(String szAccountID,int nLoginType)
	{
		m_nLoginType = nLoginType;
		m_szAccountID = szAccountID; 
	}
	
	public static void SetApplicationContext(Activity ApplicationActivity)
	{
		m_ApplicationActivity = ApplicationActivity;
		// Keeps the application context as well as the activity; a null activity throws here.
		m_ApplicationContext = ApplicationActivity.getApplicationContext();
	}
	
	public void OnDestroy()
	{
		UE3JavaApp.Print("OnDestroy!");
	}
		
	public void SetUp(UE3JavaApp pUE3JavaApp,Activity ApplicationActivity)
	{
		m_pUE3JavaApp = pUE3JavaApp;
		SetApplicationContext(ApplicationActivity);
	
		UE3JavaApp.Print("SetUp!");
	}
	
	public Boolean OnLogin()
	{
		return true;
	}
	
	/**
	 * Returns true only when both strings are non-empty and start <= now <= end, with both bounds
	 * inclusive, compared as epoch milliseconds against System.currentTimeMillis. Null or empty
	 * input gives false, and an unparseable bound counts as 0.
	 */
	public static Boolean IsPossibleToEvent(String startUTCTime, String endUTCTime) {
		long startTime64 = 0;
		long endTime64 = 0;
		Boolean retFlag = false;

		if (startUTCTime !=null && !startUTCTime.equals("") &&
				endUTCTime !=null && !endUTCTime.equals("")
				) {

			startTime64 = utcToLocalmillisecond(startUTCTime);
			endTime64 = utcToLocalmillisecond(endUTCTime);

			long currentlocaltime =  System.currentTimeMillis();

			if( startTime64 <= currentlocaltime && currentlocaltime <= endTime64) {
				retFlag = true;
			} else {
				retFlag = false;
			}

		} else {
			retFlag = false;
		}

		return retFlag;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns epoch milliseconds, e.g. "1970-01-01
	 * 00:00:10" gives 10000. A parse failure prints the stack trace and returns 0.
	 */
	public static long utcToLocalmillisecond(String datetime   ){

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The input is a UTC time
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time = 0;

		try {
			Date parsedDate = sdf.parse(datetime);
			time = parsedDate.getTime();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
}
