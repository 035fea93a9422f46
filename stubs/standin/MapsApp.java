/*
 * Stand-in for the maps app: installs the package com.google.android.apps.maps in Robolectric's
 * package manager, with a data folder of its own for its preferences and the target of an
 * Android 2.x app, which may still open its preferences world-readable and world-writeable.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;

public final class MapsApp {

	public static final String PACKAGE = "com.google.android.apps.maps";

	private MapsApp() {
	}

	public static void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.targetSdkVersion = 8;
		info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().create(PACKAGE).toString();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
