/*
 * Serializable user record of id, name and photo with plain getters and setters; all three fields
 * start as null.
 */
package com.fenlazo.javabean;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	String userid;
	String name;
	String photo;
	public String getUserid() {
		return this.userid;
	}
	public String getName() {
		return this.name;
	}
	public String getPhoto() {
		return this.photo;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
