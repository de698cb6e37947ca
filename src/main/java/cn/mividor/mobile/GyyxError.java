/*
 * Wraps one error string handed to onError callbacks.
 */
package cn.mividor.mobile;

/**
 * SDK 内部错误：错误码或错误信息。
 */
public class GyyxError {
	private String error;

	public GyyxError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
