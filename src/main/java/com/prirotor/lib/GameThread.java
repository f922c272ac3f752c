/*
 * A GameEventHandler that runs the game loop on its own thread and drives the game through Natives
 * calls. The first surfaceChanged that comes with a holder starts the thread. Each frame then
 * locks the canvas, runs NativeInit once, updates the client canvas, sends the pending touch moves
 * and queued keys, calls NativeRender, posts the canvas and caps the rate at 60 fps. The UI thread
 * hands work to the loop through shared fields: the pausing and resuming flags, currentEvent1 and
 * currentEvent2, and the keyEvents queue. finish ends the loop, which then calls NativeQuit.
 */
package com.prirotor.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.PhoneInfo;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 主线程
 */
public class GameThread implements Runnable, GameEventHandler {

	private static int sysEventSize = 0;
	private static int exeEventSize = 0;

	// 逻辑帧操作
	private boolean resuming = false;
	/**
	 * While set by onPause, the loop only sleeps in 500 ms steps and draws nothing.
	 */
	private boolean pausing = false;

	/**
	 * Only read while resuming is true, to hold off drawing for 600 ms after a resume.
	 */
	long resumingTime = System.currentTimeMillis();
	long pausingTime = 0;

	// FPS
	int fps = 0;
	private int fpsFrame;
	private long startShowFps;

	// 绘图
	private boolean updateCanvas; // 是否更新绘图区域
	private int surfaceW, surfaceH; // 缓冲区图层大小
	private SurfaceHolder surfaceHolder; // surface持有者
	private boolean runApp; // 游戏线程运行标志
	private int mainDelay; // 游戏主循环休眠时间

	//
	private boolean GAME_ACTION_FLAG = false; // 游戏事件标志：初始化完毕之后才能触发游戏事件

	//
	private TouchEvent currentEvent1 = new TouchEvent(3, 0, 0, 1);
	/**
	 * Latest unsent move for pointers 1 and 2. An action value of 3 marks "nothing pending", since
	 * the loop only sends when the action equals ACTION_MOVE.
	 */
	private TouchEvent currentEvent2 = new TouchEvent(3, 0, 0, 2);
	private int cpuNumCores;

	/**
	 * Shared static Paint passed to NativeUpdateClientCanvas on every frame.
	 */
	public static Paint paint = new Paint();

	/**
	 * 构造函数
	 */
	public GameThread() {
	}

	/**
	 * 游戏退出操作
	 */
	@Override
	public void finish() {
		// The loop exits at its next check of runApp and then calls NativeQuit on the game thread.
		runApp = false;
	}

	/**
	 * 生命周期管理：restart
	 */
	@Override
	public void onRestart() {
	}

	/**
	 * 生命周期管理：resume
	 */
	@Override
	public void onResume() {
		// Acts only after a pause, so a resume without an earlier pause does nothing. The paused
		// time is passed in milliseconds: paused at 10000 and resumed at 13500 gives 3500.
		if (pausing) {
			pausing = false;
			resuming = true;
			resumingTime = System.currentTimeMillis();
			Cocos2dxHelper.resumeAllEffects();
			Cocos2dxHelper.resumeBackgroundMusic();
			Natives.NativeOnClientResumed(resumingTime-pausingTime);
		}
	}

