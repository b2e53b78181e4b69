/*
 * Runs a two-step form for publishing a post. Step one takes a cropped photo, a sex and a checked
 * contact number, and step two takes the post text. All of it builds up in one PostDo. On submit,
 * the position comes from the values cached in MyApplication, or else from one AMap fix delivered
 * to onLocationChanged. HandlerThreads.PostThread then sends the post and reports back through
 * handler. The flags flag, sflag and loading carry the form state between clicks, key presses and
 * callbacks.
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.belnedor.beta.Constant;
import com.belnedor.beta.R;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.NewImageUtil;
import com.belnedor.beta.util.SqlliteHander;
import com.belnedor.beta.widget.ActionSheetDialog;
import com.belnedor.beta.widget.AlertDialog;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("HandlerLeak")
public class DoPostActivity extends Activity implements View.OnClickListener,AMapLocationListener {
	/**
	 * View fields are bound once in init and are used only after onCreate.
	 */
	ImageButton LEFT_BUTTON, more;
	ImageView imageView, boy_c, girl_c;
	Button boyBtn, girlBtn, btn;
	File imageFile;
	RelativeLayout info_layout, content_layout;
	EditText number, postContent;
	Animation animation;
	TextView Contact_type;
	/**
	 * flag is true while step two is shown, sflag once a sex button was pressed, and loading while
	 * a location request or post request is running.
	 */
	boolean flag = false, sflag = false, loading = false;
	/**
	 * Holds every value across both steps, so going back from step two keeps what was entered.
	 */
	private PostDo post = new PostDo();
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		init();
		MyApplication.getInstance().add(this);
	}

	private void init() {
		// The image directory must exist before the camera or saveBitmapToSDCard writes into it.
		File dir = new File(Constant.IMAGE_LOCAL);
		if (!dir.exists())
			dir.mkdirs();
		((TextView) findViewById(R.id.TITLE_TEXT)).setText(getString(R.string.dopost)+"1/2");
		imageView = (ImageView) findViewById(R.id.imageView);
		boy_c = (ImageView) findViewById(R.id.boy_c);
		girl_c = (ImageView) findViewById(R.id.girl_c);
		more = (ImageButton) findViewById(R.id.more);
		boyBtn = (Button) findViewById(R.id.boyBtn);
		girlBtn = (Button) findViewById(R.id.girlBtn);
		btn = (Button) findViewById(R.id.Button);
		Contact_type = (TextView) findViewById(R.id.Contact_type);
		number = (EditText) findViewById(R.id.number);
		postContent = (EditText) findViewById(R.id.postContent);
		info_layout = (RelativeLayout) findViewById(R.id.info_layout);
		content_layout = (RelativeLayout) findViewById(R.id.content_layout);
		imageView.setOnClickListener(this);
		boyBtn.setOnClickListener(this);
		girlBtn.setOnClickListener(this);
		more.setOnClickListener(this);
		btn.setOnClickListener(this);
		LEFT_BUTTON = (ImageButton) findViewById(R.id.LEFT_BUTTON);
		LEFT_BUTTON.setImageResource(R.drawable.back_icon);
		LEFT_BUTTON.setVisibility(View.VISIBLE);
		LEFT_BUTTON.setOnClickListener(this);
		animation = AnimationUtils.loadAnimation(this, R.anim.animation);
		// The post carries the id of the user stored in the local database, set once when the
		// screen is built.
		UserDo user = SqlliteHander.getInstance(this).queryUser();
		post.setUserid(user.getId());
		mLocationManagerProxy=LocationManagerProxy.getInstance(this);
	}

	/**
	 * All clicks land here, and the view id picks the action. The submit button serves both steps,
	 * and flag tells which step is showing.
	 */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.imageView:
			// Request code 10 marks a camera shot and 11 a gallery pick. onActivityResult sends
			// both on to a crop, which returns under code 12.
			new AlertDialog(this).builder().setTitle("设置头像")
					.setNegativeButton("拍照", new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to temp.jpg in the image directory, which is the
							// same path that case 10 of onActivityResult reads back.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.IMAGE_LOCAL, "temp.jpg")));
							startActivityForResult(intent, 10);
						}
					}).setPositiveButton("相册",  new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, 11);	
						}
					}).show();
			break;
		case R.id.boyBtn:
			// Sex is stored as 1 for the boy button and 0 for the girl button. Only the matching
			// check mark is shown.
			post.setSex(1);
			boy_c.setVisibility(View.VISIBLE);
			girl_c.setVisibility(View.GONE);
			sflag = true;
			break;
		case R.id.girlBtn:
			post.setSex(0);
			boy_c.setVisibility(View.GONE);
			girl_c.setVisibility(View.VISIBLE);
			sflag = true;
			break;
		case R.id.more:
			new ActionSheetDialog(this).builder()
					.setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.addSheetItem("微信", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						public void onClick(int which) {
							// Contact codes are 0 for WeChat, 1 for QQ and 2 for phone, and the
							// step-one switch validates the number by the same codes.
							post.setContact(0);
							Contact_type.setText(R.string.wechat);
						}
					}).addSheetItem("QQ", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						public void onClick(int which) {
							post.setContact(1);
							Contact_type.setText(R.string.qq);
						}
					})
					.addSheetItem("手机",ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						public void onClick(int which) {
							post.setContact(2);
							Contact_type.setText(R.string.phone);
						}
					}).show();
			break;
		case R.id.Button:
			if (flag) {
				String content=postContent.getText().toString().trim();
				// The trimmed text must be at least 20 characters; for example a 5-character text
				// shows the toast and stays on step two with nothing sent.
				if (content.length()<20) {
					BaseContorl.doShowHToask(this, "多说一点点吧");
					return;
				}
				post.setContent(content);
				// Disables the button and turns on the progress bar, so a second tap cannot start
				// another request while one is running.
				loading(true);
				// No cached position yet: request a single network fix before posting
				if(MyApplication.latitude == 0 && MyApplication.longitude ==0){
					// GPS is turned off, so only the network-based provider answers, and
					// onLocationChanged(AMapLocation) then fills in the place and sends the post.
					mLocationManagerProxy.setGpsEnable(false);
					mLocationManagerProxy.requestLocationData("lbs", -1L, 15.0F, this);
				}else{
					post.setLatitude(MyApplication.latitude);
					post.setLongitude(MyApplication.longitude);
					post.setProvince(MyApplication.province);
					post.setCity(MyApplication.city);
					post.setDistrict(MyApplication.district);
					new HandlerThreads.PostThread(handler, post).start();
				}				
			} else {
				// Step-one checks run in order: photo, then sex, then a non-empty number. Each
				// failure shows a toast and leaves the form on step one.
				if (imageFile == null) {
					BaseContorl.doShowEToask(this, "请不要害羞，先添加您的相片吧");
					return;
				}
				post.setPicurl(imageFile.getAbsolutePath());
				if (!sflag) {
					BaseContorl.doShowEToask(this, "请先选择您的性别");
					return;
				}
				String num=number.getText().toString().trim();
				if (num.equals("")) {
					BaseContorl.doShowEToask(this, "联系方式不能为空");
					return;
				}
				// The number is checked by the chosen contact type; a contact value other than 0,
				// 1 or 2 skips the format check.
				switch (post.getContact()) {
				case 0:
					if (!AppTools.checkWechat(num)) {
						BaseContorl.doShowEToask(this, "请正确填写您的微信号");
						return;
					}
					break;
				case 1:
					if (!AppTools.checkQQ(num)) {
						BaseContorl.doShowEToask(this, "请正确填写您的QQ号码");
						return;
					}
					break;
				case 2:
					if (!AppTools.checkCellphone(num)) {
						BaseContorl.doShowEToask(this, "请正确填写您的手机号码");
						return;
					}
					break;
				}
				post.setNumber(num);
				((TextView) findViewById(R.id.TITLE_TEXT)).setText(getString(R.string.dopost)+"2/2");
				info_layout.setVisibility(View.GONE);
				content_layout.startAnimation(animation);
				content_layout.setVisibility(View.VISIBLE);
				btn.setText("提交");
				flag = true;
			}
			break;
		case R.id.LEFT_BUTTON:
			Exit();
			break;
		}
	}

	/**
	 * Gets the result of PostThread on the main thread. what -1 means a network error, 1 a refusal
	 * shown with the server message, and any other value success, which opens HomeActivity and
	 * closes this screen.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading(false);
			// res is read only in the branches for 1 and success, so the network-error case does
			// not use it.
			Response res = (Response) msg.getData().getSerializable("result");
			if (msg.what == -1)
				BaseContorl.doShowEToask(DoPostActivity.this,R.string.tip_network_busy);
			else if (msg.what == 1)
				BaseContorl.doShowEToask(DoPostActivity.this,res.getMessage());
			else {
				Intent intent = new Intent(DoPostActivity.this, HomeActivity.class);
				BaseContorl.doShowSToask(DoPostActivity.this, res.getMessage());
				startActivity(intent);
				finish();
			}
		};
	};

	/**
	 * Chains the picture flow: a camera or gallery result starts a crop under code 12, and the
	 * crop result is saved and then shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent takepic ;
		switch (requestCode) {
		case 10:
			if (resultCode != RESULT_OK) // no photo taken
				break;
			File temp = new File(Constant.IMAGE_LOCAL+"/temp.jpg");
			takepic = NewImageUtil.getCropImageIntent(Uri.fromFile(temp), null, true, 1, 1, 250, 250);
			startActivityForResult(takepic, 12);  
			break;
		case 11:
			// A cancelled gallery pick returns no data, so only a toast is shown and no crop
			// starts.
			if(data==null){
				BaseContorl.doShowEToask(this, "文件不存在，请重试");
				return;
			}
			Uri uri = data.getData();		
			Intent intent = NewImageUtil.getCropImageIntent(uri, null, true, 1, 1, 250, 250);
			startActivityForResult(intent, 12);
			break;
		case 12:
			if (data != null) {
				Bundle extras = data.getExtras();  
	            if (extras != null) {  
	            	// The crop hands back a small bitmap in the "data" extra, which is compressed
	            	// and written to imageFile.
	            	saveBitmapToSDCard(NewImageUtil.compressImage((Bitmap) extras.getParcelable("data"),100));
	            	// imageFile stays null when writing failed, so the preview is set only from a
	            	// file that was actually written.
	            	if (imageFile != null)
	            		imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
	            }
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Replaces any earlier picture with pic_temp.png in the image directory. The post keeps this
	 * absolute path as its picture url.
	 */
	public void saveBitmapToSDCard(Bitmap bitmap) {
		if(imageFile!=null)
			imageFile.delete();	
		imageFile = new File(Constant.IMAGE_LOCAL+"/pic_temp.png");
		FileOutputStream fOut = null;  
		try {  						
			imageFile.createNewFile();
			fOut = new FileOutputStream(imageFile);  
		} catch (Exception e) {
			e.printStackTrace();
		}	
		// Nothing could be written: no picture is kept, so step one asks for one again.
		if (fOut == null) {
			imageFile = null;
			return;
		}
		// PNG is lossless, so the quality value 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
		try {  
			fOut.flush();  
			fOut.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
	}
	
	
	/**
	 * Back navigation is ignored while a request runs. From step two it returns to step one with
	 * the data kept, and from step one it closes the screen.
	 */
	private void Exit() {
		if (loading)
			return;
		else if (flag) {
			((TextView) findViewById(R.id.TITLE_TEXT)).setText(getString(R.string.dopost)+"1/2");
			content_layout.setVisibility(View.GONE);
			info_layout.startAnimation(animation);
			info_layout.setVisibility(View.VISIBLE);
			btn.setText("下一步");
			flag = false;
		} else
			finish();
	}

	/**
	 * The back key takes the same path as the title-bar back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates and releases the proxy, so no fix arrives after the screen is
		// gone.
		stopLocation();
		MyApplication.getInstance().remove(this);
	}

	
	/**
	 * Sets the proxy to null after releasing it, so a second call does nothing.
	 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Only the AMap callback below is used. These framework listener methods stay empty.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Answers the single request made on submit. A null result or a nonzero error code ends
	 * loading and shows a tip without sending. Otherwise the fix fills the post and the post
	 * thread starts.
	 */
	@Override
	public void onLocationChanged(AMapLocation arg0) {
		if(arg0==null || arg0.getAMapException().getErrorCode()!=0){
			loading(false);
			BaseContorl.doShowEToask(this, R.string.location_tip);
			return ;
		}else{
			post.setLongitude(arg0.getLongitude());
			post.setLatitude(arg0.getLatitude());
			post.setProvince(arg0.getProvince());
			post.setCity(arg0.getCity());
			post.setDistrict(arg0.getDistrict());
			new HandlerThreads.PostThread(handler, post).start();
		}
	}
	
	/**
	 * Shows the progress bar and disables the button, or does the reverse. The loading flag it
	 * sets is also what makes Exit ignore back presses.
	 */
	private void loading(boolean load){
		if (load) {
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
			btn.setEnabled(false);
			loading = true;
		} else {
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			loading = false;
			btn.setEnabled(true);
		}
	}

	protected void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the TalkingData agent so that screen time is
		// recorded.
		TCAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	};
}
