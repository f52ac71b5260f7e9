package com.alterio.autoupdate;

import android.content.Context;

/**
 * Looks up resource ids by name in the app package, so code shared between builds needs no R.
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	private static int getIdentifier(Context context, String name, String type) {
		// Returns 0 when no resource of that name and type exists in this package. Callers must
		// check for 0, which is never a valid id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
