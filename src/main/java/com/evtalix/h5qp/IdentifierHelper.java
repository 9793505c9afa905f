/*
 * Fetches the device identifiers through MdidSdkHelper and hands them to the activity, which
 * serves as the AppIdsUpdater. When the certificate does not load, or the supplier is missing or
 * unsupported, the callback still fires, with three empty strings and false. The caller therefore
 * gets an answer on these failure paths too.
 */
package com.evtalix.h5qp;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;

/**
 * 通过移动安全联盟的设备标识服务获取 OAID、VAID、AAID，交给 AppIdsUpdater
 */
public class IdentifierHelper {
	public interface AppIdsUpdater {
		void OnIdsAvailable(String oaid, String vaid, String aaid, boolean Supported);
	}

	private final AppIdsUpdater updater;
	private final String cert;

	public IdentifierHelper(BaseWebViewActivity activity) {
		updater = activity;
		cert = activity.oaidCert;
	}

	public void getDeviceIds(Context context) {
		if (!MdidSdkHelper.InitCert(context, cert)) {
			updater.OnIdsAvailable("", "", "", false);
			return;
		}
		MdidSdkHelper.InitSdk(context, false, new MdidSdkHelper.IIdentifierListener() {
			@Override
			public void onSupport(MdidSdkHelper.IdSupplier supplier) {
				if (supplier == null || !supplier.isSupported()) {
					updater.OnIdsAvailable("", "", "", false);
				} else {
					updater.OnIdsAvailable(supplier.getOAID(), supplier.getVAID(), supplier.getAAID(), true);
				}
			}
		});
	}
}
