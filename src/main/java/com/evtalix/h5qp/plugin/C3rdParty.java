/*
 * Picks a plugin class by channel key, creates it by reflection, and forwards each call to the
 * public method of the same name on that instance, except SendUserInfo, which goes to
 * SDKGetUserInfo. The constructor first hands the plugin this object and the activity, then runs
 * its OnCreate. Action, Login, Logout, Switch, Pay and Share must first claim the single busy slot
 * cbID, where 0 means idle. While the slot is taken, a new request gets an error message through
 * the activity's handler and is not forwarded.
 */
package com.evtalix.h5qp.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 平台中心
 * 管理 Plugin 所有平台的初始化，登录，支付等等行为
 */
public class C3rdParty implements I3rdParty {
	/**
	 * Plugin class resolved from allClass; GetMethod searches it with getMethod, so only public
	 * methods, inherited ones included, are found.
	 */
	private Class<?> cClass;
	private Object obj; // 注册通道的对象
	private int cbID = 0;// 上一个回调id
	private BaseWebViewActivity mActivity = null;
	/**
	 * Maps each channel key to a fully qualified plugin class name for Class.forName; double-brace
	 * initialization fills this anonymous HashMap subclass at construction.
	 */
	private Map<String, String> allClass = new HashMap<String, String>() {
		{
			put("qihoo", "com.daisi.kdby.plugin.QihooPluginActivity");
			put("huawei", "com.daisi.kdby.plugin.HuaweiPluginActivity");
			put("baidu", "com.daisi.kdby.plugin.BaiduPluginActivity");
			put("vivo", "com.daisi.kdby.plugin.VivoPluginActivity");
			put("ddl", "com.haowan99.ddz.ddl.DDLPluginActivity");
		}
	};

