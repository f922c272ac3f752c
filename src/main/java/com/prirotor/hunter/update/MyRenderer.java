/*
 * A GL renderer that, once its surface is created, reads the driver's renderer, vendor and version
 * strings, saves each in default preferences under the Api keys and logs them; drawing frames and
 * resizing do nothing.
 */
package com.prirotor.hunter.update;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.prirotor.hunter.update.util.PreferenceUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Uses MainActivity's static context, which must be set before the surface is created;
        // each string is committed through its own editor.
        PreferenceUtil.getDefaultEditor(MainActivity.context).putString(Api.GL_RENDERER, gl.glGetString(GL10.GL_RENDERER)).commit();
        PreferenceUtil.getDefaultEditor(MainActivity.context).putString(Api.GL_VENDOR, gl.glGetString(GL10.GL_VENDOR)).commit();
        PreferenceUtil.getDefaultEditor(MainActivity.context).putString(Api.GL_VERSION, gl.glGetString(GL10.GL_VERSION)).commit();

        Log.d("SystemInfo", "GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
        Log.d("SystemInfo", "GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
        Log.d("SystemInfo", "GL_VERSION = " + gl.glGetString(GL10.GL_VERSION));
    }

}
