/*
 * Receives WeChat callback intents, passes each one to the main activity's WeChat plugin, and
 * closes right after creation.
 */
package com.galtanix.fish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.plugin.WeChat;

public class WXEntryActivity extends Activity {


    private WeChat weChat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(weChat == null) {
            // Fetched from the BaseApp singleton, so the main activity must already exist when
            // WeChat calls back.
            weChat = BaseApp.getInstance().getMainActivity().weChat;
        }
        weChat.handleIntent(getIntent());
        finish();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(weChat == null) {
            weChat = BaseApp.getInstance().getMainActivity().weChat;
        }
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        weChat.handleIntent(intent);
    }
}
