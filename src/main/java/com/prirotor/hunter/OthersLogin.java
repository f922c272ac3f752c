/*
 * Static entry points the game calls: SDK start-up, launching GameActivity, routing numeric view
 * requests to SdkWrapper or a web view, building a JSON string of account, channel and device
 * data, and showing a start-up notice. The notice path downloads JSON from the notice URL and
 * selects the object keyed by the app's version name. It copies that object's update fields into
 * Configs and lets doUpdateFromJSON offer an update. It then returns the first notice whose date
 * window contains the current time. The notice dialog appears at most once per process, and only
 * after a non-empty notice has been found.
 */
package com.prirotor.hunter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.prirotor.hunter.log.MyLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Natives;

import tallarex.mob.ggplay.rhru.R;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OthersLogin {
	public static boolean INIT_FLAG = true;
	/**
	 * 消息FLAG
	 */
	private static final int BELDELIN_INIT_SERVERID = 304;
	/**
	 * Show has no case for 302, so a request with this type falls to the default branch and does
	 * nothing.
	 */
	private static final int BELDELIN_LOGIN = 302;
	private static final int BELDELIN_LOGIN_VIEW = 306;
	private static final int BELDELIN_REGISTER = 301;
	private static final int SHOW_PAY_VIEW = 3;
	private static final int SHOW_WEB = 6;

	public static String[] userInfo = null;
	public static boolean isLogined = false;
	

	/**
	 * SdkWrapper.initAllSDK stores this context in SdkWrapper.context and initializes Beldelin
	 * with it.
	 */
	public static void initSDK(Context context) {
		SdkWrapper.initAllSDK(context);
		INIT_FLAG = true;
	}

	public static void login(Context context) {
			System.out.println("start login!");
			MyLog.clearLog();
			context.startActivity(new Intent(context, GameActivity.class));
	}

	public static void exitLogin(Context context) {
	}

	/**
	 * type selects the action and msg is its argument: a URL for SHOW_WEB, payment info for the
	 * pay view, and a server id for BELDELIN_INIT_SERVERID. msg is ignored for BELDELIN_REGISTER
	 * and BELDELIN_LOGIN_VIEW, which both start the same login flow.
	 */
	public static void Show(final Context context, int type, String msg) {
		System.out.println("========>Show async view "+type+" "+msg);
		switch (type) {
		case SHOW_WEB: {
			NetworkUtil.openWebView(msg,context);
			break;
		}
		case SHOW_PAY_VIEW:
			SdkWrapper.showPayView(context, msg);
			break;			
		case BELDELIN_INIT_SERVERID:
			System.out.println("BELDELIN_INIT_SERVERID");
			SdkWrapper.initServer(context, msg);
			break;
		case BELDELIN_REGISTER:
			SdkWrapper.beldelinLogin(context);
			break;
		case BELDELIN_LOGIN_VIEW:
			System.out.println("BELDELIN_LOGIN_VIEW");
			SdkWrapper.beldelinLogin(context);
			break;			
		default:
			break;
		}
	}

	/**
	 * Builds a flat JSON object by concatenation, inserting values as they are with no escaping.
	 * sdkid, cpid, gameid, CPU, core count, width, height and memory are written unquoted and
	 * every other value is quoted. uid and sid stay empty strings until a successful login in
	 * SdkWrapper fills them.
	 */
	public static String getSdkInfo(Context context) {
		// dm[0] and dm[1] are sent under the keys with and heigh.
		int dm[] = PhoneInfo.getDisplayMetrics(context);
		String uid = "\"uid\":" + "\"" + SdkWrapper.BELDELIN_USERID + "\"" + ",";
		String sid = "\"sid\":\"" + SdkWrapper.BELDELIN_KLSSO + "\"" + ",";

		String sdkid = "\"sdkid\":" + Configs.getSdkid() + ",";
		String cpid = "\"cpid\":" + Configs.getCpid() + ",";
		String gameid = "\"gameid\":" + Configs.getGameid() + ",";
		String channelid = "\"channelid\":\"" + Configs.getChannelid() + "\",";
		String accountchannel = "\"accountchannel\":\"" + Configs.getAccountchannel() + "\",";
		String srcType = "\"srcType\":" + "\"4\",";
		String alipayurl = "\"alipayUrl\":\"" + Configs.getAlipayUrl() + "\",";
		String alipayresulturl = "\"alipayResultUrl\":\"" + Configs.getAlipayResultUrl() + "\",";
		String cardpayurl = "\"cardpayurl\":\"" + Configs.getCardPayUrl() + "\",";
		String subchannel = "\"subchannel\":\"" + Configs.getSubChannel() + "\",";
		String mMaxCpuFreq = "\"CPUInfo\":" + Configs.maxCpuFreq + ",";
		String mCpuNumCores = "\"CpuCoresNum\":" + Configs.cpuNumCores + ",";
		String with = "\"with\":" + dm[0] + ",";
		String heigh = "\"heigh\":" + dm[1] + ",";
		String simOperator = "\"SimOperator\":\"" + Configs.operatorsName + "\",";
		String apn = "\"APN\":\"" + Configs.currentNetwork + "\",";
		String Memory = "\"Memory\":" + Configs.memoryInfo + ",";

		// The closing Extends field carries no comma, which lets every earlier piece end with one.
		return "{\"pay_type\":\"6\"," + uid + sid + sdkid + cpid + gameid + channelid + accountchannel + srcType
				+ alipayurl + alipayresulturl + cardpayurl + subchannel + mMaxCpuFreq + mCpuNumCores + with + heigh
				+ simOperator + apn + Memory + "\"Extends\":\"\"}";
	}

	public static void onGameActivityCreate(Context context) {
	}

	public static void onGameActivityPause(Context context) {
	}
	/**
	 * Set only once a dialog is built, so an empty or failed fetch is retried on the next call.
	 */
	private static boolean alreadyDisplayNotice = false;

	public static void showNoticeAlertDialog(final Context context) {
		System.out.println("notice.json begin");
		if (!alreadyDisplayNotice) {
			System.out.println("notice.json end");
			// The fetch runs on the calling thread, and the dialog is built on that same thread
			// afterwards.
			String notice = getTipsInformation(context, Configs.getNoticeUrl());
			System.out.println("notice====" + notice);
			// null means the fetch or the parse failed, and "" means no notice window covers the
			// current time; neither shows a dialog.
			if (notice != null && !notice.equals("")) {
				alreadyDisplayNotice = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name);
				builder.setMessage(notice);
				builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
				builder.show();
			}
		}

	}

	/**
	 * Returns null for a null connection, an I/O error or a parse error. The response code is only
	 * logged. An error status makes getInputStream throw an IOException, which ends in the outer
	 * catch.
	 */
	private static String getTipsInformation(final Context context, String url) {
		try {
			HttpURLConnection connect = NetworkUtil.getHttpURLConnection(context, url, false, null);
			if (connect != null) {
				int responseCode = connect.getResponseCode();
				System.out.println("get tips responseCode = " + responseCode);
				String tips = NetworkUtil.read(connect.getInputStream(), null).trim();
				// The body has been read in full at this point, so the connection is closed before
				// parsing.
				connect.disconnect();
				try {
					String s = parseSKNotice(context, tips);
					System.out.println("游戏外公告:" + s);
					return s;
				} catch (Exception ex) {
					System.out.println("游戏外公告格式错误:");
					System.out.println(ex);
				}
			}
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * org.json getters throw JSONException when a key is missing, so an absent version object or
	 * an absent field aborts the whole parse. The caller catches that. For example, with version
	 * name "1.2" only the object under "1.2" is read.
	 */
	private static String parseSKNotice(final Context context, String jsonstr) throws JSONException, ParseException {
		String version = PhoneInfo.getAppVersionName(context);
		String notice = "";
		JSONObject jsonObj;

		jsonObj = new JSONObject(jsonstr);

		JSONObject data = jsonObj.getJSONObject(version);
		if (data == null)
			return notice;

		Configs.setNewversion(data.getString("newversion"));
		Configs.setForceUpdate(data.getString("forceUpdate"));
		Configs.setNewversionDesc(data.getString("newversionDesc"));
		Configs.setIsRemindUpdate(data.getString("remindUpdate"));
		Configs.setOnlineChannelNum(data.getString("channelNum"));
		Configs.setDownloadUrl(data.getString("downloadUrl"));

		// The update prompt runs before the notices are read, so it can appear even if notice
		// parsing fails later.
		doUpdateFromJSON(context);

		System.out.println("newversion==" + data.getString("newversion") + "forceUpdate===" + data.getString("forceUpdate"));
		JSONArray notices = data.getJSONArray("notices");
		if (notices != null) {
			int leng = notices.length();
			for (int i = 0; i < leng; i++) {

				// Dates are parsed in the device's default time zone, and both bounds are
				// exclusive: a notice whose date-from equals the current minute does not match
				// yet.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 设置日期格式

				Date nowTime = new Date();

				String out = notices.getString(i);
				JSONObject jsonStr = new JSONObject(out);

				String strFro = jsonStr.getString("date-from");

				String strOut = jsonStr.getString("date-end");

				Date dateFro = df.parse(strFro);
				Date dateEnd = df.parse(strOut);
				// The first notice in array order whose window matches wins, and the loop stops
				// there.
				if (dateFro.before(nowTime) && dateEnd.after(nowTime)) {
					notice = jsonStr.getString("notice");
					break;
				}
			}
			return notice;
		} else {
			return notice;
		}
	}

	/**
	 * <p>
	 * Title: doUpdateFromJSON
	 * </p>
	 * 描述：通过服务器推送的JSON进行启动更新动作
	 */
	public static void doUpdateFromJSON(final Context context) {
		String newVersionDesc;
		String isForceUpdate;
		String downloadApkUrl;
		// A remindUpdate of "0" turns off the prompt entirely. trim() requires every Configs value
		// read here to be non-null.
		String isRemindUpdate = Configs.getIsRemindUpdate();
		if (isRemindUpdate.trim().equals("0"))
			return;

		newVersionDesc = Configs.getNewversionDesc();
		isForceUpdate = Configs.getForceUpdate();
		downloadApkUrl = Configs.getDownloadUrl();
		// An empty description, force flag or download URL skips the prompt.
		if (newVersionDesc.trim().equals("") || newVersionDesc.equals(null) || isForceUpdate.trim().equals("")
				|| isForceUpdate.equals(null) || downloadApkUrl.trim().equals("") || downloadApkUrl.equals(null)) {
			return;
		}
		// Versions are compared as plain strings, so any difference triggers the dialog. A stored
		// "1.0.3" against "1.0.4" or "1.0.2" prompts, while "1.0.3" against "1.0.3" does not. The
		// fallback "0" prompts whenever no version has been stored.
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString(Api.CURRENTVERSION, "0").trim();
		System.out.println("myVersionName====" + myVersionName);
		String newVersionName = Configs.getNewversion();
		if (!myVersionName.equals(newVersionName)) {
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(R.string.str_update_detect).setMessage(newVersionDesc);
			b.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent it = new Intent("android.intent.action.VIEW", Uri.parse(downloadApkUrl));
					it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					try {
						context.startActivity(it);
					} catch (ActivityNotFoundException e) {
						// 没有系统浏览器时由任一浏览器打开
						it.setComponent(null);
						// If nothing can open the URL, this call throws and QuitGame below is not
						// reached.
						context.startActivity(it);
					}
					// Once the download page opens, the game exits, for optional and forced
					// updates alike.
					Natives.QuitGame();
				}
			})
					.setNeutralButton(R.string.str_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// "0" marks the update as optional. Declining broadcasts
							// CHECKUPDATEACTION with a SoftwareInfo, and any other value quits the
							// game.
							if (isForceUpdate.equals("0")) {
								Intent intent = new Intent(Api.CHECKUPDATEACTION);
								SoftwareInfo simpleInfo = new SoftwareInfo();
								simpleInfo.setInfo("取消下载APK");
								intent.putExtra("software", simpleInfo);
								context.sendBroadcast(intent);
							} else {
								Natives.QuitGame();
							}
						}
					}).show();
		}
	}
	
}
