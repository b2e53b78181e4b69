package com.belnedor.beta.entity;

import java.io.Serializable;

/**
 * A post as the server sends it. Field names are the JSON names, so Gson reads them as they are.
 */
public class PostDo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private int sex;	// 1 男, 0 女
	private int status;	// 0 审核中, 1 通过, 2 未通过
	private int userid;
	private int ishid;	// 0 显示, 1 隐藏
	private int contact;	// 0 微信, 1 QQ, 2 手机
	private String content;
	private String picurl;
	private String number;	// 联系方式
	private String reason;	// 未通过原因
	private String distance;	// 距离文字（附近列表）
	private String province;
	private String city;
	private String district;
	private long put_time;	// 发布时间（毫秒）
	private double longitude;
	private double latitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public int getIshid() {
		return ishid;
	}

	public void setIshid(int ishid) {
		this.ishid = ishid;
	}

	public int getContact() {
		return contact;
	}

	public void setContact(int contact) {
		this.contact = contact;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public long getPut_time() {
		return put_time;
	}

	public void setPut_time(long put_time) {
		this.put_time = put_time;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

}
