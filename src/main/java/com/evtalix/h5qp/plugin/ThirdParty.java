/*
 * Tracks one outstanding third-party request at a time in nCallbackId, where -1 means idle, and
 * replies to the page through the main activity. Claiming an id with checkCallbackId starts a
 * timeout on a Timer. When it fires, the timer thread posts CALL_FAILED to handler, which reports
 * code 99 under the pending id and frees the slot. callSuccess, sendCallback and callErr without
 * an explicit id free the slot after replying, but pending timer tasks are cancelled only when the
 * next id is set.
 */
package com.evtalix.h5qp.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtalix.h5qp.BaseApp;
import com.evtalix.h5qp.BaseWebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 平台SDK
 * 通道能力
 */
public class ThirdParty {
    public static final int CALL_SUCCESS = 1;
    public static final int CALL_FAILED = 2;
    public int nCallbackId = -1; // 每次操作的唯一值，要判断这次操作是否成功
    // 第三方接口调用的超时计时
    private Timer overtime = new Timer();
    private List<TimerTask> timerTasks = new ArrayList();

    /**
     * Bound to the looper of the constructing thread, so ThirdParty must be built on a thread that
     * has one, or requireNonNull throws; messages from the timer thread are handled on that
     * looper's thread.
     */
    public Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case CALL_SUCCESS:
                    // 成功
                    callSuccess(msg.obj);
                    break;
                case CALL_FAILED:
                    // 失败
                    int callbackId = bundle.getInt("callbackId");
                    int errCode = bundle.getInt("errCode");
                    String errInfo = bundle.getString("errInfo");
                    callErr(callbackId, errCode, errInfo);
                    break;
            }
        }
    };

    // 发送给JS回调 成功
    public void callSuccess(Object obj) {
        if (nCallbackId != -1) {
            BaseApp.getInstance().getMainActivity().toSendJsCallback(nCallbackId, obj, 0, "");
            resetCallbackId();
        }
    }

    // 发送给JS回调 失败
    public void callErr(int callbackId, int errCode, String errInfo) {
        // A rejection from checkCallbackId passes the new id, so it is answered here and the
        // pending id stays set; the timeout passes -1 and falls to the branch below.
        if (callbackId != -1) { // 优先发送 预设的 callbackId
            BaseApp.getInstance().getMainActivity().toSendJsCallback(callbackId, "", errCode, errInfo);
        } else if (nCallbackId != -1) { // 没有 预设 callbackId ，再发送当前
            BaseApp.getInstance().getMainActivity().toSendJsCallback(nCallbackId, "", errCode, errInfo);
            resetCallbackId();
        }
    }

    // 设置最新的回调id并且设定45秒的过期时间
    public boolean checkCallbackId(int id) {
        if (nCallbackId != -1) {
            callErr(id, 1, "当前尚有操作未完成，请稍后再试");
            return false;
        } else {
            // 45 * 1000 gives 45000 ms; the other overload takes seconds, so 30 becomes 30000.
            setCallbackId(id, 45 * 1000);
            return true;
        }
    }

    public boolean checkCallbackId(int id, int timeBySeconds) {
        if (nCallbackId != -1) {
            callErr(id, 1, "当前尚有操作未完成，请稍后再试");
            return false;
        } else {
            setCallbackId(id, timeBySeconds * 1000);
            return true;
        }
    }

    // 重置上一个id
    public void resetCallbackId() {
        nCallbackId = -1;
    }

    // 设置当前id，超时时间以毫秒计
    public void setCallbackId(int id, int timeInMillis) {
        nCallbackId = id;
        // Cancelling earlier tasks first keeps a timeout left from an earlier request from failing
        // this new id.
        clearTimer();
        addTimer(timeInMillis);
    }

    /**
     * 发送回调
     *
     * @param data 回调数据
     * @param msg  回调消息
     * @param code 结果码
     */
    public void sendCallback(Object data, int code, String msg) {
        Message message = new Message();
        message.what = BaseWebViewActivity.SEND_CALLBACK;
        message.obj = data;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        // The id is written before resetCallbackId, so the message still carries the pending id;
        // with nothing pending it carries -1.
        bundle.putInt("callbackId", nCallbackId);
        bundle.putInt("code", code);
        message.setData(bundle);
        BaseApp.getInstance().getMainActivity().baseHandler.sendMessage(message);
        resetCallbackId();
    }

    // 创建一个过期时间
    private void addTimer(int time) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                // -1 sends callErr to the pending nCallbackId; if that request already replied and
                // the slot is -1, the timeout sends nothing.
                b.putInt("callbackId", -1);
                b.putInt("errCode", 99);
                b.putString("errInfo", "第三方接口调用超时");
                msg.setData(b);
                msg.what = CALL_FAILED;
                handler.sendMessage(msg);
            }
        };
        timerTasks.add(timerTask);
        overtime.schedule(timerTask, time);
    }

    // 清理过期计时
    private void clearTimer() {
        if (timerTasks.size() > 0) {
            for (int i = 0; i < timerTasks.size(); i++) {
                timerTasks.get(i).cancel();
            }
            timerTasks.clear();
            // purge drops the cancelled tasks from the timer's queue.
            overtime.purge();
        }
    }
}
