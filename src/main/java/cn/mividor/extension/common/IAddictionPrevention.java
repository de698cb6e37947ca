/*
 * Optional capability; hasMethods reports addictionPrevention supported only for implementers.
 */
package cn.mividor.extension.common;

/**
 * 防沉迷
 */
public interface IAddictionPrevention {
	public void addictionPrevention(GyyxConfigParameters config, String userId, GyyxListener listener);
}
