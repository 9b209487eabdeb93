/*
 * Receives push messages and registration events for the app. Registration and unregistration are
 * both passed to UE3JavaApp.GCMRegistered, the latter with an empty ID. A received message with a
 * non-blank "msg" extra becomes a status-bar notification, a toast and a vibration. The trimmed
 * text is stored in m_szGCMMessage, which the handler reads later to build the toast.
 */
package com.privitix.darksavior.global;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService 
{
	
	/**
	 * Holds the last message text: onMessage writes it and m_handler reads it when its toast runs,
	 * so a newer message arriving before then changes what that toast shows.
	 */
	String m_szGCMMessage;
	
   public GCMIntentService()  { 
        super("YOUR_GCM_SENDER_ID");
   }
   
   public void onReceive(Context context, Intent intent) {
   }
   
   @Override
   protected void onRegistered(Context context, String registrationId) {
        UE3JavaApp.GCMRegistered(context, registrationId);
   }
   
   @Override
   protected void onUnregistered(Context context, String registrationId) {
	   UE3JavaApp.GCMRegistered(context, "");
   }
   
   @Override
   protected void onMessage(Context context, Intent intent) {
	   // Only the RECEIVE action is handled; other actions are ignored.
	   if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
           
			      m_szGCMMessage = intent.getExtras().getString("msg");
			      String szTitle = intent.getExtras().getString("title");
			      
			      if (m_szGCMMessage == null) {
			           return;
			      }
			      
			      // Trimming first means a message made only of spaces is dropped like an empty
			      // one.
			      m_szGCMMessage = m_szGCMMessage.trim();
				  
			      if(!m_szGCMMessage.isEmpty()) {
				           // A missing or empty title falls back to a fixed notice title.
				           if (szTitle == null || szTitle.isEmpty()) {
				                szTitle = "The Master Of Plunder Notice"; 
				           }
				           
				           OnNotifyMessage(context, szTitle, m_szGCMMessage);
			      }		
		   }
   }
   
   void OnPlaySound(Context context)
   {
   }
   
   @Override
   protected void onError(Context context, String errorId) {
   }
   
   @Override
   protected boolean onRecoverableError(Context context, String errorId) {
       return super.onRecoverableError(context, errorId);
   }
   
   	 /**
   	  * The handler is created along with the service on the main thread, so it runs messages there
   	  * rather than on the thread that calls OnNotifyMessage.
   	  */
   	 private Handler m_handler = new Handler()
	 {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            Context context = getApplicationContext();
	            CharSequence text = m_szGCMMessage;
	            int duration = Toast.LENGTH_LONG;
	            
	            Toast toast = Toast.makeText(context, text, duration);
	            toast.show();
	        };
	    };
   
	public void OnNotifyMessage(Context context, String szTitle, String szMessage) 
	{
	       NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	       Notification notification = new Notification(R.drawable.icon,
	                                            szTitle, 
	                                            System.currentTimeMillis());
	       
	       // Auto-cancel removes the notification once it is tapped, and tapping it opens
	       // UE3JavaApp.
	       notification.flags |= Notification.FLAG_AUTO_CANCEL;
	       
	       Intent intent = new Intent(getApplicationContext(), UE3JavaApp.class);
	       PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
	                                                               0, 
	                                                               intent,
	                                                               0);
	        
	       notification.setLatestEventInfo(getApplicationContext(), szTitle, szMessage, contentIntent);       
	       // The notification is new, so number goes from 0 to 1 on every message.
	       notification.number += 1;
	       // The fixed ID 0 makes each message replace the previous notification instead of adding
	       // another.
	       notificationManager.notify(0, notification); 
	       
	       // Show the message as a toast on the main thread
	       Thread mThread = new Thread(new Runnable() {
	            public void run() {
	                m_handler.sendEmptyMessage(0);
	                return;
	            }
	         });
	       
	         mThread.start();    
	         
	         Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	         if (vibrator.hasVibrator()) {
	                 // Vibrates for 1000 ms, and only on devices that have a vibrator.
	                 vibrator.vibrate(1000);
	         }
	     }
   
}
