/*
 * Runs the download screen: it scales its views from a 1280x720 design to the screen, hands them
 * and a message handler to the app-wide HttpFileDownLoadMgr singleton, checks free space, then
 * either unzips a pending file or starts downloading. The manager reports back through
 * HttpHandlerExtension. Code 10 records each finished file in shared preferences and starts the
 * next download. Once every file is done, it saves the version and the completion flag and returns
 * RESULT_OK. Failure codes save local data and either show an exit dialog or finish the main app
 * activity. onDestroy detaches the views and handler only if they still belong to this instance.
 */
package com.privitix.darksavior.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privitix.darksavior.global.common.HttpFileDownLoadMgr;

public class DownLoadActivity extends Activity
{
	/**
	 * Loaded from the "download" preference, which OnSaveLocalData writes from
	 * m_flagDownLoadComplete.
	 */
	public boolean	m_flagFullDownLoad	= false;
	private static final int DELAY_TIME = 2000;
    HttpHandlerExtension m_HttpHandlerExtension;

	/**
	 * Progress-bar layout params after scaling; the same object is given to the manager through
	 * SetDisplayConfig.
	 */
	private ViewGroup.MarginLayoutParams   m_lp;
	public int m_nWidth;
	public int m_nHeight;
	private RelativeLayout m_pLayOut;
	private ImageView m_pImageView;
	public int  m_nRendererType;

	public int                      m_nPlayCount	        = 0;
	public boolean		            m_flagDownLoadComplete	= false;
	public int	m_nPercent = 0;
	public int	m_nVersion;
	
	private TextView				m_DownLoadPercent;
	private TextView				m_DownLoadDisplay;
	private TextView				m_DownLoadDisplay1;
	private ImageView				m_DownLoadBar;	
	private float m_fWidthRatio	= 1.00f;		
	/**
	 * Set when the user confirms an exit dialog, so onPause then skips setting the manager's pause
	 * flag.
	 */
	private boolean m_flagBackButtonClicked = false;

	public boolean	m_flagPause	= false;
	public int      m_nImageCount   = 0;
	private boolean m_flagDownLoadStart=false;
	
	/**
	 * Counts progress messages (code 5) so that the background image advances only every 33 of
	 * them.
	 */
	public int		m_nPercentCount	= 0;

	public boolean	m_flagBackButton	= false;

