/*
 * Declares what C3rdParty forwards to a channel plugin: request calls carrying a callback id, most
 * with a parameter map, plus setup, Android lifecycle, intent, activity-result and key hooks
 * without an id.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.Map;

/**
 * C3rdParty要实现的接口
 */
public interface I3rdParty {
	// ---------------------------- SDK --------------------------------//

	void Init();

	/**
	 * Gives the plugin the wrapper and the activity; C3rdParty calls it from its constructor,
	 * before OnCreate.
	 */
	void Set3rdParty(C3rdParty thirdparty, BaseWebViewActivity activity);

	void Action(int callbackId, Map<String, Object> params);

	void Login(int nCallbackId, Map<String, Object> params);

	void Logout(int callbackId);

	void Switch(int callbackId, Map<String, Object> params);

	void Pay(int callbackId, Map<String, Object> params);

	void Share(int nCallbackId, Map<String, Object> data);

	void SendUserInfo(int callbackId, Map<String, Object> params);

	void OnCreate(Bundle savedInstanceState);

	void OnStart();

	void OnRestart();

	void OnPause();

	void OnResume();

	void OnStop();

	void OnDestroy();

	void onNewIntent(Activity context, Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	// -------------------- system handle------------------------------------
	void OnBackPressed();

	void OnKeyDown();
}
