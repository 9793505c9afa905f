package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the TalkingData game-analytics SDK, which no registry serves. Nothing is sent
 * anywhere: it keeps the app id it was started with and logs each call (tag TalkingData).
 */
public class TalkingDataGA {
	static final String TAG = "TalkingData";
	private static String appId;

	public static void init(Context context, String appId, String channel) {
		TalkingDataGA.appId = appId;
		Log.i(TAG, "init appId=" + appId + " channel=" + channel);
	}

	/** A device id stable for this device and app id. */
	public static String getDeviceId(Context context) {
		String device = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		return UUID.nameUUIDFromBytes((device + "/" + appId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}
}