	private boolean m_flagChangeImage=false;
	public void OnResizeViewContent()
    {
		m_DownLoadDisplay = (TextView) findViewById(R.id.text_download);
		m_DownLoadDisplay1 = (TextView) findViewById(R.id.text_downloaddisplay);
		m_DownLoadPercent = (TextView) findViewById(R.id.text_downloadpercent);
		m_DownLoadBar = (ImageView) findViewById(R.id.bar_download);
    	
		// Scale the layout from the 1280x720 design size to the screen
		Display display = getWindowManager().getDefaultDisplay(); 
		int nScreenWidth = display.getWidth();  
		int nScreenHeight = display.getHeight();
		UE3JavaApp.Print("nScreenWidth:"+nScreenWidth+" <=> nScreenHeight:"+nScreenHeight);
		// Example: on a 1920x1080 screen both ratios are 1.5, so a view 200 px wide with a 40 px
		// left margin becomes 300 px wide with a 60 px margin.
		float fWidthRatio = (float)display.getWidth()/1280.00f;
		float fHeightRatio = (float)display.getHeight()/720.00f;
   	    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_DownLoadDisplay.getLayoutParams();
   	    lp.leftMargin	= (int)(lp.leftMargin * fWidthRatio);
  	    lp.topMargin = (int)(lp.topMargin * fHeightRatio);
   	    lp.width = (int)(lp.width * fWidthRatio);
   	    lp.height	= (int)(lp.height * fHeightRatio);
   	    m_DownLoadDisplay.setLayoutParams(lp);
   	    
   	    lp = (ViewGroup.MarginLayoutParams) m_DownLoadDisplay1.getLayoutParams();
   	    lp.leftMargin	= (int)(lp.leftMargin * fWidthRatio);
  	    lp.topMargin = (int)(lp.topMargin * fHeightRatio);
   	    lp.width = (int)(lp.width * fWidthRatio);
   	    lp.height	= (int)(lp.height * fHeightRatio);
   	    m_DownLoadDisplay1.setLayoutParams(lp);
		// The bar keeps its scaled width and height in m_nWidth and m_nHeight as well as in m_lp.
		// It scales the bottom margin, not the top.
		m_lp = (ViewGroup.MarginLayoutParams) m_DownLoadBar.getLayoutParams();
	    m_nWidth = (int)(m_lp.width * fWidthRatio);
	    m_nHeight	= (int)(m_lp.height * fHeightRatio);
	    m_lp.width = m_nWidth;
	    m_lp.height = m_nHeight;
	    m_lp.leftMargin	= (int)(m_lp.leftMargin * fWidthRatio);
	    m_lp.bottomMargin = (int)(m_lp.bottomMargin * fHeightRatio);
	    m_DownLoadBar.setLayoutParams(m_lp);
   	    
   	    lp = (ViewGroup.MarginLayoutParams) m_DownLoadPercent.getLayoutParams();
   	    lp.leftMargin	= (int)(lp.leftMargin * fWidthRatio);
  	    lp.bottomMargin = (int)(lp.bottomMargin * fHeightRatio);
   	    lp.width = (int)(lp.width * fWidthRatio);
   	    lp.height	= (int)(lp.height * fHeightRatio);
   	    m_DownLoadPercent.setLayoutParams(lp);
    }
	
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.downloadlayout);
        m_pLayOut		= (RelativeLayout) findViewById(R.id.szDownloadLayout);
        m_pImageView		= (ImageView) findViewById(R.id.szDownLoadLayoutImage);

        UE3JavaApp.SetActivityStep(18);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		OnLoadLocalData();
		Display display = getWindowManager().getDefaultDisplay(); 
		int nScreenWidth = display.getWidth();  
		int nScreenHeight = display.getHeight();
		// Setup runs only in landscape. In portrait no handler is created, so onPause and
		// onDestroy skip all manager calls.
		if(nScreenWidth>=nScreenHeight)
		{
			OnResizeViewContent();
	        if(m_HttpHandlerExtension==null)
	        {
	            m_HttpHandlerExtension = new HttpHandlerExtension();
	            m_HttpHandlerExtension.m_pActivity= this;
	            // Registers this screen as the receiver of the manager's status messages. Only the
	            // first handler is created, because of the null check.
	            HttpFileDownLoadMgr.getInstance().m_ParentCallBackHandler=m_HttpHandlerExtension;
	        }
	        HttpFileDownLoadMgr.getInstance().SetDisplayConfig(m_DownLoadPercent,m_DownLoadBar,m_lp);
	        HttpFileDownLoadMgr.getInstance().m_DownLoadDisplay=m_DownLoadDisplay;
	        HttpFileDownLoadMgr.getInstance().m_DownLoadDisplay1=m_DownLoadDisplay1;
			// Requires the download size plus a 250 MB margin. Example: a 100 MB file needs 350
			// MB. With 300 MB free the shortfall is 50 MB, shown as 50+1 = 51M, because integer
			// division followed by +1 always rounds up.
			long lDownLoadFileSize=HttpFileDownLoadMgr.getInstance().m_nDownLoadFileSize+(1024*1024*250);
			long lStorageFreeSpaceBytes = GetStorageFreeSpaceBytes();
			if(lStorageFreeSpaceBytes < lDownLoadFileSize)
			{
				int  nMegaBytes = (int)((lDownLoadFileSize - lStorageFreeSpaceBytes) / (1024*1024)+1);
				String szMessage = "NOT Free Space Memory! DownLoad File Fail!\nNeed Space Memory :"+nMegaBytes+"M";
				OnExitMessage(szMessage, true);
			}
			else
			{
				String szZipFile = HttpFileDownLoadMgr.getInstance().GetCurrentDownLoadFile();
				if(szZipFile!=""){
					// Status 2 means unzipping a file that is already downloaded, and status 1
					// means downloading. The handler's code 5 branch reads this value.
					HttpFileDownLoadMgr.getInstance().m_nFileStatusType=2;
					HttpFileDownLoadMgr.getInstance().OnUnZipFileStart(szZipFile);
				}else{
					HttpFileDownLoadMgr.getInstance().m_nFileStatusType=1;
					HttpFileDownLoadMgr.getInstance().StartDownLoad();
				}
				UE3JavaApp.Print("DownLoad onCreate downtype:"+HttpFileDownLoadMgr.getInstance().m_nFileStatusType);
				OnShowNextBackGroundImage();
			}
		}
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if(m_HttpHandlerExtension!=null){
        	// Every pause stops the manager, including the one caused by finish() after an exit
        	// dialog.
        	HttpFileDownLoadMgr.getInstance().OnStop();
        	if(m_flagBackButtonClicked==false)
        	{
        		HttpFileDownLoadMgr.getInstance().m_flagPause=true;
        	}
            UE3JavaApp.Print("down onPause");
	        // Leaving this screen before the download completes finishes the main app activity as
	        // well.
	        if(m_flagDownLoadComplete==false)
	        {
	        	 UE3JavaApp.UE3JavaAppActivity.finish();
        	}
        }

    }
    
    @Override
    protected void onResume()
    {
         super.onResume();
         if(m_flagDownLoadComplete==true)
         {
         }
         UE3JavaApp.Print("down onResume:"+HttpFileDownLoadMgr.getInstance().m_flagStop);
         
     }

     @Override
     protected void onDestroy() {
    	 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	 // The manager is app-wide: it lets go of this screen's handler and views
    	 if(m_HttpHandlerExtension!=null && HttpFileDownLoadMgr.getInstance().m_ParentCallBackHandler==m_HttpHandlerExtension)
    	 {
    		 HttpFileDownLoadMgr.getInstance().m_ParentCallBackHandler=null;
    		 HttpFileDownLoadMgr.getInstance().SetDisplayConfig(null,null,m_lp);
    		 HttpFileDownLoadMgr.getInstance().m_DownLoadDisplay=null;
    		 HttpFileDownLoadMgr.getInstance().m_DownLoadDisplay1=null;
    	 }
         super.onDestroy();
     }

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean	flag = true;
		// The back key is always consumed here, and the user is asked through a cancellable
		// dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			{
			    m_flagBackButton = true;
				OnExitMessage("Stop DownLoad?", false);
			}
		else
			flag	= super.onKeyUp( keyCode, event );
			
		return	flag; 
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
	    boolean	flag = super.onTouchEvent( event );
	    return	flag; 
	}
	
	public void OnLoadLocalData()
	{
		// Defaults apply when nothing has been saved yet: not downloaded, version 0, renderer type
		// -1.
		SharedPreferences pref = this.getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
    	m_flagFullDownLoad = pref.getBoolean("download", false);
    	m_nVersion = pref.getInt("nVersion", 0);
    	m_nRendererType = pref.getInt("RendererType", -1);
	}
	
	public void OnSaveLocalData()
	{
		SharedPreferences pref = this.getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
	    if (pref != null) 
	    {
	        Editor edit = pref.edit();
	        edit.putBoolean("download",this.m_flagDownLoadComplete);
	        edit.putInt("nVersion",this.m_nVersion);
			Logger.LogOut("DownLoadActivity OnSaveLocalData nVersion:"+this.m_nVersion+" m_flagDownLoadComplete:"+this.m_flagDownLoadComplete);
	        // commit() writes synchronously, so the values are stored before the caller goes on to
	        // finish an activity.
	        edit.commit();
	    }
	}
	
	public long GetStorageFreeSpaceBytes()
	{
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());  
		  stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());  
		  // Both factors are cast to long before multiplying, so block size times block count
		  // cannot overflow int on large storage.
		  long bytesAvailable  = (long)stat.getBlockSize() *(long)stat.getFreeBlocks();
		  UE3JavaApp.Print(" - bytesAvailable: "+bytesAvailable);
		  return bytesAvailable;
	}
	
	private void OnExitMessage(String szMessage,boolean flagFourceExit)
	{
		final String message = szMessage;
		// The Handler is bound to the calling thread's looper; posting shows the dialog on a later
		// pass of that loop.
		Handler mHandler = new Handler();
		if(flagFourceExit==true)
		{
			final DownLoadActivity activity = this;
		    mHandler.post(new Runnable() { 
		        public void run() {
		            // With forced exit the dialog cannot be cancelled and OK is the only way out.
		            // OK stops the manager and closes this screen.
		            new AlertDialog.Builder(activity).setTitle("The Master Of Plunder").setMessage(message)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int whichButton) 
		            	{
		            		m_flagBackButtonClicked = true;
		            		HttpFileDownLoadMgr.getInstance().OnStop();
		                	DownLoadActivity.this.finish();
		            	} 
		          }).setCancelable(false).show();
	        }});
		}
		else
		{
			final DownLoadActivity activity = this;
		    mHandler.post(new Runnable() { 
		        public void run() {
		            // With NO or a cancel the dialog simply closes and the download keeps running.
		            new AlertDialog.Builder(activity).setTitle("The Master Of Plunder").setMessage(message)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {
		            	public void onClick(DialogInterface dialog, int whichButton) 
		            	{
		            		m_flagBackButtonClicked = true;
		            		HttpFileDownLoadMgr.getInstance().OnStop();
		                	DownLoadActivity.this.finish();
		            	} 
		          }).setNegativeButton("NO", null).show();
		            // Runs right after show() returns, not when the user answers.
		            m_flagBackButton = false;
	        }});

		}
	}
	
	private void GoToMainActivity()
	{
		// The manager is stopped before the result is set and this screen finishes; activity step
		// 19 follows step 18 from onCreate.
		HttpFileDownLoadMgr.getInstance().OnStop();
		UE3JavaApp.SetActivityStep(19);
		Intent intent = new Intent(DownLoadActivity.this,UE3JavaApp.class);
		setResult(Activity.RESULT_OK, intent);
		DownLoadActivity.this.finish();
	}
	
	private final class HttpHandlerExtension extends Handler {
         /**
          * Set by onCreate right after construction; every case calls back into this activity
          * through it.
          */
         public DownLoadActivity m_pActivity;
     	@Override
     	public void handleMessage(Message msg) {
    		 // Code 0 changes the image, 1 is a network failure, 2, 11 and 12 save and close the
    		 // app, 3 ends file type 1 at once, 5 is progress and 10 is a finished file.
    		 switch (msg.what) 
    		 {
				case 0: {
					m_pActivity.OnShowNextBackGroundImage();
					break;
				}
    		 	case 1:
    		 	{
    		 		m_pActivity.OnSaveLocalData();
    		 		m_pActivity.OnExitMessage("Cannot Down Load!\nPlease..Check Network Line\n Try Again pls", true);
            		break;
    		 	}
				case 2:
				{	
					m_pActivity.OnSaveLocalData();
					UE3JavaApp.UE3JavaAppActivity.finish();
				}
				break;
				case 3: {
					if(HttpFileDownLoadMgr.getInstance().m_nDownLoadFileType==1) {
		   	   		 m_pActivity.m_flagDownLoadComplete = true;
		   	   		 GoToMainActivity();
					}
					break;
				}
	        	case 5:
	        	{
	        		if(HttpFileDownLoadMgr.getInstance().m_nFileStatusType==2||HttpFileDownLoadMgr.getInstance().m_nDownLoadFileType==1)
	        		{

	        		}
	        		else
	        		{
	        			m_nPercentCount++;
	        			// The first change comes after 34 messages. Subtracting 33 leaves 1, so
	        			// each later change comes after 33 more.
	        			if(m_nPercentCount>33)
	        			{
				        	m_pActivity.OnShowNextBackGroundImage();
				        	m_nPercentCount-=33;
	        			}
	        		}
	        		break;
	        	}
    		 	case 10:
    	    	{
		   	   		String szZipFile = HttpFileDownLoadMgr.getInstance().GetCurrentDownLoadFile();
		   	   		// Logs the finished file before IsAllDownLoad decides whether another download
		   	   		// starts.
		   	   		m_pActivity.OnSaveLoadDownloadCompleteFile(szZipFile);
		   	   		
					m_nPercentCount = 0;
    	    		if(HttpFileDownLoadMgr.getInstance().IsAllDownLoad()==false)
    	    		{
       		   	   		m_pActivity.OnShowNextBackGroundImage();
    	    			HttpFileDownLoadMgr.getInstance().m_nFileStatusType=1;
    	    			HttpFileDownLoadMgr.getInstance().StartDownLoad();
    	    		}
    	    		else
    	    		{
			   	    		// The manager's version is copied before saving, so the stored
			   	    		// nVersion matches the completed set.
			   	    		m_pActivity.m_nVersion = HttpFileDownLoadMgr.getInstance().m_nVersion;
			   	    		m_pActivity.m_flagDownLoadComplete = true;
	    	   		 		m_pActivity.OnSaveLocalData();
			   	   	   		GoToMainActivity();
    	    		}
    	    		break;
    	    	}
                case 11:
                case 12:
                {	
                    m_pActivity.OnSaveLocalData();
                    UE3JavaApp.UE3JavaAppActivity.finish();
                    break;
                }
    		 }
            UE3JavaApp.Print("Down HttpHandlerExtension message:"+msg.what);
         }
         
    };
	  
	public void OnShowNextBackGroundImage()
	{
	   	return;
	}

	//Display Image
	public void OnDisplayImageView(int nIndex)
	{
		if(m_flagChangeImage==true) {
			// Builds an android.resource URI for a drawable named loadingsplash followed by the
			// index, for example loadingsplash3. Nothing happens unless m_flagChangeImage is true.
			String uriPath = "android.resource://" + getPackageName() + "/drawable/loadingsplash"+nIndex;
			Uri uri = Uri.parse(uriPath);
			final Uri uri2=uri;
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
                public void run() {
        			// The view is looked up again inside the posted task and used only if it is
        			// found.
        			ImageView pImageView	= (ImageView) findViewById( R.id.szDownLoadLayoutImage );
        			if(pImageView!=null) {
        	    		pImageView.setScaleType(ScaleType.FIT_CENTER);
        	    		pImageView.setImageURI(uri2);
        			}
                }});
		}
	}
	
	public int OnLoadDownloadCompleteFileCount()
	{
		SharedPreferences pref = this.getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
	    int nDownLoadCompleteFileCount = 0;

	    if (pref != null) 
	    {
	    	nDownLoadCompleteFileCount = pref.getInt("nDownLoadCompleteFileCount", 0);
	    }
	    
	    return nDownLoadCompleteFileCount;
	}

	/**
	 * Appends one entry per call. If the stored count is 2, it writes key DownLoadCompleteFile_2
	 * and sets the count to 3. Repeated file names are stored again.
	 */
	public void OnSaveLoadDownloadCompleteFile(String szZipFile)
	{
		int nDownLoadCompleteFileCount = this.OnLoadDownloadCompleteFileCount();
		SharedPreferences pref = this.getSharedPreferences("VGameLocalData", Context.MODE_PRIVATE);
        Editor edit = pref.edit();
        String szName = "DownLoadCompleteFile_"+nDownLoadCompleteFileCount;
        nDownLoadCompleteFileCount++;
        edit.putInt("nDownLoadCompleteFileCount", nDownLoadCompleteFileCount);
        edit.putString(szName, szZipFile);
        edit.commit();
	}
}
