package com.evtalix.h5qp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Extends the base application's startup by loading a native library and reading the
 * appinfo.cplsdk manifest meta-data value.
 */
public class DynamicApplication extends MainApplication {

	@Override
    public void onCreate() {
		super.onCreate();
		// System.loadLibrary throws UnsatisfiedLinkError if the native library cannot be found.
		System.loadLibrary("msaoaidsec");

		Object cplsdk = null;
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			cplsdk = appInfo.metaData.get("appinfo.cplsdk");
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if(cplsdk != null){
			((Integer) cplsdk).intValue();
		}

    }
}
