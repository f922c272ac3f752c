/*
 * A SurfaceView that passes its surface lifecycle callbacks, touch events and key events to the
 * GameEventHandler it is given when constructed. Every forward is skipped when the handler is
 * null. Touch forwarding can be turned off and on again through TOUCH_LISTEN_FLAG, which starts
 * on. Only key down and key up actions are forwarded.
 */
package com.prirotor.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameSurfaceView extends SurfaceView implements
	SurfaceHolder.Callback, View.OnKeyListener {

	private final String TAG = "GameSurfaceView";

	private GameEventHandler eventHandler;
	/**
	 * Starts true, so touches are forwarded from construction until removeOnTouchListener is
	 * called.
	 */
	private boolean TOUCH_LISTEN_FLAG = true;

	/**
	 * 构造函数
	 *
	 * @param eventHandler
	 *            游戏主循环线程
	 */
	public GameSurfaceView(Context context, GameEventHandler eventHandler) {
		super(context);

		// 添加SurfaceHolder监听
		getHolder().addCallback(this);

		getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU); // 开启硬件水平加速

		// 指定游戏事件处理器
		this.eventHandler = eventHandler;

		// 设置键盘事件
		setOnKeyListener(this);
	}

	/**
	 * 当利用canvas绘制的SurfaceView大小发生变化时的回调函数。该函数在游戏生命周期中至少被调用一次，即游戏初始化时
	 *
	 * @param holder
	 *            　SurfaceHolder对象
	 * @param format
	 *            　绘图缓冲格式
	 * @param w
	 *            　绘图区宽度
	 * @param h
	 *            　绘图区高度
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (eventHandler != null)
			eventHandler.surfaceChanged(holder, format, w, h);
	}

	/**
	 * 当利用canvas绘制的SurfaceView创建时的回调函数
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (eventHandler != null)
			eventHandler.surfaceCreated(holder);
	}

	/**
	 * 当利用canvas绘制的SurfaceView大小发生销毁时的回调函数
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (eventHandler != null)
			eventHandler.surfaceDestroyed(holder);
	}

	/**
	 * 触屏事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (TOUCH_LISTEN_FLAG && eventHandler != null) {
			eventHandler.onTouch(this, event);
		}
		// Returns true even when forwarding is off or there is no handler. The view therefore
		// keeps consuming the gesture and still receives the move and up events that follow.
		return true;
	}

	/**
	 * 键盘事件
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Stays true for down and up even when the handler is null. Other actions, such as
		// ACTION_MULTIPLE, return false so they are left to other handling.
		boolean callOk = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (eventHandler != null)
				eventHandler.onKeyDown(keyCode, event);

		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (eventHandler != null)
				eventHandler.onKeyUp(keyCode, event);

		} else {
			callOk = false;
		}

		return callOk;
	}

	/**
	 * 增加触摸屏监听
	 */
	public void addOnTouchListener() {
		TOUCH_LISTEN_FLAG = true;
	}

	/**
	 * 屏蔽触摸监听
	 */
	public void removeOnTouchListener() {
		// This only stops forwarding; onTouchEvent still consumes every touch.
		TOUCH_LISTEN_FLAG = false;
	}

}
