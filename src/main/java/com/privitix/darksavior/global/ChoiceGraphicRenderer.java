/*
 * Turns the strings the GL device reports into one of the four RENDERER_ codes and passes that
 * code, with the renderer name, to RendererActivity.OnChoiceGraphic on the UI thread.
 */
package com.privitix.darksavior.global;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reads what the GL device reports once its surface exists, and chooses the renderer type from
 * the texture compression it supports: the resources to download depend on it.
 */
class ChoiceGraphicRenderer implements GLSurfaceView.Renderer
{
	public static final int RENDERER_ETC = 0;
	public static final int RENDERER_DXT = 1;
	public static final int RENDERER_ATITC = 2;
	public static final int RENDERER_PVRTC = 3;

	private RendererActivity	m_pActivity;
	private int					m_nWidth;
	private int					m_nHeight;
	private boolean				m_flagChoice = false;

	public ChoiceGraphicRenderer( RendererActivity pActivity , int nWidth , int nHeight )
	{
		m_pActivity = pActivity;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
	}

	@Override
	public void onSurfaceCreated( GL10 gl , EGLConfig config )
	{
		// A GL surface can be created again; this flag makes the reading and the callback happen
		// once for each renderer object.
		if( m_flagChoice )
		{
			return;
		}
		m_flagChoice = true;

		String szVendor = gl.glGetString( GL10.GL_VENDOR );
		final String szRenderer = gl.glGetString( GL10.GL_RENDERER );
		String szExtensions = gl.glGetString( GL10.GL_EXTENSIONS );
		UE3JavaApp.Print( "GL " + szVendor + " / " + szRenderer + " " + m_nWidth + "x" + m_nHeight );

		// A null extension string is read as empty, which matches no extension and gives
		// RENDERER_ETC.
		final int nRendererType = GetRendererType( szExtensions == null ? "" : szExtensions );
		// onSurfaceCreated runs on the GL thread, so the activity is called through runOnUiThread
		// with the captured final values.
		m_pActivity.runOnUiThread( new Runnable() {
			public void run()
			{
				m_pActivity.OnChoiceGraphic( nRendererType , szRenderer );
			}
		});
	}

	/**
	 * The tests run in order and contains matches substrings, so a device listing both s3tc and
	 * pvrtc gets RENDERER_DXT; "GL_OES_compressed_ETC1_RGB8_texture" matches none and gives
	 * RENDERER_ETC (0).
	 */
	static int GetRendererType( String szExtensions )
	{
		if( szExtensions.contains( "GL_EXT_texture_compression_s3tc" ) || szExtensions.contains( "GL_EXT_texture_compression_dxt1" ) )
		{
			return RENDERER_DXT;
		}
		if( szExtensions.contains( "GL_AMD_compressed_ATC_texture" ) || szExtensions.contains( "GL_ATI_texture_compression_atitc" ) )
		{
			return RENDERER_ATITC;
		}
		if( szExtensions.contains( "GL_IMG_texture_compression_pvrtc" ) )
		{
			return RENDERER_PVRTC;
		}
		return RENDERER_ETC;
	}

	@Override
	public void onSurfaceChanged( GL10 gl , int nWidth , int nHeight )
	{
		gl.glViewport( 0 , 0 , nWidth , nHeight );
	}

	@Override
	public void onDrawFrame( GL10 gl )
	{
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
	}
}
