/*
 * Holds process-wide settings for the update, log and payment code as static fields behind static
 * getters and setters, so every caller in the process shares one copy and no instance is needed.
 * Values start as empty strings, 0 or -1, and change only through the setters or direct writes to
 * the public fields; nothing here checks or persists them. Some readers copy values at fixed
 * moments. Api captures the update and log URLs when it is first loaded, and LogService reads
 * sdkid and releaseVersion in onCreate, so later changes do not reach those copies.
 */
package com.prirotor.hunter.update;

import java.util.List;

public class Configs {

	/**
	 * LogService.onCreate copies this into the prefix of its log header.
	 */
	private static int sdkid = 0;

	private static int releaseVersion = 0;

	private static String channelid = "";

	private static String gameid = "";

	private static String cpid = "";

	/**
	 * Starts at -1 rather than 0, so a caller can tell an unset value from a set 0; checkcmapn
	 * below starts the same way.
	 */
	private static int isToNetAPN = -1;

	private static String sdkGameid = "";

	private static String sdkCPid = "";

	/**
	 * Api.UPDATE_SERVICE copies this once, when Api is initialized.
	 */
	private static String updateURL = "";

	private static String updateURL2 = "";

	/**
	 * Api.LOG_SERVICE copies this once, and LogService posts its log to that copy.
	 */
	private static String logURL = "";

	private static int checkcmapn = -1;

	/**
	 * Has no initializer, so getLuntanURL returns null until it is set, unlike the empty-string
	 * defaults.
	 */
	private static String luntanurl;

	private static String accountchannel = "";

	private static String alipayUrl = "";

	private static String alipayResultUrl = "";
	
	/**
	 * Public with no initializer, so it is null until assigned, whether read directly or through
	 * getSdk_subChannel.
	 */
	public static String sdk_subChannel;

	/**
	 * Null until assigned; no method in this class fills it.
	 */
	public static List<String> updateURL_list;

	private static String cardPayUrl = "";

	private static String subChannel = "";

	/**
	 * This and the next few device fields are public with no accessors, so they are read and
	 * written directly.
	 */
	public static int maxCpuFreq = 0;

	public static int cpuNumCores = 0;

	public static String operatorsName = "";

	public static String currentNetwork = "";

	public static long memoryInfo = 0;
	
	public static int checkPatch = 0; // 是否检测补丁
	
	public static String noticeUrl = ""; // 公告接口
	
	public static int kl_pay_type = 0;
	

	/**
	 * Api.checkIfNeedDelFiles compares this with the stored code; it is an int here and is widened
	 * to long there.
	 */
	public static int mVersionCode = 0; // 服务端的versionCode
	public static String newversion = ""; // 是否有新版本
	public static String forceUpdate = ""; // 新版本更新是否需要强制更新
	public static String newversionDesc = ""; // 新版本更新描述
	public static String isRemindUpdate = ""; // 新版本更新是否需要提示更新
	public static String onlineChannelNum = "";
	
	public static String downloadUrl = ""; // 更新服务端返回的新包下载地址
	
	public static String appVersionName = "";
	
	public static String sdkChannelId = ""; 
	
	public static String notifyurl = "";
	
	public static String updateUrlIp = "";
	
	public static String updateURL3 = "";
	
	public static String userActionUrl = "";
	
	public static String brPayUrl = "";

	/**
	 * Instances hold no state, since every member is static.
	 */
	public Configs() {

	}
	
	public static int getKl_pay_type() {
		return kl_pay_type;
	}
	
	public static void setKl_pay_type(int kl_pay_type) {
		Configs.kl_pay_type = kl_pay_type;
	}

	public static String getAppVersionName() {
		return appVersionName;
	}
	
	public static void setAppVersionName(String appVersionName) {
		Configs.appVersionName = appVersionName;
	}
	
	public static String getNoticeUrl() {
		return noticeUrl;
	}
	
	public static void setNoticeUrl(String noticeUrl) {
		Configs.noticeUrl = noticeUrl;
	}

	/**
	 * LogService copies this in onCreate, so a change made after the service is created does not
	 * reach its log header.
	 */
	public static int getSdkid() {
		return sdkid;
	}

	public static void setSdkid(int sdkid) {
		Configs.sdkid = sdkid;
	}

	public static int getReleaseVersion() {
		return releaseVersion;
	}

	/**
	 * As with sdkid, a value set after LogService.onCreate does not reach that service instance.
	 */
	public static void setReleaseVersion(int releaseVersion) {
		Configs.releaseVersion = releaseVersion;
	}

	public static String getChannelid() {
		return channelid;
	}

	public static void setChannelid(String channelid) {
		Configs.channelid = channelid;
	}

	public static String getGameid() {
		return gameid;
	}

	public static void setGameid(String gameid) {
		Configs.gameid = gameid;
	}

	public static String getCpid() {
		return cpid;
	}

	public static void setCpid(String cpid) {
		Configs.cpid = cpid;
	}

	public static int getIsToNetAPN() {
		return isToNetAPN;
	}

	public static void setIsToNetAPN(int isToNetAPN) {
		Configs.isToNetAPN = isToNetAPN;
	}

	public static String getSdkGameid() {
		return sdkGameid;
	}

	public static void setSdkGameid(String sdkGameid) {
		Configs.sdkGameid = sdkGameid;
	}

	public static String getSdkCPid() {
		return sdkCPid;
	}

	public static void setSdkCPid(String sdkCPid) {
		Configs.sdkCPid = sdkCPid;
	}

