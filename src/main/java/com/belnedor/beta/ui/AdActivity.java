package com.belnedor.beta.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnedor.beta.R;
import com.belnedor.beta.util.PropertiesUtil;
import com.tendcloud.tenddata.TCAgent;

/**
 * Shown once before the first post: a short note on posting. down_btn marks it as seen
 * (isFirstDownLoad) and opens the posting screen.
 */
public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		findViewById(R.id.down_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 看过了，下次直接去发帖
				PropertiesUtil.getInstance((MyApplication) getApplication())
						.setBoolean(PropertiesUtil.SpKey.isFirstDownLoad, true);
				Intent intent = new Intent(AdActivity.this, DoPostActivity.class);
				startActivity(intent);
				finish();
			}
		});
		MyApplication.getInstance().add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().remove(this);
	}
}
