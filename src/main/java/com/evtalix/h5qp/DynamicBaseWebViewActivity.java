/*
 * Subclasses BaseWebViewActivity to hook payment, registration, reward-video ad and permission
 * callbacks, choosing branches by the inherited cplSDK and adSDK values. Every override except
 * UnifiedPay calls the superclass method first.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.gtea.tools.SysTools;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DynamicBaseWebViewActivity extends BaseWebViewActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(cplSDK == 1){
			// Read only when cplSDK is 1; the cast requires the appinfo.pddid meta-data to be an
			// integer.
			int pddid = (Integer) SysTools.GetMetaData("appinfo.pddid");
			String secret = (String) SysTools.GetMetaData("appinfo.pddsecret");
		}
	}
	@Override
	public void UnifiedPay(int callbackId, List args){
		// args holds the payment loader name at index 0 and an attribute map at index 1, and the
		// loader name selects the branch.
		String loader = (String) args.get(0);
		Map attrs = (Map)args.get(1);

		if(loader.equals("chinaums")){

		}else if(loader.equals("sand")){

		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		default:
			break;
		}
	}

	@Override
	public void usrReg(){
		super.usrReg();
		if (cplSDK != 1){
			int sdkType = cplSDK;
		}
	}
	@Override
	public void usrPay(final List args){
		super.usrPay(args);
		// Index 0 of args must hold an Integer for this cast to succeed.
		int payType = (int) args.get(0);
		if (cplSDK == 1){

		}else if (cplSDK == 3){
			JSONObject params = new JSONObject();
		}
	}
	@Override
	public void openRewardVideoAd(int callbackId, List args){
		super.openRewardVideoAd(callbackId, args);
		switch (adSDK){
		case 1:
			Map map = (Map) args.get(0);

		break;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i=0;i<permissions.length;i++){
			// The loop stops at the first READ_PHONE_STATE result, and only when cplSDK is 3.
			if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && cplSDK == 3){
				break;
			}
		}
	}
}
