/*
 * Thin wrappers over the app's default SharedPreferences. Each getDefaultEditor call returns a new
 * editor, whose changes are lost unless commit or apply is called.
 */
package com.prirotor.hunter.update.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用的默认SharedPreferences及其编辑器
 */
public class PreferenceUtil {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences.Editor getDefaultEditor(Context context) {
		return getDefaultSharedPreferences(context).edit();
	}
}
