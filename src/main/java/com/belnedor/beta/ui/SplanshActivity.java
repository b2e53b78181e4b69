/*
 * Startup screen that creates the image folders and the local table, then routes the user: to the
 * guide on first run, otherwise to HomeActivity, after re-checking any stored user with the
 * server. The routing runs on a worker thread, and the server check runs on CheckUserThread, which
 * reports back through checkHandler with a code of 1 (accepted), 0 (rejected) or -1 (request
 * failed).
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belnedor.beta.Constant;
import com.belnedor.beta.R;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.API;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.util.SqlliteHander;

import java.io.File;

@SuppressLint("HandlerLeak")
public class SplanshActivity extends Activity {
	
	private PropertiesUtil prop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_view);  
		
		prop = PropertiesUtil.getInstance((MyApplication) getApplication());
		File dir = new File(Constant.IMAGE_DIR);
		if(!dir.exists()){
			dir.mkdir();
		}
				new Thread(){
		  			public void run() {
		  				SqlliteHander.getInstance(SplanshActivity.this).createTable();
		  				// isFirst defaults to true, so an install with no stored value goes to
		  				// NavigationActivity, which is what sets it to false.
		  				if(prop.getBoolean(PropertiesUtil.SpKey.isFirst, true)){
		  					Intent navigate_intent = new Intent(SplanshActivity.this,NavigationActivity.class);
		  					startActivity(navigate_intent);
		  					finish();
		  				}else{
		  		  			checkUserInfo();
		  				}
		  			};
		  		}.start();
		
		File file = new File(Constant.IMAGE_LOCAL);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	
	/**
	 * Called on the worker thread from onCreate. With no stored user it waits 1 s, so the splash
	 * stays on screen, then goes home; otherwise it leaves the decision to CheckUserThread.
	 */
	private void checkUserInfo(){
		UserDo info = SqlliteHander.getInstance(this).queryUser();
		if(info == null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this,HomeActivity.class);
			startActivity(intent);
			finish();
		}else{
			new CheckUserThread().start();
		}
	}
	
	/**
	 * Built on the main thread, so messages from CheckUserThread are handled there. Each known
	 * code ends at HomeActivity; a rejected user is also deleted from the database, and an
	 * accepted one is saved again with the server's copy.
	 */
	Handler checkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Response res = (Response) msg.getData().getSerializable("result");
			switch (msg.what) {
			case 1:
				SqlliteHander.getInstance(SplanshActivity.this).saveUser(res.getUser());
				Intent intent = new Intent(SplanshActivity.this,HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			case 0:	
				BaseContorl.doShowEToask(SplanshActivity.this,res.getMessage());
				SqlliteHander.getInstance(SplanshActivity.this).deleteUser();
				Intent itent = new Intent(SplanshActivity.this,HomeActivity.class);
				startActivity(itent);
				finish();
				break;
			case -1:
				Intent goHome = new Intent(SplanshActivity.this,HomeActivity.class);
				startActivity(goHome);
				BaseContorl.doShowEToask(SplanshActivity.this, R.string.tip_network_busy);
				finish();
				break;
			default:
				break;
			}
		}
	};
	

	
	public class CheckUserThread extends Thread{
		@Override
		public void run() {
			UserDo u = SqlliteHander.getInstance(SplanshActivity.this).queryUser();
			Response response = null;
			Message message = new Message();	
			message.what=0;
			try {
				response = API.Login(u);
				// String.valueOf turns the key into text before the compare; only a key of "0"
				// sets what to 1, any other key leaves it at 0.
				if(String.valueOf(response.getKey()).equals("0")){
					message.what=1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what=-1;
			} 
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", response);
			message.setData(bundle);
			checkHandler.sendMessage(message);
		}
	}
}
