/*
 * Registration screen on the same layout as login, with the agreement row shown and the two
 * buttons relabelled. The registerButton handler checks the agreement flag, the empty fields and
 * the name and password formats through AppTools, then sends the user with the device id on
 * HandlerThreads.UserRegisterThread, and registerHandler takes the reply on the main thread. The
 * agreement text is read from a raw resource into a panel that the agreement link opens and that a
 * tap on the text, the back arrow or the back key closes. The activity adds itself to
 * MyApplication and reports resume and pause to TCAgent.
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnedor.beta.R;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.SqlliteHander;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

@SuppressLint("HandlerLeak")
public class UserRegisterActivity extends Activity implements View.OnClickListener{
	
	EditText name;
	EditText pwd;
	Button loginBtn;
	Button registerBtn;
	ImageButton LEFT_BUTTON;
	TextView agree_txt;
	TextView agree_msg;
	ImageView agree;
	TextView tip;
	ScrollView agree_View;
	private InputStream inputStream = null;
	private String txt_msg;
	/**
	 * Starts false, so the agreement counts as accepted until the user taps the agreement icon;
	 * each tap flips it.
	 */
	boolean noAgree = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		name = (EditText) findViewById(R.id.name);
		pwd = (EditText) findViewById(R.id.pwd);
		
		TextView title = (TextView) findViewById(R.id.TITLE_TEXT);
		title.setText(R.string.register);
		
		registerBtn = (Button) findViewById(R.id.registerButton);
		loginBtn = (Button) findViewById(R.id.loginButton);
		
		RelativeLayout agree_layout =(RelativeLayout)findViewById(R.id.ag_layout);
		agree_layout.setVisibility(View.VISIBLE);
		
		
		tip = (TextView)findViewById(R.id.tip);
		agree_txt = (TextView)findViewById(R.id.agree_txt);
		agree = (ImageView)findViewById(R.id.agree);
		loginBtn.setText(R.string.go_login);
		registerBtn.setText(R.string.register);
		
		LEFT_BUTTON = (ImageButton) findViewById(R.id.LEFT_BUTTON);
		LEFT_BUTTON.setImageResource(R.drawable.back_icon);
		LEFT_BUTTON.setVisibility(View.VISIBLE);
		LEFT_BUTTON.setOnClickListener(this);
		
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Blocked while noAgree is true, that is, after the agreement icon was toggled off.
				if(noAgree){
					BaseContorl.doShowEToask(UserRegisterActivity.this, "请先同意产品使用协议");
				}else{
					String username = name.getText().toString().trim();
					String password = pwd.getText().toString().trim();
					if("".equals(username) || "".equals(password)){
						Toast.makeText(UserRegisterActivity.this, getString(R.string.no_none), Toast.LENGTH_SHORT).show();
					}else{
						// The name is checked before the password, so input failing both only
						// shows the name message.
						if(!AppTools.IsUserName(username)){
							Toast.makeText(UserRegisterActivity.this, getString(R.string.name_word), Toast.LENGTH_SHORT).show();
						}else if(!AppTools.IsPassword(password)){
							Toast.makeText(UserRegisterActivity.this, getString(R.string.pass_word), Toast.LENGTH_SHORT).show();
						}else{
							BaseContorl.doShowHToask(UserRegisterActivity.this, R.string.registering);
							UserDo user = new UserDo();
							user.setUsername(username);
							user.setPassword(password);
							// The device id from TelephonyManager goes with the request as the
							// user's IMEI.
							String deviceId = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
							user.setImei(deviceId);
							new HandlerThreads.UserRegisterThread(registerHandler,user).start();
							findViewById(R.id.PROGRESS).setVisibility(View.VISIBLE);
							// The button stays disabled until registerHandler runs, which stops a
							// second registration thread from starting.
							registerBtn.setEnabled(false);
						}
					}
				}
			}
		});
		
		// Bound to loginButton, relabelled go_login; it only finishes, returning to the screen
		// that opened this one, such as UserLoginActivity.
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		MyApplication.getInstance().add(
                this);
		
		// The agreement is read once, on the main thread, and getString closes the reader when the
		// read completes.
		inputStream = this.getResources().openRawResource(R.raw.agreement);
		txt_msg=getString(inputStream);
		agree_msg = (TextView)findViewById(R.id.agree_msg);
		agree_msg.setText(txt_msg);
		agree_View = (ScrollView)findViewById(R.id.agree_View);
		agree_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				agree_View.setVisibility(View.GONE);
			}
		});
		
		agree_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				agree_View.setVisibility(View.VISIBLE);
			}
		});
		
		// The icon is swapped together with the flag, so the picture always shows whether
		// registering is allowed.
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (noAgree) {
					agree.setImageDrawable(getResources().getDrawable(R.drawable.ic_agree));
					noAgree = false;
				}else{
					agree.setImageDrawable(getResources().getDrawable(R.drawable.ic_noagree));
					noAgree = true;
				}
				
			}
		});
	}
	
	/**
	 * Same result codes as the login screen: -1 shows the network message, 1 shows the server's
	 * message, anything else saves the returned user and opens HomeActivity; progress and button
	 * are reset first in every case.
	 */
	Handler registerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.PROGRESS).setVisibility(View.GONE);
			registerBtn.setEnabled(true);
			Response res = (Response)msg.getData().getSerializable("result");
			if(msg.what == -1){
				BaseContorl.doShowEToask(UserRegisterActivity.this, R.string.tip_network_busy);
			}else if(msg.what == 1){
				BaseContorl.doShowEToask(UserRegisterActivity.this, res.getMessage());
			}else{
				Intent intent = new Intent(UserRegisterActivity.this,HomeActivity.class);
				startActivity(intent);
				SqlliteHander.getInstance(UserRegisterActivity.this).saveUser(res.getUser());
				BaseContorl.doShowSToask(UserRegisterActivity.this, res.getMessage());
				finish();
			}
		}
	};
	
	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after each line, so the text
	 * "a\r\nb" comes back as "a\nb\n"; on an IOException it returns what was read so far.
	 */
	public static String getString(InputStream inputStream) {
	       InputStreamReader inputStreamReader = null;
	       try {
	           inputStreamReader = new InputStreamReader(inputStream, "utf-8");
	       } catch (UnsupportedEncodingException e1) {
	       e1.printStackTrace();
	       }
	       BufferedReader reader = new BufferedReader(inputStreamReader);
	      StringBuffer sb = new StringBuffer("");
	      String line;
	      try {
	           while ((line = reader.readLine()) != null) {
	              sb.append(line);
	    	      sb.append("\n");
	           }
	           reader.close();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	        return sb.toString();
	  }
	
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.LEFT_BUTTON:
			// isShown is true only while the panel and its parents are visible, so the arrow first
			// closes an open agreement and only then leaves the screen.
			if(agree_View.isShown()){
				agree_View.setVisibility(View.GONE);
			}else{
				finish();
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Same order as the back arrow; returning false for every key marks the event as
		// unhandled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(agree_View.isShown()){
				agree_View.setVisibility(View.GONE);
			}else{
				finish();
			}
		}
		
		return false;
	}
	
	 @Override
     protected void onDestroy() {
             super.onDestroy();
             MyApplication.getInstance().remove(this);
     }
	 
	 @Override
     protected void onResume()
     {
             super.onResume();
             TCAgent.onResume(this);
     }
	 
	 @Override
     protected void onPause()
     {
             super.onPause();
             TCAgent.onPause(this);
     }
}
