/*
 * Provides a single-line text field whose keyboard does not go full-screen. After SetUE3JavaApp,
 * Enter on key-down and the keyboard's Done action call HideKeyBoard(false), and Back released
 * before the keyboard handles it calls HideKeyBoard(true). SetUE3JavaApp must be called before
 * use, since onKeyPreIme also uses the stored app.
 */
package com.privitix.darksavior.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

@SuppressLint("NewApi")
class EditTextEx extends EditText 
{
	private UE3JavaApp m_pUE3JavaApp = null;
	public EditTextEx(Context context) 
	{
		super(context);
		setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		setSingleLine(true);
	}

	public void SetUE3JavaApp(UE3JavaApp pUE3JavaApp)
	{
		m_pUE3JavaApp = pUE3JavaApp;
		this.setOnKeyListener(
	              new View.OnKeyListener() {
	              @Override
	              public boolean onKey(View v, int keyCode, KeyEvent event) {
	            	  boolean	flag	= false;
	            	  Logger.LogOut("KeyboardText keyCode:"+keyCode+" event:"+event);
	            	  // Only key-down is handled, so one Enter press hides the keyboard once;
	            	  // returning true consumes it.
	            	  if( event.getAction() == KeyEvent.ACTION_DOWN ) 
	            	  {
		            		Logger.LogOut("KeyboardText keyCode:"+keyCode+" event:"+event);
		            		//Enter
	            	        if (keyCode == KeyEvent.KEYCODE_ENTER)
	            	        {
	            	        	m_pUE3JavaApp.HideKeyBoard(false);
	            	        	flag = true;
	            	        }
	            	  }
	            	  return flag;
	              }
	        });
		this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		 	public boolean onEditorAction(TextView v, 
			            int actionId, KeyEvent event) {
		 		boolean flag	= false;
			 	Logger.LogOut("onEditorAction actionId:"+actionId+" event:"+event);
		 		// Other editor actions return false and keep their default handling.
		 		if (actionId == EditorInfo.IME_ACTION_DONE) {
	  	        	m_pUE3JavaApp.HideKeyBoard(false);
	  	        	flag = true;
		 		}
			    return flag;
			 }
			});
  	 }
	
	   @Override
	   public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		   Logger.LogOut("onKeyPreIme "+keyCode+":"+event);
		   if (event.getAction() == KeyEvent.ACTION_UP) {
	            switch (keyCode) {
	                case KeyEvent.KEYCODE_BACK:
	                    //Perform Back Button Action
	                	m_pUE3JavaApp.HideKeyBoard(true);
	                    break;
	                default:
	                    break;
	            }
	        }
	        // Back is still passed to the default handling after the keyboard is hidden.
	        return super.onKeyPreIme(keyCode, event);
	    }
}
