package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for the TalkingData account API (see TalkingDataGA): logs the account it is given.
 */
public class TDGAAccount {
	public static void setAccount(String accountId) {
		Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
	}
}
