package cn.mividor.extension.common;

import android.os.Bundle;

/**
 * 游戏方回调。错误信息放在 Bundle 的 "code" 与 "err_message" 中。
 */
public interface GyyxListener {
	public void onComplete(Bundle values);

	public void onError(Bundle values);

	public void onException(Exception e);

	public void onCancel();
}
