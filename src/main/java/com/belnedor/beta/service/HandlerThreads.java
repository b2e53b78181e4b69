/*
 * Wraps each API call in a Thread and reports the outcome through an Android Handler. Each run
 * builds one Message: what is -1 when the call throws, 1 when the reply key is 1, and otherwise
 * stays at Message's default 0. The Response goes into the Bundle under result, and it is null
 * after a failure. Callers create a thread with a Handler and call start; each run then sends
 * exactly one message to that handler.
 */
package com.belnedor.beta.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;

public class HandlerThreads {

	// 用户注册
	public static class UserRegisterThread extends Thread {
		Handler handler;
		UserDo user;

		public UserRegisterThread(Handler handler, UserDo u) {
			this.handler = handler;
			user = u;
		}

		public void run() {
			Message message = new Message();
			Response res = null;
			try {
				res = API.Register(user);
				// Comparing the key as a string is the same as testing getKey() == 1. If the API
				// returns null, the NullPointerException here is caught and reported as -1.
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	// 用户登录
	public static class UserLoginThread extends Thread {
		Handler handler;
		UserDo user;

		public UserLoginThread(Handler handler, UserDo u) {
			this.handler = handler;
			user = u;
		}

		public void run() {
			Message message = new Message();
			Response res = null;
			try {
				res = API.Login(user);
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	// 获得列表
	public static class PostListThread extends Thread {
		Handler handler;
		/**
		 * type is sent to the API as a string and echoed back with pageNo in every message,
		 * including failures.
		 */
		int type;
		String value;
		int pageNo;
		String province;
		String city;

		public PostListThread(Handler handler, int type, String value,
				int pageNo) {
			this.handler = handler;
			this.type = type;
			this.value = value;
			this.pageNo = pageNo;
		}

		public void run() {
			Message message = new Message();
			Response res = null;
			try {
				res = API.getPostList(String.valueOf(type), value, pageNo);
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			// On failure no result is sent and pageNo is reported one lower, except that page 1
			// stays 1. For example, a failed page 3 reports 2, and a failed page 1 reports 1.
			if (res == null) {// 出错
				message.what = -1;
				bundle.putInt("type", type);
				bundle.putInt("pageNo", pageNo = pageNo == 1 ? pageNo : pageNo - 1);
				message.setData(bundle);
				handler.sendMessage(message);
			} 
			else {
				// An empty or missing list also reports one page lower, but without the page-1
				// guard, so an empty first page reports 0. This includes key 1 replies, whose
				// dataList is never set.
				if (res.getDataList() == null || res.getDataList().isEmpty()) {
					pageNo = pageNo - 1;
				}
				if (String.valueOf(res.getKey()).equals("0")) {// 有数据
					message.what = 0;
				} else if (String.valueOf(res.getKey()).equals("1")) {// 无数据
					message.what = 1;
				} else {// 出错
					message.what = -1;
				}
				bundle.putSerializable("result", res);
				bundle.putInt("type", type);
				bundle.putInt("pageNo", pageNo);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	// 删除
	public static class DeletePostThread extends Thread {
		Handler handler;
		int id;
		int userId;

		public DeletePostThread(Handler handler, int id, int userId) {
			this.handler = handler;
			this.id = id;
			this.userId = userId;
		}

		public void run() {
			Message message = new Message();
			Response res = null;
			try {
				res = API.deletePost(id, userId);
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			// The deleted post's id is echoed back even when result is null after a failure.
			bundle.putInt("id", id);
			message.setData(bundle);
			handler.sendMessage(message);

		}
	}

	// 发布信息
	public static class PostThread extends Thread{
		Handler handler;
		PostDo post;
		public PostThread(Handler handler,PostDo p) {
			this.handler = handler;
			this.post = p;
		}
		public void run(){
			Message message = new Message();
			Response res = null;
			try {
				// When doPost returns null, the key check throws and the run reports -1.
				res = API.doPost(post);
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	//编辑消息
	public static class EditPostThread extends Thread{
		Handler handler;
		PostDo post;
		public EditPostThread(Handler handler,PostDo p) {
			this.handler = handler;
			this.post = p;
		}
		public void run(){
			Message message = new Message();
			Response res = null;
			try {
				res = API.editPost(post);
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	//检查更新
	public static class CheckUpdateThread extends Thread{
		int version;
		Handler handler;
		/**
		 * The int version is sent to CheckUpdate as its decimal string.
		 */
		public CheckUpdateThread(Handler handler,int v){
			this.handler = handler;
			this.version = v;
		}
		public void run(){
			Message message = new Message();
			Response res = null;
			try {
				res = API.CheckUpdate(String.valueOf(version));
				if (String.valueOf(res.getKey()).equals("1")) {
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", res);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
}
