// Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView with no renderer, which
// keeps the EGL config it was asked for.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	/** red, green, blue, alpha, depth, stencil sizes asked for. */
	public int[] eglConfig;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
		super.setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
		eglConfig = new int[] {red, green, blue, alpha, depth, stencil};
	}
}