	/**
	 * 生命周期管理：pause
	 */
	@Override
	public void onPause() {
		// pausing is set first, so the loop stops drawing even if a later call throws. Exceptions
		// are printed and swallowed.
		try {
			pausing = true;
			Cocos2dxHelper.pauseAllEffects();
			Cocos2dxHelper.pauseBackgroundMusic();
			pausingTime = System.currentTimeMillis();
			Natives.NativeOnClientPaused();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生命周期管理：start
	 */
	@Override
	public void onStart() {

	}

	/**
	 * 生命周期管理：stop
	 */
	@Override
	public void onStop() {
	}

	/**
	 * 键盘监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are queued rather than sent, so the game thread sends them in arrival order on its
		// next drawn frame.
		keyEvents.add(event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEvents.add(event);
		return true;
	}

	private ConcurrentLinkedQueue<KeyEvent> keyEvents = new ConcurrentLinkedQueue<KeyEvent>();

	/**
	 * 触屏监听
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touches are dropped until a frame has been drawn after init, and whenever the last
		// canvas lock failed or the loop is not running.
		if (!runApp || !GAME_ACTION_FLAG)
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Down and up go straight to native from the UI thread, with 0 for down, 1 for up and
			// pointer number 1 or 2.
			Natives.NativeTouch(0, (int) (event.getX(0)), (int) (event.getY(0)), 1);
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves are not sent here. Only the latest position of the first two pointers is
			// stored, so several moves between frames collapse into one per pointer.
			for (int i = 0; i < event.getPointerCount() && i < 2; i++) {
				if (i == 0) {
					currentEvent1.action = MotionEvent.ACTION_MOVE;
					currentEvent1.x = (int) (event.getX(i));
					currentEvent1.y = (int) (event.getY(i));
					currentEvent1.index = 1;
				} else if (i == 1) {
					currentEvent2.action = MotionEvent.ACTION_MOVE;
					currentEvent2.x = (int) (event.getX(i));
					currentEvent2.y = (int) (event.getY(i));
					currentEvent2.index = 2;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			Natives.NativeTouch(1, (int) (event.getX(0)), (int) (event.getY(0)), 1);
			break;

		case MotionEvent.ACTION_POINTER_2_DOWN:
			Natives.NativeTouch(0, (int) (event.getX(1)), (int) (event.getY(1)), 2);
			break;

		case MotionEvent.ACTION_POINTER_2_UP:
			Natives.NativeTouch(1, (int) (event.getX(1)), (int) (event.getY(1)), 2);
			break;
		case MotionEvent.ACTION_POINTER_1_DOWN:
			 Natives.NativeTouch(0, (int) (event.getX(0)), (int) (event.getY(0)), 1);
			break;
		case MotionEvent.ACTION_POINTER_1_UP:
			 Natives.NativeTouch(1, (int) (event.getX(0)), (int) (event.getY(0)), 1);
			 break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 当surface发生变化时触发
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The size is stored on every change. The loop's rect and NativeInit use the size taken
		// when the thread started.
		this.surfaceHolder = holder;

		this.surfaceW = w;
		this.surfaceH = h;

		// 启动游戏线程
		startGame();
	}

	/**
	 * 当surface创建时触发，只调用一次
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * 当surface销毁时触发，只调用一次
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 开始游戏
	 */
	private void startGame() {
		// Guards against starting a second thread, and waits until a holder is known.
		if (!runApp && surfaceHolder != null) {
			updateCanvas = true;
			mainDelay = 20;
			runApp = true;
			new Thread(this).start();

			// Read after the thread starts; until then cpuNumCores is 0, so LimitFps does not
			// force its 1 ms sleep.
			cpuNumCores = PhoneInfo.getCpuNumCores();
			Log.d("startGame cpuNumCores = ", String.valueOf(cpuNumCores));
		}
	}

	/**
	 * 更新绘制
	 */
	private void updateCanvas(Canvas canvas) {
		// Runs once per started thread, because startGame sets the flag and this clears it. A
		// loading view is shown around NativeInit.
		if (updateCanvas) {
			long useTime = System.currentTimeMillis();
			Natives.showLoadingView(Natives.SHOW_LOADING_NET, "Loading...", "");
			Natives.NativeInit(canvas, surfaceW, surfaceH);
			Natives.closeLoadingView();
			System.out.println("InitUseTime:"+(System.currentTimeMillis()-useTime));
			updateCanvas = false;
		}
	}

	private void updateClientCanvas(Canvas canvas, Paint paint) {
		Natives.NativeUpdateClientCanvas(canvas, paint);
	}

	/**
	 * 游戏循环线程方法，保证游戏主循环不被UI线程阻塞
	 */
	@Override
	public void run() {
		// Fixed at the surface size when the thread starts.
		Rect rect = new Rect();
		rect.set(0, 0, surfaceW, surfaceH);

		while (runApp) {
			if (pausing) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			} else {
				// For 600 ms after a resume the loop skips frames without sleeping. It then clears
				// resuming.
				if (resuming) {
					// <600ms
					if (System.currentTimeMillis() - resumingTime < 600)
						continue;
					else {
						resumingTime = System.currentTimeMillis();
						resuming = false;
					}
				}
			}
			Canvas canvas = surfaceHolder.lockCanvas(rect);
			if (canvas != null) {
				//绘制 cocos2dx
				updateCanvas(canvas);
				updateClientCanvas(canvas, paint);
				// Set only after init has run on this frame, which is what opens onTouch.
				GAME_ACTION_FLAG = true;
				// Pending moves and keys from the UI thread are sent after the client canvas update
				// and before NativeRender.
				if (currentEvent1.action == MotionEvent.ACTION_MOVE) {
					Natives.NativeTouch(currentEvent1.action, currentEvent1.x,currentEvent1.y, currentEvent1.index);
					// Reset so the same move is not sent again on the next frame.
					currentEvent1.action = 3;
				}
				if (currentEvent2.action == MotionEvent.ACTION_MOVE) {
					Natives.NativeTouch(currentEvent2.action, currentEvent2.x,currentEvent2.y, currentEvent2.index);
					currentEvent2.action = 3;
				}
				// Drains every queued key; poll returns null once the queue is empty.
				for (KeyEvent key = keyEvents.poll(); key != null; key = keyEvents.poll()) {
					if (key.getAction() == KeyEvent.ACTION_DOWN)
						Natives.NativeKeyDown(key.getKeyCode(), key.getScanCode());
					else
						Natives.NativeKeyUp(key.getKeyCode(), key.getScanCode());
				}
				Natives.NativeRender();
				surfaceHolder.unlockCanvasAndPost(canvas);

				LimitFps(60);
			} else
				GAME_ACTION_FLAG = false;

			// Checked even when the lock fails, but not while paused. If showLoadingView_time is
			// set and more than 35000 ms old, it is cleared and the loading view is closed.
			if (GameActivity.showLoadingView_time != 0) {
				if(System.currentTimeMillis() - GameActivity.showLoadingView_time > 35*1000){
					GameActivity.showLoadingView_time = 0;
					Natives.closeLoadingView();
					System.out.println("System.currentTimeMillis()- GameActivity.showLoadingView_time > 35000");
				}

			}
		}
		Natives.NativeQuit();
	}

	private void drawFps(Canvas canvas) {
	}

	static int frameCount = 0;
	static long lastTime = System.currentTimeMillis();

	/**
	 * Fps计算
	 */
	void ShowFps() {
		// Counts frames and recomputes fps once at least 1000 ms have passed. For example, 75
		// frames over 1250 ms gives fps 60. The counters are static and shared across instances.
		frameCount++;
		long t = System.currentTimeMillis();
		if (t - lastTime >= 1000) {
			float time = (t - lastTime) / 1000.0f;
			fps = (int) (frameCount / time);

			lastTime = t;
			frameCount = 0;
		}
	}

	// 检查游戏是否需要调整帧率
	long limit_lastTime = System.currentTimeMillis();

	void LimitFps(int frameRate) {
		// A rate of 0 is treated as 60.
		if (frameRate == 0)
			frameRate = 60;

		long off_time = System.currentTimeMillis() - limit_lastTime;
		// Frame budget minus the time used since the last call. At 60 fps with 10 ms used this
		// gives 6.67, and the cast makes it a 6 ms sleep. With fewer than 4 cores, an overrun
		// leads to no sleep at all.
		float var_time = 1000.0f / frameRate - off_time;
		// 四核及以上的设备每帧至少休眠1毫秒
		if(cpuNumCores >= 4 && var_time <= 1){
			var_time = 1;
		}

		if (var_time >= 1) {
			try {
				Thread.sleep((long)var_time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Taken after the sleep, so the next measurement covers only the frame's work.
		limit_lastTime = System.currentTimeMillis();
	}

	private long allTime = 0;

	/**
	 * Mutable holder the UI thread overwrites with the latest move and the game thread reads.
	 */
	class TouchEvent {
		public int action;
		public int x;
		public int y;
		public int index;

		public TouchEvent(int action, int x, int y, int index) {
			this.action = action;
			this.x = x;
			this.y = y;
			this.index = index;
		}
	}
}