	public C3rdParty(String channel, BaseWebViewActivity mActivity, Bundle savedInstanceState) {
		String className = allClass.get(channel);
		try {
			// newInstance needs a public no-argument constructor on the plugin; on a caught
			// failure only the trace is printed, and cClass or obj stays null.
			cClass = Class.forName(className);
			obj = cClass.newInstance();
		} catch (ClassNotFoundException | IllegalArgumentException | InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		this.mActivity = mActivity;
		// Runs before OnCreate, so the plugin receives this object and the activity ahead of its
		// own create step.
		Set3rdParty(this, mActivity);
		this.OnCreate(savedInstanceState);
	}

	public int getCallbackID() {
		return cbID;
	}

	private void setCallbackID(int newCallbackID) {
		cbID = newCallbackID;
	}

	public void resetCallbackID() {
		cbID = 0;
	}

	/**
	 * 判断调用接口的ID是否与当前回调ID一致
	 */
	public boolean checkErrorId(int callbackId){
		// True only for the id holding the slot: with cbID 7, 7 gives true and 8 gives false, and
		// after resetCallbackID only 0 matches.
		if(callbackId == getCallbackID()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 设置callbackID0：无操作 ，否则：正在操作某种接口，返回false
	 */
	private boolean checkCallbackID(int nId) {
		// 是否有尚未完成的操作
		if (getCallbackID() != 0) {
			// The rejected request is answered under its own id nId, while cbID keeps the id of
			// the operation still running.
			callError(nId, mActivity.sdk, "上一操作未完成");
			return false;
		} else {
			setCallbackID(nId);
			return true;
		}
	}

	/**
	 * 是否包含 pay数据
	 */
	private boolean checkPayData(int callbackId, Map<String, Object> params) {
		Map<String, Object> payData = (Map<String, Object>) params.get("pay");
		if (payData == null) {
			// In Pay this runs after checkCallbackID: the error under the call's own id frees cbID.
			callError(callbackId, mActivity.sdk, "参数不全！");
			return false;
		}
		return true;
	}

	/**
	 * 发送错误信息给页面
	 */
	private void callError(int callbackId, String channel, String errMsg) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("callbackId", callbackId);
		b.putString("channel", channel);
		b.putString("msg", errMsg);
		b.putInt("code", 1);
		msg.what = BaseWebViewActivity.THIRD_PARTY_ERROR;
		msg.setData(b);
		mActivity.baseHandler.sendMessage(msg);
	}

	@Override
	public void Init() {
		Method method = this.GetMethod("Init");
		ExecuteMethod(method);
	}

	@Override
	public void OnCreate(Bundle savedInstanceState) {
		Method method = this.GetMethod("OnCreate", Bundle.class);
		ExecuteMethod(method, savedInstanceState);
	}

	@Override
	public void OnStart() {
		Method method = this.GetMethod("OnStart");
		ExecuteMethod(method);
	}

	@Override
	public void OnRestart() {
		Method method = this.GetMethod("OnRestart");
		ExecuteMethod(method);
	}

	@Override
	public void OnPause() {
		Method method = this.GetMethod("OnPause");
		ExecuteMethod(method);
	}

	@Override
	public void OnResume() {
		Method method = this.GetMethod("OnResume");
		ExecuteMethod(method);
	}

	@Override
	public void OnStop() {
		Method method = this.GetMethod("OnStop");
		ExecuteMethod(method);
	}

	@Override
	public void OnDestroy() {
		Method method = this.GetMethod("OnDestroy");
		ExecuteMethod(method);
	}

	@Override
	public void Action(int callbackId, Map<String, Object> params) {
		if (!checkCallbackID(callbackId))
			return;
		Method method = this.GetMethod("Action", Map.class);
		ExecuteMethod(method, params);
	}

	@Override
	public void Login(int callbackId, Map<String, Object> params) {
		if (!checkCallbackID(callbackId))
			return;
		Method method = this.GetMethod("Login", Map.class);
		ExecuteMethod(method, params);
	}

	@Override
	public void Logout(int callbackId) {
		if (!checkCallbackID(callbackId))
			return;
		Method method = this.GetMethod("Logout");
		ExecuteMethod(method);
	}

	@Override
	public void Switch(int callbackId, Map<String, Object> params) {
		if (!checkCallbackID(callbackId))
			return;
		Method method = this.GetMethod("Switch", Map.class);
		ExecuteMethod(method, params);
	}

	@Override
	public void Pay(int callbackId, Map<String, Object> params) {
		if (!checkCallbackID(callbackId))
			return;
		if (!checkPayData(callbackId, params))
			return;
		Method method = this.GetMethod("Pay", Map.class);
		ExecuteMethod(method, params);
	}

	@Override
	public void Share(int callbackId, Map<String, Object> data) {
		if (!checkCallbackID(callbackId))
			return;
		Method method = this.GetMethod("Share", Map.class);
		ExecuteMethod(method, data);
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		Method method = this.GetMethod("onNewIntent", Activity.class, Intent.class);
		ExecuteMethod(method, activity, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Integer.TYPE matches a plugin method declared with primitive int parameters, and invoke
		// unboxes the boxed arguments.
		Method method = this.GetMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
		ExecuteMethod(method, requestCode, resultCode, data);
	}

	private Method GetMethod(String methodName, Class<?>... parameterTypes) {
		Method method = null;
		try {
			if (parameterTypes != null) {
				// A call with no parameter types passes a zero-length array, not null, so
				// no-argument lookups also take this branch; a missing method prints a trace and
				// returns null.
				method = this.cClass.getMethod(methodName, parameterTypes);
			} else {
				method = this.cClass.getMethod(methodName);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;
	}

	private Object ExecuteMethod(Method method, Object... args) {
		// The local named obj shadows the field, which is why the target is written this.obj; the
		// plugin's return value is passed back, but every caller here ignores it.
		Object obj = null;
		try {
			if (args != null) {
				// method.invoke(实例对象, 参数)
				obj = method.invoke(this.obj, args);
			} else {
				obj = method.invoke(this.obj);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// An exception thrown inside the plugin method arrives wrapped and is only printed, so
			// the forwarding method returns normally.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public void Set3rdParty(C3rdParty thirdparty, BaseWebViewActivity activity) {
		Method method = this.GetMethod("Set3rdParty", C3rdParty.class, BaseWebViewActivity.class);
		ExecuteMethod(method, thirdparty, activity);
	}

	@Override
	public void SendUserInfo(int callbackId, Map<String, Object> params) {
		// Does not claim the busy slot, so it runs even while another operation is pending;
		// callbackId is unused.
		Method method = this.GetMethod("SDKGetUserInfo", Map.class);
		ExecuteMethod(method, params);
	}

	@Override
	public void OnBackPressed() {
		Method method = this.GetMethod("OnBackPressed");
		ExecuteMethod(method);
	}

	@Override
	public void OnKeyDown() {
		Method method = this.GetMethod("OnKeyDown");
		ExecuteMethod(method);
	}
}
