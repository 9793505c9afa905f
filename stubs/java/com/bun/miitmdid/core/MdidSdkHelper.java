package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the device-identifier (OAID) SDK, which no registry serves; its native part is not
 * here either. It accepts a non-empty certificate and answers identifiers derived from the device's
 * ANDROID_ID: the OAID per device, the VAID per vendor (package prefix), the AAID per app.
 */
public class MdidSdkHelper {
	public interface IIdentifierListener {
		void onSupport(IdSupplier supplier);
	}

	public static class IdSupplier {
		private final boolean supported;
		private final String oaid, vaid, aaid;

		IdSupplier(boolean supported, String oaid, String vaid, String aaid) {
			this.supported = supported;
			this.oaid = oaid;
			this.vaid = vaid;
			this.aaid = aaid;
		}

		public boolean isSupported() { return supported; }

		public String getOAID() { return oaid; }

		public String getVAID() { return vaid; }

		public String getAAID() { return aaid; }
	}

	private static String cert;

	public static boolean InitCert(Context context, String certText) {
		cert = certText == null || certText.trim().isEmpty() ? null : certText;
		return cert != null;
	}

	/** Answers the listener at once; 0 when identifiers were given, 1 without a certificate. */
	public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
		if (cert == null) {
			listener.onSupport(new IdSupplier(false, "", "", ""));
			return 1;
		}
		String device = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		String pkg = context.getPackageName();
		String vendor = pkg.contains(".") ? pkg.substring(0, pkg.lastIndexOf('.')) : pkg;
		listener.onSupport(new IdSupplier(true, id(device), id(device + "/" + vendor), id(device + "/" + pkg)));
		return 0;
	}

	private static String id(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
