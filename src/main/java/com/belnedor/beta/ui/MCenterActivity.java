/*
 * Shows the signed-in user's own posts in a pull-to-refresh list and lets them log out, write a
 * new post, edit one or switch its hidden state. Background threads reply through three handlers:
 * pHandler replaces the list with page 1, mHandler appends later pages when the last row shows,
 * and handler flips the hidden flag of the post whose id came back. They share mMessageItems, the
 * adapter's backing list, and page, the last page loaded. onActivityResult reloads page 1 after a
 * saved edit, and onSlide closes an open row when another one slides.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.belnedor.beta.R;
import com.belnedor.beta.adapter.MyListViewAdapter;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.slideview.ListViewCompat;
import com.belnedor.beta.slideview.SlideView;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.util.SqlliteHander;
import com.belnedor.beta.widget.AlertDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Covers the Handler subclasses created in the field initializers below.
 */
@SuppressLint("HandlerLeak")
public class MCenterActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener, SlideView.OnSlideListener {
	TextView out;
	ImageButton LEFT_BUTTON;
	private UserDo user;
	RelativeLayout dopost;
	Button reply;
	MyListViewAdapter myadapter;
	ArrayList<PostDo> newDataList = new ArrayList<PostDo>();

	// what: -1 network error, 1 no posts, otherwise the first page of posts
	Handler pHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every status view is hidden first so only the one for this outcome is left visible.
			findViewById(R.id.progressView).setVisibility(View.GONE);
			findViewById(R.id.networkBusyView).setVisibility(View.GONE);
			dopost.setVisibility(View.GONE);
			if (msg.what == -1) {
				findViewById(R.id.networkBusyView).setVisibility(View.VISIBLE);
				// onRefreshComplete is called in each branch so the pull indicator always stops.
				mListView.onRefreshComplete();
			} else if (msg.what != 1) {
				Response res = (Response) msg.getData().getSerializable(
						"result");
				// Replaces rather than appends, and page goes back to 1 so the next scroll to the
				// end asks for page 2.
				mMessageItems.clear();
				for (PostDo post : res.getDataList()) {
					MessageItem item = new MessageItem();
					item.post = post;
					mMessageItems.add(item);
				}
				myadapter.notifyDataSetChanged();
				page = 1;
				mListView.onRefreshComplete();
				AppTools.playSound(MCenterActivity.this,
						R.raw.refresh_full);
			} else {
				mListView.onRefreshComplete();
				// what == 1 means the user has no posts, so the prompt to write one is shown.
				dopost.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Replies to the page-by-page loads started when the last row becomes visible.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.progressView).setVisibility(View.GONE);
			// The reply's "pageNo" is the last page held: the one asked for when it had posts,
			// the one before after a failure or an empty page.
			page = msg.getData().getInt("pageNo");
			// A failed later page only shows a toast; the rows already shown stay.
			if (msg.what == -1) {
				BaseContorl.doShowEToask(MCenterActivity.this,
						R.string.tip_network_busy);
			} else if (msg.what != 1) {
				Response res = (Response) msg.getData().getSerializable(
						"result");
				// Appends a further page.
				if (res != null && !res.getDataList().isEmpty()) {
					newDataList.addAll(res.getDataList());
					for (PostDo post : res.getDataList()) {
						MessageItem item = new MessageItem();
						item.post = post;
						mMessageItems.add(item);
					}
					myadapter.notifyDataSetChanged();
				}
				AppTools.playSound(MCenterActivity.this,
						R.raw.refresh_full);
			}
		}
	};

	/**
	 * Replies to DeletePostThread; the bundle also carries the "id" of the affected post.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.progressView).setVisibility(View.GONE);
			Response res = (Response) msg.getData().getSerializable("result");
			if (msg.what == -1) {
				BaseContorl.doShowEToask(MCenterActivity.this,
						R.string.tip_network_busy);
			} else if (msg.what != 1) {
				// toggle the hidden flag of the affected post
				for (int i = 0; i < mMessageItems.size(); i++) {
					// Each item with that id is flipped: ishid 0 becomes 1 and any other value
					// becomes 0, e.g. a visible post (0) becomes hidden (1).
					if (mMessageItems.get(i).post.getId() == msg.getData()
							.getInt("id")) {
						mMessageItems.get(i).post
								.setIshid(mMessageItems.get(i).post.getIshid() == 0 ? 1
										: 0);
					}
				}
				myadapter.notifyDataSetChanged();
				BaseContorl.doShowHToask(MCenterActivity.this,
						res.getMessage());
				AppTools.playSound(MCenterActivity.this,
						R.raw.refresh_full);
			} else {
				// what == 1 shows the returned message and changes nothing.
				BaseContorl.doShowHToask(MCenterActivity.this,
						res.getMessage());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center);
		initView();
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

	private void initView() {

		// A stored user is needed; its id keys every request and its name fills the header.
		user = SqlliteHander.getInstance(this).queryUser();
		findViewById(R.id.reload_button).setOnClickListener(this);
		findViewById(R.id.progressView).setVisibility(View.VISIBLE);
		this.out = (TextView) findViewById(R.id.EXIT_TEXT);
		LEFT_BUTTON = (ImageButton) findViewById(R.id.LEFT_BUTTON);
		LEFT_BUTTON.setImageResource(R.drawable.back_icon);
		LEFT_BUTTON.setVisibility(View.VISIBLE);
		LEFT_BUTTON.setOnClickListener(this);
		out.setOnClickListener(this);
		((TextView) findViewById(R.id.TITLE_TEXT)).setText(R.string.user_center);
		((TextView) findViewById(R.id.name)).setText(String.format(getString(R.string.user_name) + "%s",
				user.getUsername()));

		dopost = (RelativeLayout) findViewById(R.id.dopost);
		reply = (Button) findViewById(R.id.reply);
		reply.setOnClickListener(this);

		mListView = (ListViewCompat) findViewById(R.id.list);
		myadapter = new MyListViewAdapter(this, mMessageItems);
		mListView.setAdapter(myadapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh always reloads page 1 through pHandler, which resets page.
				new HandlerThreads.PostListThread(pHandler,
						4,
						String.valueOf(user.getId()), 1).start();
			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The page is advanced as the request is sent. The reply then sets it to the
				// returned pageNo.
				new HandlerThreads.PostListThread(mHandler,
						4,
						String.valueOf(user.getId()), ++page).start();
			}
		});
		// First load; progressView, shown above, stays until pHandler answers.
		new HandlerThreads.PostListThread(pHandler,
				4, String.valueOf(user.getId()), 1)
				.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.EXIT_TEXT:
			// Logging out deletes the stored user, sets the Jpush flag to true and closes this
			// screen.
			new AlertDialog(this)
					.builder()
					.setTitle(getString(R.string.out_User))
					.setMsg(getString(R.string.out_ask))
					.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SqlliteHander.getInstance(MCenterActivity.this)
									.deleteUser();
							PropertiesUtil
									.getInstance(
											(MyApplication) getApplication())
									.setBoolean(PropertiesUtil.SpKey.Jpush,
											true);
							finish();
						}
					}).setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
			break;

		case R.id.reply:
			// This screen is closed when the new-post screen opens.
			Intent intent = new Intent(this, DoPostActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.LEFT_BUTTON:
			finish();
			break;
		case R.id.reload_button:
			findViewById(R.id.progressView).setVisibility(View.VISIBLE);
			findViewById(R.id.networkBusyView).setVisibility(View.GONE);
			new HandlerThreads.PostListThread(pHandler,5
							, String.valueOf(user.getId()), 1).start();
			break;
		// Row buttons carry their data in the tag: editView holds the PostDo, ishideView the post
		// id as an Integer.
		case R.id.editView:
			Intent goEdit = new Intent(this, EditPostActivity.class);
			goEdit.putExtra(EditPostActivity.KEY_POST, (PostDo) v.getTag());
			// onActivityResult goes by the result code, not this request code.
			startActivityForResult(goEdit, 1);
			break;
		case R.id.ishideView:
			findViewById(R.id.progressView).setVisibility(View.VISIBLE);
			new HandlerThreads.DeletePostThread(handler, (Integer) v.getTag(),
					user.getId()).start();
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().remove(this);
	}

	/**
	 * The adapter draws from this same list, so each change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();

	private ListViewCompat mListView;

	/**
	 * Last page number loaded; pHandler resets it to 1 and mHandler sets it from the reply.
	 */
	int page = 1;

	/**
	 * The row most recently reported as slid open, or null before any slide.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's PostDo is stored under the contentView key; only status 2 opens a dialog,
		// other rows do nothing on tap.
		PostDo post = (PostDo) view.getTag(R.id.contentView);
		if (post.getStatus() == 2) {
			// Falls back to a fixed text when no reason came with the post.
			String msg = post.getReason() != null ? post.getReason()
					: "太敷衍了吧，多点诚意才能打动人哦！";
			// The button label follows ishid: 0 offers hiding, any other value offers showing.
			String toggleText = post.getIshid() == 0 ? "隐藏" : "显示";
			new AlertDialog(this)
					.builder()
					.setTitle("未通过原因")
					.setMsg(msg)
					.setPost(post)
					.setNegativeButton("编辑", new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(MCenterActivity.this,
									EditPostActivity.class);
							intent.putExtra(EditPostActivity.KEY_POST,
									(PostDo) v.getTag());
							startActivityForResult(intent, 1);
						}
					})
					.setPositiveButton(toggleText, new View.OnClickListener() {
						public void onClick(View v) {
							findViewById(R.id.progressView).setVisibility(
									View.VISIBLE);
							// Hiding and showing use the same request; handler flips ishid locally
							// when it succeeds.
							new HandlerThreads.DeletePostThread(handler,
									((PostDo) v.getTag()).getId(),
									user.getId()).start();
						}
					}).show();
		}
	}

	@Override
	public void onSlide(View view, int status) {
		// Only a different row is shrunk, so re-sliding the same row leaves it open.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// EditPostActivity sends 1 when left without saving, so only a redraw is needed, and 0
		// after a save, so page 1 is loaded again; other codes are ignored.
		switch (resultCode) {
		case 1:
			myadapter.notifyDataSetChanged();
			break;
		case 0:
			new HandlerThreads.PostListThread(pHandler,
					4, String.valueOf(user.getId()), 1)
					.start();
			break;
		}
	}

	/**
	 * One list row: the post the adapter draws and the SlideView for that row.
	 */
	public class MessageItem {

		public PostDo post;

		public SlideView slideView;

	}

}