	public static String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Must run before Api is first initialized, or Api.UPDATE_SERVICE keeps the earlier value.
	 */
	public static void setUpdateURL(String updateURL) {
		Configs.updateURL = updateURL;
	}

	public static String getUpdateURL2() {
		return updateURL2;
	}

	public static void setUpdateURL2(String updateURL2) {
		Configs.updateURL2 = updateURL2;
	}

	public static String getLogURL() {
		return logURL;
	}

	/**
	 * Must run before Api is first initialized, or Api.LOG_SERVICE keeps the earlier value.
	 */
	public static void setLogURL(String logURL) {
		Configs.logURL = logURL;
	}

	public static int getCheckcmapn() {
		return checkcmapn;
	}

	public static void setCheckcmapn(int checkcmapn) {
		Configs.checkcmapn = checkcmapn;
	}

	public static void setLuntanURL(String url) {
		luntanurl = url;
	}

	/**
	 * Returns null until setLuntanURL has been called.
	 */
	public static String getLuntanURL() {
		return luntanurl;
	}
	
	public static void setAccountchannel(String accountchannel) {
		Configs.accountchannel = accountchannel;
	}

	public static String getAccountchannel() {
		return accountchannel;
	}

	public static void setAlipayUrl(String alipayUrl) {
		Configs.alipayUrl = alipayUrl;
	}

	public static String getAlipayUrl() {
		return alipayUrl;
	}

	public static void setAlipayResultUrl(String alipayResultUrl) {
		Configs.alipayResultUrl = alipayResultUrl;
	}

	public static String getAlipayResultUrl() {
		return alipayResultUrl;
	}

	public static void setCardPayUrl(String cardPayUrl) {
		Configs.cardPayUrl = cardPayUrl;
	}

	public static String getCardPayUrl() {
		return cardPayUrl;
	}

	public static void setSubChannel(String subChannel) {
		Configs.subChannel = subChannel;
	}

	public static String getSubChannel() {
		return subChannel;
	}
	
	public static void setCheckPatch(int checkPatch) {
		Configs.checkPatch = checkPatch;
	}
	
	public static int getCheckPatch() {
		return checkPatch;
	}
	
	public static String getSdk_subChannel() {
		return sdk_subChannel;
	}
	
	public static void setSdk_subChannel(String sdk_subChannel) {
		Configs.sdk_subChannel = sdk_subChannel;
	}
	
	public static void setBrPayUrl(String brPayUrl) {
		Configs.brPayUrl = brPayUrl;
	}

	public static String getBrPayUrl() {
		return brPayUrl;
	}
	
	public static String getNotifyurl() {
		return notifyurl;
	}
	
	public static void setNotifyurl(String notifyurl) {
		Configs.notifyurl = notifyurl;
	}
	
	public static String getSdkChannelId() {
		return sdkChannelId;
	}
	
	public static void setSdkChannelId(String sdkChannelId) {
		Configs.sdkChannelId = sdkChannelId;
	}
	
	public static String getUserActionUrl() {
		return userActionUrl;
	}
	
	public static void setUserActionUrl(String userActionUrl) {
		Configs.userActionUrl = userActionUrl;
	}
	
	public static String getUpdateUrlIp() {
		return updateUrlIp;
	}
	
	public static void setUpdateUrlIp(String updateUrlIp) {
		Configs.updateUrlIp = updateUrlIp;
	}

	public static void setUpdateURL3(String updateURL3) {
		Configs.updateURL3 = updateURL3;
	}

	public static String getUpdateURL3() {
		return Configs.updateURL3;
	}
	
	public static String getNewversion() {
		return newversion;
	}

	public static void setNewversion(String newversion) {
		Configs.newversion = newversion;
	}

	public static String getForceUpdate() {
		return forceUpdate;
	}

	public static void setForceUpdate(String forceUpdate) {
		Configs.forceUpdate = forceUpdate;
	}

	public static String getNewversionDesc() {
		return newversionDesc;
	}

	public static void setNewversionDesc(String newversionDesc) {
		Configs.newversionDesc = newversionDesc;
	}

	public static String getIsRemindUpdate() {
		return isRemindUpdate;
	}

	public static void setIsRemindUpdate(String isRemindUpdate) {
		Configs.isRemindUpdate = isRemindUpdate;
	}
	
	public static String getDownloadUrl() {
		return downloadUrl;
	}
	
	/**
	 * Stores whatever is passed, including null; nothing checks the value.
	 */
	public static void setDownloadUrl(String downloadUrl) {
		Configs.downloadUrl = downloadUrl;
	}
	
	public static String getOnlineChannelNum() {
		return onlineChannelNum;
	}
	
	public static void setOnlineChannelNum(String onlineChannelNum) {
		Configs.onlineChannelNum = onlineChannelNum;
	}
	
	/**
	 * A separate static holder for login settings; its fields start empty and are not affected by
	 * the outer class's setters.
	 */
	public static class UCExtraConfig {
		private static String loginUrl = "";
		private static String loginMode = "";

		public static void setLoginUrl(String loginUrl) {
			UCExtraConfig.loginUrl = loginUrl;
		}

		public static String getLoginUrl() {
			return loginUrl;
		}

		/**
		 * Like the other setters, it accepts any value, including null, and getLoginMode returns
		 * it unchanged.
		 */
		public static void setLoginMode(String loginMode) {
			UCExtraConfig.loginMode = loginMode;
		}

		public static String getLoginMode() {
			return loginMode;
		}

	}
	
	

}
