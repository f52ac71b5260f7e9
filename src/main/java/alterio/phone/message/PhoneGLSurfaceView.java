/*
 * Builds a GL surface whose renderer records the GPU's renderer, vendor and version strings into
 * shared static text when the surface is created. The frame and resize callbacks are empty, so
 * nothing is drawn.
 */
package alterio.phone.message;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhoneGLSurfaceView extends GLSurfaceView {
	/**
	 * Static, so PhoneMessage can read it without an instance. It stays empty until a GL surface
	 * has been created.
	 */
	public static String strMessage = "";
	PhoneRender mRenderer;
	
	public PhoneGLSurfaceView(Context context) {
		super(context);			
		getHolder().setFormat(PixelFormat.RGB_565);
		mRenderer = new PhoneRender();
		setRenderer(mRenderer);
	}
	
	class PhoneRender implements GLSurfaceView.Renderer {
		public void onDrawFrame(GL10 gl) {
			
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		    // The marker check keeps a recreated surface from appending the GPU block a second
		    // time.
		    if(!strMessage.contains("GPU信息")) {
	            strMessage += "GPU信息：\n";
	            strMessage += "\t渲染器：" + gl.glGetString(GL10.GL_RENDERER) + "\n";
	            strMessage += "\t供应商：" + gl.glGetString(GL10.GL_VENDOR) + "\n";
	            strMessage += "\t版本：" + gl.glGetString(GL10.GL_VERSION);
		    }
		}
	}
}
