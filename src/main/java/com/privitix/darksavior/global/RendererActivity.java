package com.privitix.darksavior.global;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;

/**
 * Shows a GL view for choosing a renderer. The choice goes back to UE3JavaApp through
 * OnChoiceGraphic.
 */
public class RendererActivity extends Activity 
{
	/*===========================================================================
	 * Variable define list
	 *===========================================================================*/
	private GLSurfaceView				m_pGLView;

	/*===========================================================================
	 * Function List
	 *===========================================================================*/
	/**
	 * Called when the activity is starting.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	//	Super
        super.onCreate(savedInstanceState);

        //	Get the display size and create the GL view
        Display pDisplay = getWindowManager().getDefaultDisplay();
        // The display size is read once at creation and passed to the renderer's constructor.
        // Nothing here updates it afterwards.
        int nWidth = pDisplay.getWidth();
        int nHeight = pDisplay.getHeight();
		m_pGLView = new GLSurfaceView( this );

        //	Set the renderer to our ChoiceGraphicRenderer
		m_pGLView.setRenderer( new ChoiceGraphicRenderer( this , nWidth , nHeight ) );
		setContentView( m_pGLView );

		//	Set Activity Step
		UE3JavaApp.SetActivityStep( 12 );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
    	//	Super
        super.onResume();
        // GLSurfaceView has to be told about resume and pause so it can restart or stop its render
        // thread with the activity.
        m_pGLView.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
    	//	Super
        super.onPause();
        m_pGLView.onPause();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	//	Super
        super.onDestroy();
    }

	/*===========================================================================
	 * User functions
	 *===========================================================================*/
	/**
	 * Returns the chosen renderer to the main activity and closes this one.
	 * @param nRendererType chosen renderer type
	 * @param szRendererName chosen renderer name
	 */
    public void OnChoiceGraphic( int nRendererType , String szRendererName )
    {
		// These two extras are the only way the chosen renderer leaves this activity, so the
		// caller depends on these key names.
		Intent i = new Intent( this , UE3JavaApp.class );
		i.putExtra( "nRendererType" , nRendererType );
		i.putExtra( "szRendererName" , szRendererName );
        setResult(Activity.RESULT_OK, i);
		UE3JavaApp.SetActivityStep( 13 );
		finish();
    }
}
