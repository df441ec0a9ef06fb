/*
 * Builds a plain-text diagnostics report of app, game, device and renderer details, and copies a
 * report to the clipboard.
 */
package org.elranix.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class Diagnostics {
	static String report(
			Context context,
			String game,
			String gpu,
			String renderer,
			String textures,
			String error) {
		String version;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The version code comes from getLongVersionCode on API 28+ and from the older int
			// field below that; if the package lookup fails, the version shows "?".
			version = info.versionName + " (" + (Build.VERSION.SDK_INT >= 28
					? info.getLongVersionCode() : info.versionCode) + ")";
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		return "Package: " + context.getPackageName()
				+ "\nVersion: " + version
				+ "\nGame: " + game
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS)
				+ "\nGPU: " + gpu
				+ "\nRenderer: " + renderer
				+ "\nTextures: " + textures
				+ "\nLast error: " + (error == null || error.isEmpty() ? "none" : error);
	}

	/**
	 * Returns false when there is no clipboard service or setting the clip throws, and true once
	 * the clip is set.
	 */
	static boolean copy(Context context, String report) {
		try {
			ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
			if (clipboard == null) return false;
			clipboard.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", report));
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
