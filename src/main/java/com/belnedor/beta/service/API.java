/*
 * Client for the notes web service. Each public call packs its arguments into a string map, sends
 * it as a multipart POST through httpPost to API_URL plus an endpoint name, and turns the JSON
 * reply into a Response. Most replies are mapped by Gson; the post list is parsed by hand with
 * org.json and mapPostDo. Every call blocks on the network, and the HandlerThreads classes run
 * each one on its own thread.
 */
package com.belnedor.beta.service;

import com.google.gson.Gson;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.ui.MyApplication;
import com.belnedor.beta.util.MD5Encoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	/**
	 * The base address ends in a slash so endpoint names can be appended directly. The
	 * notes.api.url system property overrides it.
	 */
	private static final String API_URL = System.getProperty("notes.api.url", "http://notes.example/note/");

	public static Response Login(UserDo user) throws JSONException,
			ClientProtocolException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", user.getUsername());
		// Only the login password goes through MD5Encoder.encode; Register sends the password as
		// given.
		map.put("password", MD5Encoder.encode(user.getPassword()));
		String json = httpPost(API_URL + "login", map);
		return new Gson().fromJson(json, Response.class);
	}

	public static Response Register(UserDo user)
			throws ClientProtocolException, IOException, JSONException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", user.getUsername());
		map.put("password", user.getPassword());
		map.put("imei", user.getImei());
		String json = httpPost(API_URL + "register", map);
		return new Gson().fromJson(json, Response.class);
	}
	
	public static Response CheckUpdate(String version) throws ClientProtocolException, IOException, JSONException{
		Map<String, String> map = new HashMap<String, String>();
		map.put("version", version);
		String json = httpPost(API_URL + "AppServlet", map);
		return new Gson().fromJson(json, Response.class);
	}

	/**
	 * Builds the Response by hand instead of with Gson. Posts are mapped one by one through
	 * mapPostDo, and only the key strings "0" and "1" are copied. Any other key leaves key at its
	 * default 0 and dataList null.
	 */
	public static Response getPostList(String type, String value, int pageNo)
			throws Exception {
		ArrayList<PostDo> postList = new ArrayList<PostDo>();
		Map<String, String> map = new HashMap<String, String>();
		Response response = new Response();
		map.put("pageNo", String.valueOf(pageNo));
		map.put("type", type);
		map.put("value", value);
		String json = httpPost(API_URL + "postList", map);
		JSONObject jsonObj = new JSONObject(json);
		String key = jsonObj.getString("key");
		if (key.equals("0")) {
			// A success reply without dataList still yields key 0 with an empty list, which
			// PostListThread reports as an empty page.
			if (jsonObj.has("dataList")) {
				JSONArray data = jsonObj.getJSONArray("dataList");
				for (int i = 0; i < data.length(); i++) {
					JSONObject post = data.getJSONObject(i);
					postList.add(mapPostDo(post));
				}
			}
			response.setKey(0);
			response.setDataList(postList);
		} else if (key.equals("1")) {
			response.setKey(1);
		}
		return response;
	}

	public static Response deletePost(int id, int userId)
			throws JSONException, ClientProtocolException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", String.valueOf(id));
		map.put("userId", String.valueOf(userId));
		String json = httpPost(API_URL + "postDelete", map);
		return new Gson().fromJson(json, Response.class);
	}

	public static Response doPost(PostDo post) throws ClientProtocolException,
			IOException, JSONException {
		Map<String, String> map = new HashMap<String, String>();
		// Numeric fields go through String.valueOf. Text fields left null are dropped by httpPost
		// rather than sent.
		map.put("userid", String.valueOf(post.getUserid()));
		map.put("sex", String.valueOf(post.getSex()));
		map.put("contact", String.valueOf(post.getContact()));
		map.put("content", post.getContent());
		map.put("number", post.getNumber());
		map.put("longitude", String.valueOf(post.getLongitude()));
		map.put("latitude", String.valueOf(post.getLatitude()));
		map.put("province", post.getProvince());
		map.put("city", post.getCity());
		map.put("district", post.getDistrict());
		Response response = null;
		if (post.getPicurl() != null) {
			String json = httpPost(API_URL + "postAdd", map, new File(
					post.getPicurl()));
			response = new Gson().fromJson(json, Response.class);
		}
		return response;
	}

	public static Response editPost(PostDo post) throws ClientProtocolException,
			IOException, JSONException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", String.valueOf(post.getUserid()));
		map.put("postid", String.valueOf(post.getId()));
		map.put("sex", String.valueOf(post.getSex()));
		map.put("contact", String.valueOf(post.getContact()));
		map.put("content", post.getContent());
		map.put("number", post.getNumber());
		// Location comes from the MyApplication statics, not from the post. It is sent only when
		// both latitude and longitude are non-zero; otherwise the server receives no location
		// fields at all.
		if (MyApplication.latitude != 0 && MyApplication.longitude != 0) {
			map.put("longitude", String.valueOf(MyApplication.longitude));
			map.put("latitude", String.valueOf(MyApplication.latitude));
			map.put("province", MyApplication.province);
			map.put("city", MyApplication.city);
			map.put("district", MyApplication.district);
		}
		String json = null;
		// With a picture, the image is uploaded as the file part; without one, the same endpoint
		// gets only the text fields.
		if (post.getPicurl() != null) {
			json = httpPost(API_URL + "postEdit", map, new File(post.getPicurl()));
		} else {
			json = httpPost(API_URL + "postEdit", map);
		}
		return new Gson().fromJson(json, Response.class);
	}

	/**
	 * Overload for requests without an upload. It is still sent as multipart, not as URL-encoded
	 * form data.
	 */
	public static String httpPost(String url, Map<String, String> map)
			throws ClientProtocolException, IOException {
		return httpPost(url, map, null);
	}

	/**
	 * Sends every non-null map entry as a UTF-8 text part and the optional file as a part named
	 * file. It then reads the whole reply body as UTF-8 text.
	 */
	public static String httpPost(String url, Map<String, String> map, File file)
			throws ClientProtocolException, IOException {
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity();
		if (file != null) {
			ContentBody cbFile = new FileBody(file);
			mpEntity.addPart("file", cbFile);
		}
		for (String key : map.keySet()) {
			// a field without a value (such as a place name a fix lacks) is left out
			if (map.get(key) == null) {
				continue;
			}
			StringBody stringBody = new StringBody(map.get(key),
					Charset.forName("UTF-8"));
			mpEntity.addPart(key, stringBody);
		}

		httpPost.setEntity(mpEntity);
		// Logs only the parameter names to standard output, not their values; the reply body below
		// is logged in full.
		System.out.println("request params:--->>" + map.keySet().toString());
		// A new client is built per call, so requests share no connection pool or cookie store.
		HttpClient httpClient = new DefaultHttpClient();
		// Both timeouts are in milliseconds. 30000 allows 30 seconds to connect and 30 seconds of
		// socket silence before an IOException.
		httpClient.getParams().setParameter("http.connection.timeout", 30000);
		httpClient.getParams().setParameter("http.socket.timeout", 30000);
		HttpResponse httpResp = httpClient.execute(httpPost);
		String json = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
		System.out.println(json);
		return json;
	}

	/**
	 * Treats id, sex, status, userid, ishid, contact, content, picurl, number and put_time as
	 * required keys, so a missing one throws JSONException and fails the whole list. reason,
	 * distance, province and city are optional and stay unset when absent.
	 */
	public static PostDo mapPostDo(JSONObject obj) throws JSONException {
		PostDo p = new PostDo();
		p.setId(obj.getInt("id"));
		p.setSex(obj.getInt("sex"));
		p.setStatus(obj.getInt("status"));
		p.setUserid(obj.getInt("userid"));
		p.setIshid(obj.getInt("ishid"));
		p.setContact(obj.getInt("contact"));
		p.setContent(obj.getString("content"));
		p.setPicurl(obj.getString("picurl"));
		p.setNumber(obj.getString("number"));
		if (obj.has("reason")) {
			p.setReason(obj.getString("reason"));
		}
		if (obj.has("distance")) {
			p.setDistance(obj.getString("distance"));
		}
		if (obj.has("province")) {
			p.setProvince(obj.getString("province"));
		}
		if (obj.has("city")) {
			p.setCity(obj.getString("city"));
		}
		p.setPut_time(obj.getLong("put_time"));
		return p;
	}

}
