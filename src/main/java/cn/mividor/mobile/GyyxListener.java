/*
 * Callback contract inside the SDK; unlike the extension listener, errors arrive as GyyxError.
 */
package cn.mividor.mobile;

import android.os.Bundle;

/**
 * SDK 内部回调：登录、注册、支付、注销等结果。
 */
public interface GyyxListener {
	public void onComplete(Bundle values);

	public void onError(GyyxError error);

	public void onException(Exception e);

	public void onCancel();
}
