// Stand-in for the MobileAppTracker SDK's response callback, which can't be had here. The
// stand-in tracker sends nothing, so it never calls this.
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse {
	void didSucceedWithData(JSONObject data);
}
