/*
 * A singleton facade that the game calls, which forwards nearly every call to the GyyxSDKExtract
 * instance fetched once in the constructor. init must run first, because it loads the static
 * config that login, logout, recharge, hasMethods, the log methods and the optional features all
 * pass on. The lifecycle methods (resume, pause, stop, restart, destory, activityResult,
 * newIntent) are plain one-to-one forwards. Addiction prevention, real-name registration and
 * extend listeners run only when the extract object implements the matching interface; otherwise
 * they do nothing and never call the listener.
 */
package cn.mividor.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import cn.mividor.extension.bangcle.BangcleHelper;
import cn.mividor.extension.common.GyyxConfigParameters;
import cn.mividor.extension.common.GyyxListener;
import cn.mividor.extension.common.GyyxLogRecord;
import cn.mividor.extension.common.GyyxSdkBaseAdapter;
import cn.mividor.extension.common.IAddictionPrevention;
import cn.mividor.extension.common.IRealNameSdkAdapter;
import cn.mividor.extension.common.ISetExtendListener;
import cn.mividor.extension.crashreporter.CrashReporter;
import cn.mividor.extension.getui.PushMsgApi;
import cn.mividor.extension.service.UninstallService;
import cn.mividor.extension.util.ConfigUtils;
import cn.mividor.mobile.module.GSMSStat;
import cn.mividor.platform.module.GyyxSDKExtract;

import java.util.Map;

/**
 * sdk对外暴露接口类
 */
public class GyyxSDKUnify {

    //单例
    private static final GyyxSDKUnify instance = new GyyxSDKUnify();

    /**
     * Assigned once in the private constructor, so every call goes to the same extract object.
     */
    private GyyxSDKExtract gyyxSDKExtract;

    //sdk配置参数
    private static GyyxConfigParameters config;

    private GyyxSDKUnify() {
        //获取 SDKExtract的抽象对象
        gyyxSDKExtract = GyyxSDKExtract.getInstance();
    }

    public static GyyxSDKUnify getInstance() {
        return instance;
    }

    /**
     * 显示用户中心
     *
     * @param activity
     * @param listener
     */
    public void showUserCenter(Activity activity, GyyxListener listener) {
        //显示 GYApp 的用户中心
        gyyxSDKExtract.showUserCenterGYApp(activity, listener);
    }

    /**
     * 初始化
     */
    public void init(Activity activity, GyyxListener listener) {
        // Installed before the config is read, so it does not depend on that config.
        CrashReporter.init(activity, gyyxSDKExtract);

        //获取sdk的配置参数
        config = ConfigUtils.refineConfigMsg(activity);
        //梆梆助手接入
        Log.i("----->", "调用梆梆");
        new BangcleHelper().startProcessListener(activity, config);
        //初始化 GYApp 平台
        gyyxSDKExtract.initGYApp(config, activity, listener);
        //传入个推参数
        PushMsgApi.initPushParameters(config.getAppKey(), config.getAppId(), "", activity);
        //短信送达统计
        activity.registerReceiver(new GSMSStat(config.getAppKey()).smsDelivery, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        //卸载log
        new UninstallService(activity);
        //将配置参数传递给GyyxSdkBaseAdapter
        GyyxSdkBaseAdapter.mConfig = config;
    }

    /**
     * 登录
     *
     * @param activity
     * @param listener
     */
    public void login(Activity activity, final GyyxListener listener) {
        // Wraps the caller's listener in one that forwards all four callbacks unchanged; exit does
        // the same.
        GyyxListener l = new GyyxListener() {
            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }

            @Override
            public void onError(Bundle bundle) {
                listener.onError(bundle);
            }

            @Override
            public void onComplete(Bundle bundle) {
                listener.onComplete(bundle);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        };
        gyyxSDKExtract.loginGYApp(config, l, activity);
    }

    /**
     * 注销
     *
     * @param activity
     * @param listener
     */
    public void logout(Activity activity, GyyxListener listener) {
        gyyxSDKExtract.logoutGYApp(config, listener, activity);
    }

    /**
     * 获取指纹
     *
     * @param listener
     */
    public void getGyyxLifeFingerprint(GyyxListener listener) {
        gyyxSDKExtract.getGyyxLifeFingerprint(listener);
    }

    /**
     * 游戏内调用充值视图
     *
     * @param userId   用户ID
     * @param obligate 游戏侧自定义保留参数
     */
    public void recharge(Activity activity, String userId, String item, double price, int count, String order, String url, Map obligate, GyyxListener listener) {
        //设置ID
        GyyxSdkBaseAdapter.userInfo.setID(userId);
        gyyxSDKExtract.rechargeGYApp(config, item, price, count, order, url, obligate, activity, listener);
        // sdk接口层设置充值回调
        gyyxSDKExtract.setPayListener(listener);
    }

    /**
     * 检测是否支持指定方法
     *
     * @return
     */
    public boolean[] hasMethods(String[] methods) {
        return gyyxSDKExtract.hasMethods(config, methods);
    }

    /**
     * 版本检测
     */
    public void checkUpdate() {
    }

    /**
     * 游戏onResume之后回调
     */
    public void resume(Activity activity) {
        gyyxSDKExtract.resumeGYApp(activity);
    }

    /**
     * 游戏onPause之后回调
     */
    public void pause() {
        gyyxSDKExtract.pauseGYApp();
    }

    /**
     * 游戏onDestroy之后回调
     */
    public void destory() {
        gyyxSDKExtract.destoryGYApp();
    }

    /**
     * 退出应用
     */
    public void exit(Context context, final GyyxListener listener) {
        Log.i("----->", "执行了exit1");
        GyyxListener l = new GyyxListener() {
            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }

            @Override
            public void onError(Bundle bundle) {
                listener.onError(bundle);
            }

            @Override
            public void onComplete(Bundle bundle) {
                listener.onComplete(bundle);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        };
        gyyxSDKExtract.exitGYApp(context, l);

    }

    /**
     * 游戏onStop之后回调
     */
    public void stop() {
        gyyxSDKExtract.stopGYApp();
    }

    /**
     * 游戏onRestart之后回调
     */
    public void restart(Activity activity) {
        gyyxSDKExtract.restartGYApp(activity);
    }

    /**
     * 游戏onActivityResult之后回调
     */
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        gyyxSDKExtract.activityResultGYApp(activity, requestCode, resultCode, data);
    }

