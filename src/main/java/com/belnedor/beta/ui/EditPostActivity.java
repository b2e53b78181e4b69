/*
 * Lets the signed-in user edit one of their posts. initData fills the form from the PostDo passed
 * under KEY_POST and copies the id, user id and contact type into ePost, which each later edit
 * writes into. On submit, onClick checks the number against the chosen contact type and needs at
 * least 20 characters of content, then EditPostThread sends ePost and handler finishes with result
 * 0. A new picture goes through camera (10) or gallery (11), then crop (12), and is saved to one
 * file whose path becomes ePost's picture url on submit. Back and the left button finish with
 * result 1.
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.belnedor.beta.Constant;
import com.belnedor.beta.R;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.AnimateFirstDisplayListener;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.NewImageUtil;
import com.belnedor.beta.util.SqlliteHander;
import com.belnedor.beta.widget.ActionSheetDialog;
import com.belnedor.beta.widget.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditPostActivity extends Activity implements View.OnClickListener {

	public static final String KEY_POST = "POST";
	TextView Contact_type;
	ImageButton LEFT_BUTTON;
	UserDo user;
	ImageView imageView,boy_c, girl_c;
	EditText number, postContent;
	ImageButton more;
	Button boyBtn, girlBtn;
	/**
	 * Set only by saveBitmapToSDCard; while null, submitting leaves ePost's picture url unset.
	 */
	File imageFile;
	/**
	 * Holds only what is sent: initData sets id, user id and contact, and the form fills in sex,
	 * number, content and picture as the user edits.
	 */
	PostDo ePost = new PostDo();
	DisplayImageOptions options;
	ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		initView();
		initData();
		MyApplication.getInstance().add(this);
	}

	private void initView() {

		TextView title = (TextView) findViewById(R.id.TITLE_TEXT);
		title.setText("编辑帖子");
		imageView = (ImageView) findViewById(R.id.imageView);
		boy_c = (ImageView) findViewById(R.id.boy_c);
		girl_c = (ImageView) findViewById(R.id.girl_c);
		more = (ImageButton) findViewById(R.id.more);
		boyBtn = (Button) findViewById(R.id.boyBtn);
		girlBtn = (Button) findViewById(R.id.girlBtn);
		Contact_type = (TextView) findViewById(R.id.Contact_type);
		number = (EditText) findViewById(R.id.number);
		postContent = (EditText) findViewById(R.id.postContent);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.image_empty)
				.showImageForEmptyUri(R.drawable.image_empty)
				.showImageOnFail(R.drawable.image_empty)
				.cacheInMemory().cacheOnDisc().build();
		animateFirstListener = new AnimateFirstDisplayListener();
		imageLoader = ImageLoader.getInstance();

		imageView.setOnClickListener(this);
		boyBtn.setOnClickListener(this);
		girlBtn.setOnClickListener(this);
		more.setOnClickListener(this);
		findViewById(R.id.EXIT_TEXT).setOnClickListener(this);

		LEFT_BUTTON = (ImageButton) findViewById(R.id.LEFT_BUTTON);
		LEFT_BUTTON.setImageResource(R.drawable.back_icon);
		LEFT_BUTTON.setVisibility(View.VISIBLE);
		LEFT_BUTTON.setOnClickListener(this);

	}

	private void initData() {
		user = SqlliteHander.getInstance(this).queryUser();
		// The caller must put a PostDo under KEY_POST; without it post is null and the calls below
		// fail.
		PostDo post = (PostDo) getIntent().getSerializableExtra(KEY_POST);
		imageLoader.displayImage(post.getPicurl(), imageView, options,
				animateFirstListener);
		postContent.setText(post.getContent());
		number.setText(post.getNumber());
		// Contact codes are 0 WeChat, 1 QQ, 2 phone, the same pairs the more sheet sets; any other
		// value leaves the label as the layout has it.
		switch (post.getContact()) {
		case 0:
			Contact_type.setText(R.string.wechat);
			break;
		case 1:
			Contact_type.setText(R.string.qq);
			break;
		case 2:
			Contact_type.setText(R.string.phone);
			break;
		}
		ePost.setId(post.getId());
		ePost.setUserid(user.getId());
		ePost.setContact(post.getContact());
		// Reuses the click handler so ePost's sex and the checkmark are set together: sex 0 picks
		// girlBtn, any other value picks boyBtn and so stores 1.
		onClick(post.getSex() == 0 ? girlBtn : boyBtn);
	}

	// what: -1 network error, 1 request rejected, otherwise success
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden first so every outcome, error or success, ends the wait shown on submit.
			findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			// Read before the branch; on -1 it is not used.
			Response res = (Response) msg.getData().getSerializable("result");
			if (msg.what == -1) {
				BaseContorl.doShowEToask(EditPostActivity.this,
						R.string.tip_network_busy);
			} else if (msg.what == 1) {
				BaseContorl.doShowEToask(EditPostActivity.this,
						res.getMessage());
			} else {
				BaseContorl.doShowSToask(EditPostActivity.this,
						res.getMessage());
				Intent intent = new Intent();
				// Result 0 tells MCenterActivity to reload its first page so the edited post is
				// shown.
				EditPostActivity.this.setResult(0, intent);
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().remove(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.EXIT_TEXT:
			if (imageFile != null) {
				ePost.setPicurl(imageFile.getAbsolutePath());
			}

			String num = number.getText().toString().trim();
			// An empty number stops the submit before the type-specific checks below.
			if (num.equals("")) {
				BaseContorl.doShowEToask(this, "联系方式不能为空");
				break;
			}
			// Checked against the contact type chosen at submit time, since the more sheet can
			// change it after the number was typed.
			switch (ePost.getContact()) {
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
			ePost.setNumber(num);
			String content = postContent.getText().toString().trim();
			// Length counts after trimming, so 19 characters plus spaces is still refused.
			if (content.length() < 20) {
				BaseContorl.doShowHToask(this, "多说一点点吧");
				break;
			}
			ePost.setContent(content);
			findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
			// The request runs off the main thread and replies through handler, which hides the
			// progress bar again.
			new HandlerThreads.EditPostThread(handler, ePost).start();
			break;
		case R.id.imageView:
			new AlertDialog(this).builder().setTitle("设置头像")
					.setNegativeButton("拍照", new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full picture to temp.jpg, which request 10 in
							// onActivityResult reads back by the same path.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
									.fromFile(new File(Constant.IMAGE_LOCAL,
											"temp.jpg")));
							startActivityForResult(intent, 10);
						}
					})
					.setPositiveButton("相册", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							// Both choices lead to request 12, the crop step, through
							// onActivityResult.
							startActivityForResult(intent, 11);
						}
					}).show();
			break;
		case R.id.boyBtn:
			ePost.setSex(1);
			boy_c.setVisibility(View.VISIBLE);
			girl_c.setVisibility(View.GONE);
			break;
		case R.id.girlBtn:
			ePost.setSex(0);
			boy_c.setVisibility(View.GONE);
			girl_c.setVisibility(View.VISIBLE);
			break;
		case R.id.more:
			// The sheet can only be closed by an item; each item sets the contact code and label
			// that the submit check uses.
			new ActionSheetDialog(this).builder().setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.addSheetItem("微信", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							ePost.setContact(0);
							Contact_type.setText(R.string.wechat);
						}
					}).addSheetItem("QQ", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							ePost.setContact(1);
							Contact_type.setText(R.string.qq);
						}
					}).addSheetItem("手机", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							ePost.setContact(2);
							Contact_type.setText(R.string.phone);
						}
					}).show();
			break;
		case R.id.LEFT_BUTTON:
			Exit();
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		File temp;
		// The picture steps chain: 10 (camera) and 11 (gallery) each start a crop answered under
		// 12.
		switch (requestCode) {
		case 10:
			// A cancelled camera leaves temp.jpg unread and starts no crop.
			if (resultCode != RESULT_OK) { // no photo taken
				break;
			}
			temp = new File(Constant.IMAGE_LOCAL + "/temp.jpg");
			Intent takepic = NewImageUtil.getCropImageIntent(
					Uri.fromFile(temp), null, true, 1, 1, 250, 250);
			startActivityForResult(takepic, 12);
			break;
		case 11:
			// A cancelled gallery pick gives null data; this returns before calling super.
			if (data == null) {
				BaseContorl.doShowEToask(this, "文件不存在，请重试");
				return;
			}
			final Intent intent = NewImageUtil.getCropImageIntent(
					data.getData(), null, true, 1, 1, 250, 250);
			startActivityForResult(intent, 12);
			break;
		case 12:
			// The cropped bitmap arrives under the "data" extra; it is compressed, saved, and the
			// preview is decoded from the saved file so it shows what will be sent.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap bitmap = NewImageUtil.compressImage(
							(Bitmap) extras.getParcelable("data"), 100);
					saveBitmapToSDCard(bitmap);
					// imageFile is null when saving failed, so the old preview stays.
					if (imageFile != null) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(
								imageFile.getAbsolutePath()));
					}
				}
			}
			break;
		default:

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps at most one chosen picture: the previous file is deleted and the same fixed path is
	 * written again.
	 */
	public void saveBitmapToSDCard(Bitmap bitmap) {
		if (imageFile != null) {
			imageFile.delete();
		}
		imageFile = new File(Constant.IMAGE_LOCAL + "/pic_temp.png");
		FileOutputStream fOut = null;
		try {
			imageFile.createNewFile();
			fOut = new FileOutputStream(imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the file could not be opened, nothing is written and no new picture is kept.
		if (fOut == null) {
			imageFile = null;
			return;
		}
		// PNG is lossless, so the quality of 100 has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			// Flush or close failures are only printed; imageFile stays set and is still used on
			// submit.
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends like the left button, with result 1; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Exit();
		}
		return false;
	}

	/**
	 * Result 1 makes MCenterActivity only redraw its list, without reloading.
	 */
	private void Exit() {
		Intent intent = new Intent();
		setResult(1, intent);
		finish();
	}
}
