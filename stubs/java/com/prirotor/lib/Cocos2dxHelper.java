// Stand-in for the engine's audio helper (Cocos2dxHelper), which can't be had here: there is no
// audio, it only keeps whether sound is paused, so a test can see the calls reached it.
package com.prirotor.lib;

import android.content.Context;

public class Cocos2dxHelper {

	public static boolean paused = false;

	public static void init(Context context) {
		paused = false;
		System.out.println("Cocos2dxHelper init");
	}

	public static void pauseAllEffects() {
		paused = true;
		System.out.println("Cocos2dxHelper pauseAllEffects");
	}

	public static void resumeAllEffects() {
		paused = false;
		System.out.println("Cocos2dxHelper resumeAllEffects");
	}

	public static void pauseBackgroundMusic() {
		paused = true;
		System.out.println("Cocos2dxHelper pauseBackgroundMusic");
	}

	public static void resumeBackgroundMusic() {
		paused = false;
		System.out.println("Cocos2dxHelper resumeBackgroundMusic");
	}
}
