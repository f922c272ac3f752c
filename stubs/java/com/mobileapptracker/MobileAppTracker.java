// Stand-in for the MobileAppTracker SDK, which can't be had here: nothing is sent, each event is
// printed and kept in events, in order.
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The allowDuplicates, debugMode, referrer-free settings and the MATResponse are only stored and
 * never read, so they change nothing here, unlike the SDK, which uses them and reports server
 * answers through the MATResponse.
 */
public class MobileAppTracker {

	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private boolean allowDuplicates = false;
	private boolean debugMode = false;
	private MATResponse response;
	private String referrer;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		System.out.println("MAT tracker advertiser=" + advertiserId);
	}

	public void setAllowDuplicates(boolean allow) {
		allowDuplicates = allow;
	}

	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public void setMATResponse(MATResponse response) {
		this.response = response;
	}

	public void setEventReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void trackInstall(Context context) {
		track("install");
	}

	public void trackAction(String event) {
		track(event);
	}

	public void trackAction(String event, double revenue, String currency) {
		track(event + ":" + revenue + ":" + currency);
	}

	private void track(String event) {
		System.out.println("MAT event " + event + " referrer=" + referrer);
		events.add(event);
	}
}
