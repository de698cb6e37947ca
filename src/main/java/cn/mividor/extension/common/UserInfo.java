/*
 * Current user's id, name and token; the adapter's uploadToken fills id and name.
 */
package cn.mividor.extension.common;

/**
 * 当前用户信息
 */
public class UserInfo {
	private String id;
	private String name;
	private String token;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
