/*
 * Mutable holder for the five string settings the SDK reads: app id, app key, platformIdMd5,
 * oriention and extendId. ConfigUtils.refineConfigMsg fills it from manifest meta-data, and the
 * adapter and log code read it back. Any field never set stays null.
 */
package cn.mividor.extension.common;

/**
 * sdk配置参数，由 ConfigUtils 从 manifest 的 meta-data 读取
 */
public class GyyxConfigParameters {
	private String appId;
	private String appKey;
	private String platformIdMd5;
	private String oriention;
	private String extendId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getPlatformIdMd5() {
		return platformIdMd5;
	}

	public void setPlatformIdMd5(String platformIdMd5) {
		this.platformIdMd5 = platformIdMd5;
	}

	public String getOriention() {
		return oriention;
	}

	public void setOriention(String oriention) {
		this.oriention = oriention;
	}

	public String getExtendId() {
		return extendId;
	}

	public void setExtendId(String extendId) {
		this.extendId = extendId;
	}
}
