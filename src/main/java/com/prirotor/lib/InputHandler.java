package com.prirotor.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirotor.hunter.GameActivity;

public class InputHandler {

	private final String TAG = "GameActivity";

	/**
	 * Static: the last Handler passed to the constructor serves all instances. While it is null,
	 * dialog requests are silently dropped.
	 */
	public static Handler h = null;

	public InputHandler() {}

	public InputHandler(Handler h) {
		InputHandler.h = h;
	}

	public void showEditTextDialog(String oldMsg, int inputType, int inputNum) {
		Log.i("showEditTextDialog", "call voidmethod success");// 执行java里的回调函数
		System.out.println("oldmsg = " + oldMsg);
		if (h != null) {
			Message m = h.obtainMessage();
			// The what value and the keys OLDMSG, inputType and inputNum must match what the
			// receiving Handler reads.
			m.what = GameActivity.INPUTSTATE;
			Bundle b = new Bundle();
			b.putCharSequence("OLDMSG", oldMsg);
			b.putInt("inputType", inputType);
			b.putInt("inputNum", inputNum);
			m.setData(b);
			h.sendMessage(m);
		}
	}
}
