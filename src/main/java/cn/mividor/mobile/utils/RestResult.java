/*
 * Immutable status and body pair; status 0 means no response arrived, and content may be null even
 * when the status is real.
 */
package cn.mividor.mobile.utils;

/**
 * 请求结果：状态码与返回内容（请求失败时为0与null）
 */
public class RestResult {

	private int statusCode;
	private String content;

	public RestResult(int statusCode, String content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}
}
