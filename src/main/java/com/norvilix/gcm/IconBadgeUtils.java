package com.norvilix.gcm;

import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;

/**
 * Sets the count on the app's launcher icon through the launcher's badge broadcast.
 */
public class IconBadgeUtils {
	public static void updateIconBadgeCount(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", CoronaActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
