/*
 * Clears the saved current version in shared preferences when this app's own package is removed or
 * replaced, provided VersionCheck.versionCleared is 0.
 */
package com.prirotor.hunter.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotor.hunter.update.util.PreferenceUtil;

public class ApkBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String data = intent.getDataString();
		
		// Strips the scheme, so "package:com.a.b" becomes "com.a.b"; with no colon, indexOf gives
		// -1 and the whole string is kept.
		data = data.substring(data.indexOf(":") + 1);
		
		data = data.trim();

		if(data != null && data.equals(context.getApplicationInfo().packageName))
		{

			String action = intent.getAction();
			if(action.equals(Intent.ACTION_PACKAGE_ADDED))
			{
			}
			else
			{
				if(action.equals(Intent.ACTION_PACKAGE_REMOVED))
				{
					// Same condition and removal as the REPLACED branch below.
					if(PreferenceUtil.getDefaultSharedPreferences(context)
							.contains(Api.CURRENTVERSION) && VersionCheck.versionCleared == 0)
					{
						PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
					}
				}
				else
				{
					if(action.equals(Intent.ACTION_PACKAGE_REPLACED))
					{
						if(PreferenceUtil.getDefaultSharedPreferences(context)
								.contains(Api.CURRENTVERSION) && VersionCheck.versionCleared == 0)
						{
							PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
						}
					}
					
				}
			}
		}		
	}
	
}
