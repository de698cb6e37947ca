/*
 * Optional capability; hasMethods reports realNameRegister supported only for implementers.
 */
package cn.mividor.extension.common;

/**
 * 实名制注册
 */
public interface IRealNameSdkAdapter {
	public void realNameRegister(GyyxConfigParameters config, String userId, GyyxListener listener);
}
