/*
 * Keeps a pipe-separated trail of user actions in a static string. After each action it saves the
 * trail, prefixed with a device and channel header, to preferences. It posts the saved trail to
 * the configured URL with an end marker. Action "10" stops later posting and clears the saved
 * trail.
 */
package com.prirotor.hunter;

import android.content.Context;

import com.prirotor.hunter.log.LogService;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.net.HttpURLConnection;

public class UserAction {
	public static final String USER_ACTIONE_POST_FLAG = "user.action.post";
	public static final String USER_ACTION_KEY = "user.action.key";
	public static String USER_ACTIONS = "";
	public static String USER_UID = "";
	public static String USER_ACTION_POST_URL = "";
	public static boolean IF_POST_USER_ACTION = true;
	
	public static String getUserAction(Context context) {
		// The header is imei|channel|subchannel|uid, and the action pairs follow it directly.
		String headinfo = PhoneInfo.getImeiString(context)+"|"+Configs.getChannelid()+"|"+Configs.getSubChannel()+"|"+USER_UID;
		String useractionInfo = headinfo+USER_ACTIONS;
		return useractionInfo;
	}
	
	public static void addUserAction(Context context,String uid, String item) {
		USER_UID = uid;
		
		// Each action adds "|item|millis". For example, items "3" and "5" give
		// "...|uid|3|t1|5|t2".
		String tempAction = "|"+item+"|"+System.currentTimeMillis();
		USER_ACTIONS = USER_ACTIONS+tempAction;
		PreferenceUtil.getDefaultEditor(context).putString(USER_ACTION_KEY, getUserAction(context)).commit();
		// After "10" the saved value is emptied, but USER_ACTIONS in memory keeps growing.
		if (item.equals("10")) {
			IF_POST_USER_ACTION = false;
			PreferenceUtil.getDefaultEditor(context).putString(USER_ACTION_KEY, "").commit();
		}
	}
	
	public static void postUserAction(Context context) {
		String postStr = PreferenceUtil.getDefaultSharedPreferences(context).getString(USER_ACTION_KEY, "");
		String endinfo = "";
		// The end marker is |0| while LogService.destroy_flag is false and |-1| once it is true.
		if (!LogService.destroy_flag) {
			endinfo = "|0|"+System.currentTimeMillis();
		}else{
			endinfo = "|-1|"+System.currentTimeMillis();
		}
		postStr = postStr+endinfo;
		HttpURLConnection urlConnection = NetworkUtil.getHttpURLConnection(context, Configs.getUserActionUrl(), true, postStr);
		if (urlConnection != null) {
			// The saved trail is cleared whenever a connection object is returned; no response
			// code is read here.
			PreferenceUtil.getDefaultEditor(context).putString(USER_ACTION_KEY, "").commit();
			urlConnection.disconnect();
		}
	}


	public static void postUsetActionToServer(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				// Posts only when a saved trail exists and action "10" has not been recorded.
				if (!PreferenceUtil.getDefaultSharedPreferences(context).getString(USER_ACTION_KEY, "").equals("") && IF_POST_USER_ACTION) {
					postUserAction(context);
				}
			}
		}).run();
	}
}
