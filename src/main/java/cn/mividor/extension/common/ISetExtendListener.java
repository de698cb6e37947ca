/*
 * Contract for registering a GyyxListener under a string type key.
 */
package cn.mividor.extension.common;

/**
 * 设置拓展监听
 */
public interface ISetExtendListener {
	public void setExtendListener(String type, GyyxListener listener);
}
