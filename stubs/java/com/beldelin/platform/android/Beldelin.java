// Stand-in for the Beldelin sign-in, payment and ad SDK, which can't be had here: nothing is
// contacted. Sign-in fails and payment stays unpaid, unless a test set the next answer with
// setNextLogin or setNextPurchase. Listeners are called at once, on the caller's thread.
package com.beldelin.platform.android;

import android.content.Context;

public class Beldelin {

	public static String serverId = null;
	public static String adAppId = null;
	public static String lastPayment = null;

	private static BeldelinEntity nextLogin = null;
	private static boolean hasNextPurchase = false;
	private static int nextPurchaseCode;
	private static String nextPurchaseMsg;

	public interface LoginListener {
		void onComplete(int resultCode, String resultMsg, BeldelinEntity entity);
	}

	public interface PurchaseDialogListener {
		void onComplete(int resultCode, String resultMsg);
	}

	public static void init(Context context, String lang, String productId, String a, String b,
			String c, boolean debug) {
		System.out.println("Beldelin init lang=" + lang + " product=" + productId);
	}

	public static void initServer(String serverId) {
		Beldelin.serverId = serverId;
	}

	public static void initAd(Context context, String appId) {
		adAppId = appId;
	}

	/** The next doLogin answers success (code 0) with this entity, once. */
	public static void setNextLogin(BeldelinEntity entity) {
		nextLogin = entity;
	}

	/** The next purchase answers this code and message, once. */
	public static void setNextPurchase(int code, String msg) {
		hasNextPurchase = true;
		nextPurchaseCode = code;
		nextPurchaseMsg = msg;
	}

	public static void doLogin(Context context, LoginListener listener) {
		BeldelinEntity entity = nextLogin;
		nextLogin = null;
		if (entity != null) {
			listener.onComplete(0, "success", entity);
		} else {
			listener.onComplete(1, "login unavailable", null);
		}
	}

	public static void purchase(Context context, String paymentInfo, PurchaseDialogListener listener) {
		lastPayment = paymentInfo;
		int code = 1;
		String msg = "unpaid";
		if (hasNextPurchase) {
			hasNextPurchase = false;
			code = nextPurchaseCode;
			msg = nextPurchaseMsg;
		}
		listener.onComplete(code, msg);
	}
}
