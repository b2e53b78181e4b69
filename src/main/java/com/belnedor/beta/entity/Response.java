/*
 * Carries one server reply: a numeric key status, a message and whichever payload the call returns
 * (a page of posts, a user, an update record or one post). Gson fills it by field name, and it is
 * Serializable so the worker threads can put it in a Bundle.
 */
package com.belnedor.beta.entity;

import java.io.Serializable;
import java.util.List;

public class Response implements Serializable {
	private static final long serialVersionUID = 1L;
	private int key;
	private String message;
	private List<PostDo> dataList;
	private UserDo user;
	private UpdateDo update;
	private PostDo post;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public UserDo getUser() {
		return user;
	}

	public void setUser(UserDo user) {
		this.user = user;
	}

	public UpdateDo getUpdate() {
		return update;
	}

	public void setUpdate(UpdateDo update) {
		this.update = update;
	}

	public PostDo getPost() {
		return post;
	}

	public void setPost(PostDo post) {
		this.post = post;
	}

	public List<PostDo> getDataList() {
		return dataList;
	}

	public void setDataList(List<PostDo> dataList) {
		this.dataList = dataList;
	}

}
