/*
 * Shows a first-run guide screen: a scroll view offset to (150, 150) with an image sliding
 * endlessly up and down, and a text link that marks the first run as done and moves on to
 * HomeActivity.
 */
package com.belnedor.beta.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedor.beta.R;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.widget.MyScrollView;

public class NavigationActivity extends Activity {

	ImageView iv;
	MyScrollView sc; 
	
	TextView gohome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrollview);
		iv=(ImageView)findViewById(R.id.iv);
		sc=(MyScrollView)findViewById(R.id.sc);
		sc.scrollTo(150, 150);
		//TranslateAnimation 实现水平或者垂直平移
		TranslateAnimation translateAnimation=new TranslateAnimation(0f, 0f, -350f, 0f);
		//设置时间
		translateAnimation.setDuration(10000);
		 //设置重复次数，默认为0不循环
		translateAnimation.setRepeatCount(Animation.INFINITE);
		 //设置重复模式为Animation.RESTART重新开始，或者Animation.REVERSE重新反向开始
		translateAnimation.setRepeatMode(Animation.REVERSE);
		 //设置改动画的动画控件为ImageView的目标并开始动画
		iv.setAnimation(translateAnimation);
		// With REVERSE mode the image moves from 350 px above its place down to it in 10 s, then
		// back up, so one full down-and-up cycle takes 20 s.
		translateAnimation.start();
		//返回home
		gohome=(TextView)findViewById(R.id.gohome);
		gohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//不是第一次了
				PropertiesUtil.getInstance((MyApplication)getApplication()).setBoolean(PropertiesUtil.SpKey.isFirst, false);
				// Clearing isFirst makes SplanshActivity skip this screen on later launches;
				// finish() keeps the guide out of the back stack.
				Intent goHome = new Intent(NavigationActivity.this,HomeActivity.class);
				startActivity(goHome);
				finish();
			}
		});
	}

}
