/*
 * Login screen built on the shared activity_register layout. The button with id registerButton
 * runs the login: it checks that both fields are filled, starts HandlerThreads.UserLoginThread
 * with the entered user and disables itself until loginHandler gets the result, while the button
 * with id loginButton opens UserRegisterActivity. The activity adds itself to MyApplication in
 * onCreate, removes itself in onDestroy, and reports resume and pause to TCAgent.
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnedor.beta.R;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.SqlliteHander;
import com.tendcloud.tenddata.TCAgent;

public class UserLoginActivity extends Activity implements View.OnClickListener{
	
	EditText name;
	EditText pwd;
	Button loginBtn;
	Button registerBtn;
	ImageButton LEFT_BUTTON;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		name = (EditText) findViewById(R.id.name);
		pwd = (EditText) findViewById(R.id.pwd);
		
		TextView title = (TextView) findViewById(R.id.TITLE_TEXT);
		title.setText(R.string.login);
		
		registerBtn = (Button) findViewById(R.id.registerButton);
		loginBtn = (Button) findViewById(R.id.loginButton);
		
		LEFT_BUTTON = (ImageButton) findViewById(R.id.LEFT_BUTTON);
		LEFT_BUTTON.setImageResource(R.drawable.back_icon);
		LEFT_BUTTON.setVisibility(View.VISIBLE);
		LEFT_BUTTON.setOnClickListener(this);
		
		// Although bound to loginButton, this listener opens the registration screen and keeps
		// this activity on the back stack beneath it.
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(UserLoginActivity.this, UserRegisterActivity.class);
				startActivity(intent);
			}
		});
		
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username = name.getText().toString().trim();
				String password = pwd.getText().toString().trim();
				// Both fields are trimmed first, so input made only of spaces counts as empty.
				if("".equals(username) || "".equals(password)){
					BaseContorl.doShowEToask(UserLoginActivity.this, R.string.no_none);
				}else{
					BaseContorl.doShowHToask(UserLoginActivity.this, R.string.logining);
					UserDo user = new UserDo();
					user.setUsername(username);
					user.setPassword(password);
					new HandlerThreads.UserLoginThread(loginHandler,user).start();
					findViewById(R.id.PROGRESS).setVisibility(View.VISIBLE);
					// Disabling the button stops a second login thread from starting until
					// loginHandler re-enables it.
					registerBtn.setEnabled(false);
				}
			}
		});
		 MyApplication.getInstance().add(
	                this);
	}
	
	/**
	 * Built on the main thread, so results are handled there. It hides the progress view and
	 * re-enables the button for every result, then treats -1 as a network failure, 1 as a
	 * rejection whose server message is shown, and any other code as success.
	 */
	@SuppressLint("HandlerLeak")
	Handler loginHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.PROGRESS).setVisibility(View.GONE);
			registerBtn.setEnabled(true);
			Response res = (Response)msg.getData().getSerializable("result");
			if(msg.what==-1){
				BaseContorl.doShowEToask(UserLoginActivity.this, R.string.tip_network_busy);
			}else if(msg.what==1){
				BaseContorl.doShowEToask(UserLoginActivity.this, res.getMessage());
			}else{
				// On success the returned user is stored locally before this screen finishes, so
				// later launches can re-check it from the splash screen.
				Intent intent = new Intent(UserLoginActivity.this,HomeActivity.class);
				startActivity(intent);
				SqlliteHander.getInstance(UserLoginActivity.this).saveUser(res.getUser());
				BaseContorl.doShowSToask(UserLoginActivity.this, res.getMessage());
				finish();
			}
		}
	};
	
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.LEFT_BUTTON:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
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