    /**
     * 游戏 onNewIntent之后回调
     */
    public void newIntent(Intent intent) {
        gyyxSDKExtract.onNewIntentGYApp(intent);
    }

    /**
     * 进入游戏日志
     */
    public void postEnterGameLog(Map params, Activity activity) {
        //本地log 写入
        GyyxLogRecord.writeGameEnterLog(config, activity, params);
        //上传登录信息
        gyyxSDKExtract.uploadLoginMessage(activity, params);
    }

    /**
     * 更新完成日志
     */
    public void postUpdatedGameLog(Map params, Activity activity) {
        GyyxLogRecord.writeGameUpdatedLog(config, activity, params);
    }

    /**
     * 更新中日志
     */
    public void postUpdatingGameLog(Map params, Activity activity) {
        GyyxLogRecord.writeGameUpdatingLog(config, activity, params);
    }

    /**
     * 防沉迷
     *
     * @param userId
     * @param statusListener
     */
    public void addictionPrevention(final String userId, final GyyxListener statusListener) {
        // If the extract object does not implement IAddictionPrevention, the call is dropped and
        // statusListener is never called.
        if (gyyxSDKExtract instanceof IAddictionPrevention) {
            final IAddictionPrevention addictionPrevention = (IAddictionPrevention) gyyxSDKExtract;
            // Posted to baseHandler, so it runs later on that handler's thread and reads config
            // when it runs, not when it is posted.
            gyyxSDKExtract.baseHandler.post(new Runnable() {
                @Override
                public void run() {
                    addictionPrevention.addictionPrevention(config, userId, statusListener);
                }
            });

        }
    }

    /**
     * 实名制注册
     *
     * @param userId
     * @param listener
     */
    public void realNameRegister(final String userId, final GyyxListener listener) {
        // Like addictionPrevention, this is skipped entirely when IRealNameSdkAdapter is not
        // implemented, and is otherwise posted to baseHandler.
        if (gyyxSDKExtract instanceof IRealNameSdkAdapter) {
            final IRealNameSdkAdapter realNameSdkAdapter = (IRealNameSdkAdapter) gyyxSDKExtract;
            gyyxSDKExtract.baseHandler.post(new Runnable() {
                @Override
                public void run() {
                    realNameSdkAdapter.realNameRegister(config, userId, listener);
                }
            });
        }

    }

    /**
     * 设置拓展监听
     *
     * @param type
     * @param listener
     */
    public void setExtendListener(String type, final GyyxListener listener) {
        // Unlike the two checks above, this forwards on the caller's thread, with no post to
        // baseHandler.
        if (gyyxSDKExtract instanceof ISetExtendListener) {
            gyyxSDKExtract.setExtendListener(type, listener);
        }
    }
}
