/*
 * Callback contract for a game handler: activity lifecycle steps, key and touch input, and the
 * three SurfaceHolder.Callback events. The signatures match their Android counterparts, so an
 * activity or view can forward calls unchanged.
 */
package com.prirotor.lib;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * 游戏事件处理器：生命周期、按键、触屏与surface回调
 */
public interface GameEventHandler {

	void finish();

	void onRestart();

	void onResume();

	void onPause();

	void onStart();

	void onStop();

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);

	boolean onTouch(View view, MotionEvent event);

	void surfaceChanged(SurfaceHolder holder, int format, int w, int h);

	void surfaceCreated(SurfaceHolder holder);

	void surfaceDestroyed(SurfaceHolder holder);
}
