/*
 * A thin static layer over the Beldelin SDK for start-up, server selection, login and purchase. A
 * successful login stores the user id and KLSSO token in static fields that OthersLogin.getSdkInfo
 * reads later. It also passes a small JSON with cmd 302 to native code. A failed login shows the
 * SDK's message as a toast.
 */
package com.prirotor.hunter;

import android.content.Context;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.prirotor.hunter.update.Configs;
import com.prirotor.lib.Natives;

public class SdkWrapper {

	/**
	 * Set by initAllSDK before initBeldelin reads it, so that order has to be kept.
	 */
	public static Context context; // 全局上下文

	private static final int KL_LOGIN_SUCCESS = 302; // beldelin 登录成功
	public static final int KL_REGIST_SUCCESS = 301; // beldelin 注册成功
	public static final String IMMOBI_APPID = "YOUR_INMOBI_APP_ID";
	private static final String PRODUCT_ID = "623"; // 昆仑支付渠道号
	private static final String APP_ID = "tallarex.mob.ggplay.rhru";

	/* beldelin */
	public static String BELDELIN_USERID = "";
	/**
	 * Both fields stay empty until a login succeeds and are overwritten on each later success.
	 */
	public static String BELDELIN_KLSSO = "";

	/**
	 * 初始化SDK（昆仑）
	 * 
	 * @param context
	 */
	public static void initAllSDK(Context context) {

		SdkWrapper.context = context;
		initBeldelin();
	}


	/**
	 * 初始化昆仑
	 */
	private static void initBeldelin() {
		Beldelin.init(context, "ru", PRODUCT_ID, "", "", "", false);
	}


	/**
	 * 初始化昆仑Server信息
	 */
	public static void initServer(Context context, String serverId) {
		Beldelin.initServer(serverId);
		System.out.println("Init Server S1:" + serverId);
	}

	/**
	 * 昆仑登陆
	 */
	public static void beldelinLogin(final Context context) {
		// The callback uses the context passed to this method, not the stored static one.
		Beldelin.doLogin(context, new Beldelin.LoginListener() {
			@Override
			public void onComplete(int resultCode, final String resultMsg,
					BeldelinEntity entity) {
				if (resultCode == 0) {
					String userid = entity.getUserId();
					String username = entity.getUname();
					String klsso = entity.getKLSSO();
					BELDELIN_USERID = userid;
					BELDELIN_KLSSO = klsso;
					boolean isNewUser = entity.getIsNewUser();
					if (isNewUser) {
						// The ad SDK is initialized only for accounts the SDK reports as new.
						Beldelin.initAd(context, APP_ID);
					}
					String uid = "\"uid\":" + "\"" + userid + "\"" + ",";
					String sid = "\"sid\":\"" + klsso + "\"" + ",";
					String sdkid = "\"sdkid\":" + Configs.getSdkid() + ",";
					// With user id "42", token "abc" and sdkid 7, the result is
					// {"uid":"42","sid":"abc","sdkid":7,"cmd":302}; sdkid is unquoted.
					String orderinfo = "{" + uid + sid + sdkid + "\"cmd\":" + KL_LOGIN_SUCCESS + "}";
					Natives.NativeUpdateSDKInfo(orderinfo);
				} else {
					System.out.println("Login fail:" + resultMsg);
					BeldelinToastUtil.showMessage(context, resultMsg);
				}
			}
		});
	}

	/**
	 * 显示支付页面
	 * 
	 */
	public static void showPayView(final Context context, String paymentInfo) {

		// The purchase result code is not inspected; the callback only logs that the pay view
		// closed.
		Beldelin.purchase(context, paymentInfo,
				new Beldelin.PurchaseDialogListener() {
					@Override
					public void onComplete(int resultCode, final String resultMsg) {
						BeldelinUtil.logd("PurchaseDialogListener:",
								"Beldelin Pay View Close");
						System.out.println("Payview close");
					}
				});
	}

}
