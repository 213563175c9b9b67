package com.tallarix.wardamusic;

import android.content.Context;

final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * The title of the activity at this index of activity_000_classes: the string named after its
	 * class with "_activity_title" appended. An unknown index gives "".
	 */
	static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
		return (id != 0) ? context.getString(id) : "";
	}

}
