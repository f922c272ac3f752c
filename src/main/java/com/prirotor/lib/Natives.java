/*
 * Static bridge between the Java side of the game and its native code, plus integer action codes
 * for screens and services. Each Java wrapper forwards one request to a static GameActivity method
 * and catches and prints any exception, so callers never see it. The native declarations have
 * their bodies supplied through JNI and are called by name from Java.
 */
package com.prirotor.lib;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.PhoneInfo;

public class Natives {
	/**
	 * The SHOW_ codes are plain ints with gaps, and they are not in numeric order: SHOW_SEND_MSG
	 * is 200 but comes after the 500s. No method in this class reads them, so any code that
	 * switches on them must match these exact values.
	 */
	public static final int SHOW_LOADING_RES = 1;
	public static final int SHOW_LOADING_NET = 2;
	public static final int SHOW_PAY_VIEW = 3;
    public static final int SHOW_USER_MANAGE_VIEW = 4;
    public static final int SHOW_INVTIE_FRIENDS = 5;
    public static final int SHOW_WEB = 6;
    public static final int SHOW_ALIXPAY = 7;
    public static final int SHOW_MI_COIN_PAY = 9;
    public static final int SHOW_MI_CARD_PAY = 10;
    public static final int SHOW_91_SOCIAL = 13;
    public static final int SHOW_QQ_LOGIN = 16;
    public static final int SHOW_VIP_PAY_VIEW = 18;
    public static final int SHOW_DATA_COLLECT_CREATEROLE = 20;
    public static final int SHOW_DATA_COLLECT_ENTERGAME = 21;
    public static final int SHOW_GET_VERIFIER_CODE = 22;
    public static final int SHOW_GET_PAY_RESULT = 23;
    public static final int SHOW_USER_FEED_BACK = 24;
    public static final int SHOW_SEND_DATA_TO_SERVER = 25;
    public static final int SHOW_RECORD_USER_ACTION = 26;
    public static final int SHOW_KL_REGIST = 301;
    public static final int SHOW_KL_LOGIN = 302;
    public static final int SHOW_KL_INITSERVER = 304;
    public static final int SHOW_KL_CHANGE_PASSWD = 305;
    public static final int SHOW_SELECT_LOG_IN_SERVER = 506;
    public static final int SHOW_SELF_LOGIN_SUCCESS = 507;
    public static final int SHOW_SEND_MSG = 200;

    /**
     * All three arguments go to GameActivity unchanged. The println comes after the call, so it
     * prints only when the call returns without throwing.
     */
    public static void showLoadingView(int action, String title, String content) {
        try {
            GameActivity.showLoadingView(action, title, content);
            System.out.println("loadingView");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeLoadingView() {
        // The log line comes before the call, so it still appears when closing the view throws.
        System.out.println("closeLoadingview ing ==========");
        try {
            GameActivity.closeLoadingView();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only asks GameActivity to send the exit action to the game. It does not call NativeQuit
     * itself.
     */
    public static void QuitGame() {
        try {
            GameActivity.sendExitActionToGame();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A call to any of these methods throws UnsatisfiedLinkError if no loaded native library binds
     * it.
     */
    public static native void NativeAlixPayResult(String result);

    public static native void NativeInit(Canvas c, int w, int h);
    public static native void NativeSetAppInfo(String path, String sd);
    public static native void NativeTouch(int action, int finger, int x, int y);
    public static native void NativeKeyDown(int keycode, int scancode);
    public static native void NativeKeyUp(int keycode, int scancode);
    public static native void NativeQuit();
    public static native void NativeOnClientPaused();
    public static native void NativeOnClientResumed(long mseconds);
    public static native void NativeUpdateSDKInfo(String result);
    public static native void NativeResumeAudios();
    public static native void NativePauseAudios();
    public static native void NativeRender();
    public static native void NativeSetMills(long mills);
    public static native void NativeInitBuffImage(Canvas c);
    public static native void NativeUpdateClientCanvas(Canvas c, Paint bit);
    public static native void setVersionName(String name);
    public static native void NativeSetInputString(String msg);

    // Builds the phone info string; it is not passed on anywhere.
    public static void sendPhoneInfo() {
        String cpuKey = "#cpu=";
        String heightKey = "#height=";
        int[] metrics = PhoneInfo.getDisplayMetrics(GameActivity.context.getApplicationContext());
        int cpu = PhoneInfo.getCPUInfo();
        // metrics[0] is used as the width and metrics[1] as the height. For example, 720, 1280 and
        // cpu 4 give "width=720#height=1280#cpu=4".
        String info = "width=" + metrics[0] + heightKey + metrics[1] + cpuKey + cpu;
    }

    public static void passSkPaint(Paint p) {
    }

}
