package com.belnedor.beta.entity;

import java.io.Serializable;

/**
 * A newer version offered by the update check. Field names are the JSON names.
 */
public class UpdateDo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int version;	// versionCode（只由 Gson 填写）
	private int must;	// 1 强制更新
	private String content;	// 更新说明
	private String url;	// 下载地址

	public int getMust() {
		return must;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

}
