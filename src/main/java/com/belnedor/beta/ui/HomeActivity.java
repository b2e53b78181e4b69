/*
 * Home screen that shows four swipeable post lists (new, hot, boy and girl) and also handles
 * location, update checks and push alias registration. Tab taps and pager swipes both go through
 * onClick(int, boolean), which sets the shared type field. The list refresh and load-more
 * callbacks read type to choose which PostListThread request to start. Replies come back on
 * postHandler (full refresh) or moreHandler (next page), which read the list index from the
 * message bundle. Location fixes fill static coordinates on MyApplication and reload the hot list,
 * while mHandler and mAliasCallback register the logged-in user's id as a JPush alias, retrying
 * after a timeout.
 */
package com.belnedor.beta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.belnedor.beta.R;
import com.belnedor.beta.adapter.PostDoListViewAdapter;
import com.belnedor.beta.adapter.ViewPaperAdapter;
import com.belnedor.beta.component.SuperListView;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UpdateDo;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.BaseContorl;
import com.belnedor.beta.util.GlobalExceptionListener;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.util.SqlliteHander;
import com.belnedor.beta.widget.UpdateDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own click, scroll-position, refresh and location listener, so every list
 * shares the same callbacks and tells them apart by type or view id.
 */
@SuppressLint("HandlerLeak")
public class HomeActivity extends Activity implements View.OnClickListener, SuperListView.OnScrollPositionListener, SuperListView.OnRefreshListener, AMapLocationListener {
	/**
	 * Tapping it jumps the current page's list to its first row; pager scrolling clears its
	 * pressed state.
	 */
	ImageView backTopButton;
	/**
	 * Index order 0 new, 1 hot, 2 boy, 3 girl is shared by pager positions, type values and the
	 * "type" bundle key in replies.
	 */
	SuperListView  newlistView,hotlistView,boylistView,girllistView;
	PostDoListViewAdapter newListAdapter,hotListAdapter,boyListAdapter,girlListAdapter;
	/**
	 * Each list is handed to its adapter, so it is changed in place and followed by
	 * notifyDataSetChanged; a null entry is appended as a marker after short or empty replies.
	 */
	ArrayList<PostDo> newDataList = new ArrayList<PostDo>(),hotDataList = new ArrayList<PostDo>();
	ArrayList<PostDo> boyDataList = new ArrayList<PostDo>(),girlDataList = new ArrayList<PostDo>();
	/**
	 * Selects the list the refresh and load-more callbacks act on: 0 new, 1 hot, 2 boy, 3 girl.
	 */
	int type = 0;
	/**
	 * Only hotpage is sent with a request; the others are just reset to 1 after each successful
	 * refresh.
	 */
	int newpage=1,hotpage=1,boypage=1,girlpage=1;
	/**
	 * put_time of the last post shown in each list, sent as the starting value for the next page
	 * of that list.
	 */
	long newtime,boytime,girltime;
	List<View> pageViews;
	private ViewPager pager;
	/**
	 * Time of the last back press, compared with the next one to detect a double press within 2000
	 * ms.
	 */
	private long exitTime;
	private LocationManagerProxy mLocationManagerProxy;
	PropertiesUtil props;
	private static final int MSG_SET_ALIAS = 1001;
	private static final String TAG = "JPUSH";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the global exception listener before init, so anything thrown while building the
		// pages is already covered.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		GlobalExceptionListener.getInstance().init(this);
		init();
		checkUpdate();
		// Registering with MyApplication lets onKeyDown close this and the other registered
		// activities through finishAll.
		MyApplication.getInstance().add(this);
	}
	@Override
	protected void onResume(){
		super.onResume();
		// The user is read again on every resume, so the left button and alias follow a login or
		// logout done on another screen.
		UserDo user = SqlliteHander.getInstance(this).queryUser();
		if (user!=null) {
			findViewById(R.id.LEFT_BUTTON).setVisibility(View.VISIBLE);
			// The Jpush flag is set true in init and cleared only when mAliasCallback gets code 0,
			// so each resume re-sends the alias until one registration succeeds.
			if (props.getBoolean(PropertiesUtil.SpKey.Jpush, false)) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,String.valueOf(user.getId())));
			}
		}else {
			findViewById(R.id.LEFT_BUTTON).setVisibility(View.GONE);
		}
		// Paired with TCAgent.onPause in onPause.
		TCAgent.onResume(this);
	}
	private void init() {
		// The proxy must exist before RequestGPS, which does nothing while it is null.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		RequestGPS();
		props = PropertiesUtil.getInstance((MyApplication)getApplication());
		props.setBoolean(PropertiesUtil.SpKey.Jpush, true);
		backTopButton = (ImageView) findViewById(R.id.backTopButton);
		backTopButton.setOnClickListener(this);
		findViewById(R.id.reload_button).setOnClickListener(this);
		findViewById(R.id.RIGHT_BUTTON).setOnClickListener(this);
		findViewById(R.id.LEFT_BUTTON).setOnClickListener(this);

		pageViews = new ArrayList<View>();
		// All four lists come from one inflated layout; the order they are added to pageViews sets
		// their pager positions.
		View cells = LayoutInflater.from(this).inflate(R.layout.paperview_cells,null);
		newlistView = (SuperListView) cells.findViewById(R.id.newPostListtView);
		hotlistView = (SuperListView) cells.findViewById(R.id.findPostListtView);
        boylistView = (SuperListView) cells.findViewById(R.id.boyPostListtView);
        girllistView = (SuperListView) cells.findViewById(R.id.girlPostListtView);
		pageViews.add(newlistView);
        pageViews.add(hotlistView);
        pageViews.add(boylistView);
        pageViews.add(girllistView);

		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.removeAllViews();
		pager.setAdapter(new ViewPaperAdapter(pageViews));
		// Scroll events only clear the back-to-top pressed state; onPageSelected passes flag false
		// so the tab and type follow a swipe without setCurrentItem being called again.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
		    	backTopButtonBlur();
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		    	backTopButtonBlur();
			}
			@Override
			public void onPageSelected(int index) {
				if(index==0)onClick(R.id.btn_new,false);
				if(index==1) onClick(R.id.btn_nav,false);
				if(index==2) onClick(R.id.btn_boy,false);
				if(index==3) onClick(R.id.btn_girl,false);
			}
	    });
		// Marks the first tab and sets type 0 before the tab buttons get their listeners.
		onClick(R.id.btn_new,false);
		// A limit of 3 keeps all four pages alive, so each list keeps its scroll position and
		// loaded data.
		pager.setOffscreenPageLimit(3);
		findViewById(R.id.btn_new).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);
        findViewById(R.id.btn_boy).setOnClickListener(this);
        findViewById(R.id.btn_girl).setOnClickListener(this);
		newListAdapter = new PostDoListViewAdapter(this, newDataList);
		newlistView.setAdapter(newListAdapter);
		newlistView.setOnRefreshListener(this);
		hotListAdapter = new PostDoListViewAdapter(this, hotDataList);
		hotlistView.setAdapter(hotListAdapter);
		hotlistView.setOnRefreshListener(this);
		boyListAdapter = new PostDoListViewAdapter(this, boyDataList);
		boylistView.setAdapter(boyListAdapter);
		boylistView.setOnRefreshListener(this);
        girlListAdapter = new PostDoListViewAdapter(this, girlDataList);
        girllistView.setAdapter(girlListAdapter);
        girllistView.setOnRefreshListener(this);
		hotlistView.setOnScrollPositionListener(this);
		newlistView.setOnScrollPositionListener(this);
		boylistView.setOnScrollPositionListener(this);
        girllistView.setOnScrollPositionListener(this);
		// type is switched to 2 and 3 around the boy and girl refreshes and back to 0 afterwards,
		// so the refresh callback, which picks its request by type, targets each list in turn. The
		// hot list is not refreshed here; it is loaded when a location fix arrives.
		newlistView.doRefresh();
		type=2;
		boylistView.doRefresh();
		type=3;
		girllistView.doRefresh();
		type=0;
		// Stays visible until the first refresh or load-more reply hides it.
		findViewById(R.id.progressView).setVisibility(View.VISIBLE);
		findViewById(R.id.RIGHT_BUTTON).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.TITLE_TEXT)).setText(R.string.home);
		findViewById(R.id.RIGHT_BUTTON).setBackgroundResource(R.drawable.button_setting);
		findViewById(R.id.RIGHT_BUTTON).setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		// A real tap passes flag true so the tab buttons also move the pager.
		onClick(v.getId(),true);
	}
	/**
	 * flag is false when the pager has already changed page, which avoids feeding setCurrentItem
	 * back into onPageSelected.
	 */
	public void onClick(int id,boolean flag) {
		switch (id) {
		case R.id.backTopButton:
			if(pager.getCurrentItem()==0) newlistView.setSelection(0);
			if(pager.getCurrentItem()==1) hotlistView.setSelection(0);
            if(pager.getCurrentItem()==2) boylistView.setSelection(0);
            if(pager.getCurrentItem()==3) girllistView.setSelection(0);
			break;
		case R.id.LEFT_BUTTON:
			Intent goCenter = new Intent(this,MCenterActivity.class);
			startActivity(goCenter);
			break;
		// Logged out opens the login screen; logged in opens DoPostActivity when isFirstDownLoad
		// is true and AdActivity otherwise. The inner breaks leave the switch, so the break below
		// is reached only when logged out.
		case R.id.RIGHT_BUTTON:
			UserDo user = SqlliteHander.getInstance(this).queryUser();
			if (user!=null) {
				if (props.getBoolean(PropertiesUtil.SpKey.isFirstDownLoad, false)) {
					Intent intent = new Intent(this,DoPostActivity.class);
					startActivity(intent);
					break;
				}else {
					Intent intent = new Intent(this,AdActivity.class);
					startActivity(intent);
					break;
				}
			}else{
				Intent intent = new Intent(this,UserLoginActivity.class);
				startActivity(intent);
			}
			break;
		 // Hides the network-busy view and refreshes only the list on the current page, after
		 // setting type so onRefresh sends the matching request.
		 case R.id.reload_button:
		    findViewById(R.id.progressView).setVisibility(View.VISIBLE);
		    findViewById(R.id.networkBusyView).setVisibility(View.GONE);
		    if(pager.getCurrentItem()==0){
		    	type=0;
		    	newlistView.doRefresh();
		    	newlistView.showMoreComplete(true);
		    }
		    if(pager.getCurrentItem()==1){
		    	type=1;
		    	hotlistView.doRefresh();
		    	hotlistView.showMoreComplete(true);
		    }
		    if(pager.getCurrentItem()==2){
		    	type=2;
		    	boylistView.doRefresh();
		    	boylistView.showMoreComplete(true);
		    }
		    if(pager.getCurrentItem()==3){
		    	type=3;
		    	girllistView.doRefresh();
		    	girllistView.showMoreComplete(true);
		    }
		   break;
         // Each tab case sets type, selects its own button and deselects the other three.
         case R.id.btn_new:
        	type=0;
            findViewById(R.id.btn_new).setSelected(true);
            findViewById(R.id.btn_nav).setSelected(false);
            findViewById(R.id.btn_boy).setSelected(false);
            findViewById(R.id.btn_girl).setSelected(false);
            if (flag) {
				pager.setCurrentItem(0);
			}
            break;
         case R.id.btn_nav:
        	type=1;
            findViewById(R.id.btn_nav).setSelected(true);
            findViewById(R.id.btn_new).setSelected(false);
            findViewById(R.id.btn_boy).setSelected(false);
            findViewById(R.id.btn_girl).setSelected(false);
            if (flag) {
            	pager.setCurrentItem(1);
			}
            break;
         case R.id.btn_boy:
         	type=2;
            findViewById(R.id.btn_boy).setSelected(true);
            findViewById(R.id.btn_new).setSelected(false);
            findViewById(R.id.btn_nav).setSelected(false);
            findViewById(R.id.btn_girl).setSelected(false);
            if (flag) {
            	pager.setCurrentItem(2);
			}
            break;
         case R.id.btn_girl:
          	type=3;
            findViewById(R.id.btn_girl).setSelected(true);
            findViewById(R.id.btn_new).setSelected(false);
            findViewById(R.id.btn_nav).setSelected(false);
            findViewById(R.id.btn_boy).setSelected(false);
            if (flag) {
            	pager.setCurrentItem(3);
			}
            break;
		 default:
			break;
		}
	}
	@Override
	public void showBackTopButton() {
	}
	@Override
	public void hideBackTopButton() {
	}
	@Override
	public void backTopButtonFocuse() {
		backTopButton.setPressed(true);
	}
	@Override
	public void backTopButtonBlur() {
		backTopButton.setPressed(false);
	}
	/**
	 * Handles full-refresh replies. The list index comes from the message bundle rather than the
	 * type field, so a reply still reaches the list that asked for it after the user has switched
	 * tabs.
	 */
	Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			findViewById(R.id.progressView).setVisibility(View.GONE);
			int type = msg.getData().getInt("type");
			// what -1 is a failed request: show the busy view and only end the pull-to-refresh
			// state.
			if (msg.what == -1) {
				findViewById(R.id.networkBusyView).setVisibility(View.VISIBLE);
				switch (type) {
				case 0:
					newlistView.refreshComplete();
					break;
				case 1:
					hotlistView.refreshComplete();
					break;
                case 2:
                    boylistView.refreshComplete();
                    break;
                case 3:
                    girllistView.refreshComplete();
                    break;
				}
			} else{
				// what 1 empties the list down to the single null marker.
				if(msg.what == 1){
					switch (type) {
					case 0:
						newlistView.refreshComplete();
						newDataList.clear();
						newDataList.add(null);
						newListAdapter.notifyDataSetChanged();
						break;
					case 1:
						hotlistView.refreshComplete();
						hotDataList.clear();
						hotDataList.add(null);
						hotListAdapter.notifyDataSetChanged();
						break;
                    case 2:
						boylistView.refreshComplete();
						boyDataList.clear();
						boyDataList.add(null);
						boyListAdapter.notifyDataSetChanged();
						break;
                    case 3:
						girllistView.refreshComplete();
						girlDataList.clear();
						girlDataList.add(null);
						girlListAdapter.notifyDataSetChanged();
						break;
					}
				}else{
					Response res = (Response) msg.getData().getSerializable("result");
					switch (type) {
					case 0:
						newlistView.refreshComplete();
						newDataList.clear();
						newDataList.addAll(res.getDataList());
						// Fewer than 12 posts adds the null marker: 7 posts give 8 entries, while
						// exactly 12 give 12 and no marker.
						if(res.getDataList().size()<12) newDataList.add(null);
						newListAdapter.notifyDataSetChanged();
						newpage=1;
						// The last post's put_time becomes the cursor that onShowNextPage sends
						// for this list.
						newtime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
						break;
					case 1:
						hotlistView.refreshComplete();
						hotDataList.clear();
						hotDataList.addAll(res.getDataList());
						if(res.getDataList().size()<12) hotDataList.add(null);
						hotListAdapter.notifyDataSetChanged();
						// The hot list keeps no time cursor; it pages by hotpage instead.
						hotpage=1;
						break;
					case 2:
						boylistView.refreshComplete();
						boyDataList.clear();
						boyDataList.addAll(res.getDataList());
						if(res.getDataList().size()<12) boyDataList.add(null);
						boyListAdapter.notifyDataSetChanged();
						boypage=1;
						boytime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
						break;
					case 3:
						girllistView.refreshComplete();
						girlDataList.clear();
						girlDataList.addAll(res.getDataList());
						if(res.getDataList().size()<12) girlDataList.add(null);
						girlListAdapter.notifyDataSetChanged();
						girlpage=1;
						girltime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
						break;
					}
					// The sound plays only when a refresh returned posts.
					AppTools.playSound(HomeActivity.this, R.raw.refresh_full);
				}
			}
		}
	};

	@Override
	public void onRefresh() {
		switch (type) {
		case 0:
			new HandlerThreads.PostListThread(postHandler, type,String.valueOf(Long.MAX_VALUE),1).start();
			break;
		case 1:
			// Both coordinates at 0 means no location fix yet: the refresh ends at once and a new
			// fix is requested, whose callback then loads the hot list.
			if (MyApplication.latitude == 0&&MyApplication.longitude == 0) {
				hotlistView.refreshComplete();
				RequestGPS();
				break;
            }else {
            	String value = MyApplication.longitude + "," + MyApplication.latitude;
				new HandlerThreads.PostListThread(postHandler, type,value,1).start();
			}break;
		case 2:
			new HandlerThreads.PostListThread(postHandler, type,String.valueOf(Long.MAX_VALUE),1).start();
			break;
		case 3:
			new HandlerThreads.PostListThread(postHandler, type,String.valueOf(Long.MAX_VALUE),1).start();
			break;
		}
	}

	/**
	 * Handles load-more replies and appends to the list named by the bundle's "type".
	 */
	Handler moreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			findViewById(R.id.progressView).setVisibility(View.GONE);
			Response res = (Response) msg.getData().getSerializable("result");
			// The nearby page number comes from the reply: the page asked for when it had posts,
			// the one before after a failure or an empty page.
			if (type == 1) hotpage = msg.getData().getInt("pageNo");
			// Failure (-1) and last page (1) both finish the footer with false and differ only in
			// the toast shown.
			if (msg.what == -1) {
				switch (type) {
				case 0:
					newlistView.showMoreComplete(false);
					break;
				case 1:
					hotlistView.showMoreComplete(false);
					break;
                case 2:
                    boylistView.showMoreComplete(false);
                    break;
                case 3:
                    girllistView.showMoreComplete(false);
                    break;
				}
				BaseContorl.doShowEToask(HomeActivity.this, R.string.tip_network_busy);
			}else if(msg.what==1){
				switch (type) {
				case 0:
					newlistView.showMoreComplete(false);
					break;
				case 1:
					hotlistView.showMoreComplete(false);
					break;
                case 2:
                    boylistView.showMoreComplete(false);
                    break;
                case 3:
                    girllistView.showMoreComplete(false);
                    break;
				}
				BaseContorl.doShowHToask(HomeActivity.this, R.string.last_page);
			} else{
				// A null or empty page leaves the list and its footer as they are, while the sound
				// below still plays.
				if(res.getDataList()!=null&&!res.getDataList().isEmpty()){
				switch (type) {
				case 0:
					newDataList.addAll(res.getDataList());
					newListAdapter.notifyDataSetChanged();
					newlistView.showMoreComplete(true);
					// Moves the cursor forward, so the next load-more starts after the post just
					// appended.
					newtime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
					break;
				case 1:
					hotDataList.addAll(res.getDataList());
					hotListAdapter.notifyDataSetChanged();
					hotlistView.showMoreComplete(true);
					break;
                case 2:
                	boyDataList.addAll(res.getDataList());
					boyListAdapter.notifyDataSetChanged();
					boylistView.showMoreComplete(true);
					boytime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
                    break;
                case 3:
                	girlDataList.addAll(res.getDataList());
					girlListAdapter.notifyDataSetChanged();
					girllistView.showMoreComplete(true);
					girltime = res.getDataList().get(res.getDataList().size()-1).getPut_time();
                    break;
				}
					}
				AppTools.playSound(HomeActivity.this, R.raw.refresh_full);
			}
		}
	};

	@Override
	public void onShowNextPage() {
		switch (type) {
		case 0:
			new HandlerThreads.PostListThread(moreHandler, type,String.valueOf(newtime),1).start();
			break;
		case 1:
			// Without a fix the footer is closed without a request; unlike onRefresh, no new
			// location request is made.
			if (MyApplication.latitude == 0&&MyApplication.longitude == 0) {
				hotlistView.showMoreComplete(false);
				break;
            }else{
            	// Builds the same "longitude,latitude" text as onRefresh.
            	String value = String.format("%s,%s",String.valueOf(MyApplication.longitude),String.valueOf(MyApplication.latitude));
            	// hotpage is incremented before the request. moreHandler sets it again from the
            	// "pageNo" in the reply, whatever its outcome.
            	new HandlerThreads.PostListThread(moreHandler, type,value,++hotpage).start();
			}
			break;
		case 2:
			new HandlerThreads.PostListThread(moreHandler, type,String.valueOf(boytime),1).start();
			break;
		case 3:
			new HandlerThreads.PostListThread(moreHandler, type,String.valueOf(girltime),1).start();
			break;
		}
	}
	/**
	 * Handles the update-check reply; what -1 and 1 are ignored, and any other value carries an
	 * UpdateDo.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Response res = (Response) msg.getData().getSerializable("result");
			if (msg.what != -1&&msg.what != 1) {
				final UpdateDo up = res.getUpdate();
				// A must-update (must == 1) shows a dialog that can't be cancelled, on every
				// launch.
				if(up.getMust()==1){
					new UpdateDialog(HomeActivity.this).builder()
							.setTitle(getString(R.string.check_update))
							.setUpdate(up)
							.setMsg(up.getContent())
							.setCancelable(false)
							.setPositiveButton(getString(R.string.now_update), new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							}).show();
				}else{
					long lastCheck =  props.getLong(PropertiesUtil.SpKey.update, 0);
					// Optional updates are offered at most once per 604800000 ms (seven days):
					// with nothing stored the last check reads 0 and the dialog shows, while one
					// shown three days ago is skipped.
					if(System.currentTimeMillis()-lastCheck>604800000){
						new UpdateDialog(HomeActivity.this).builder()
								.setTitle(getString(R.string.check_update))
								.setUpdate(up)
								.setMsg(up.getContent())
								.setPositiveButton(getString(R.string.now_update), new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								}).setNegativeButton("以后再说", new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show();
						// The time is stored only after the dialog is shown, which starts the next
						// seven-day wait.
						props.setLong(PropertiesUtil.SpKey.update, System.currentTimeMillis());
					}
				}
			}
		}
	};

	/**
	 * Sends the installed versionCode to the update thread; its reply goes to handler. If the
	 * package lookup fails, the error is only printed and no check runs.
	 */
	private void checkUpdate() {
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			new HandlerThreads.CheckUpdateThread(handler,packageInfo.versionCode).start();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),R.string.exit, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Location updates are removed before the proxy is destroyed, then the field is
				// nulled so RequestGPS does nothing afterwards.
				if (mLocationManagerProxy != null) {
					mLocationManagerProxy.removeUpdates(HomeActivity.this);
					mLocationManagerProxy.destory();
				}
				mLocationManagerProxy = null;
				MyApplication.getInstance().finishAll();
			}
			exit = true;
		} else {
			exit = super.onKeyDown(keyCode, event);
		}
		return exit;
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	/**
	 * The plain Android location callbacks are left empty; only the AMap callback below does any
	 * work.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			MyApplication.longitude = aLocation.getLongitude();
			MyApplication.latitude = aLocation.getLatitude();
			MyApplication.province = aLocation.getProvince();
			MyApplication.city = aLocation.getCity();
			MyApplication.district= aLocation.getDistrict();
			new HandlerThreads.PostListThread(postHandler, 1,MyApplication.longitude + "," + MyApplication.latitude,1).start();
		} else {
			BaseContorl.doShowEToask(this, R.string.location_tip);
		}
	}
	/**
	 * Turns GPS off and asks for network-based ("lbs") location, delivered to this activity's AMap
	 * callback.
	 */
	private void RequestGPS(){
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.setGpsEnable(false);
			mLocationManagerProxy.requestLocationData("lbs", -1, 15, HomeActivity.this);
		}
	}
	/**
	 * Code 0 clears the Jpush flag so onResume stops re-sending; 6002 re-posts the same alias
	 * after 60 seconds; other codes are only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    props.setBoolean(PropertiesUtil.SpKey.Jpush, false);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    // 延迟 60 秒来调用 Handler 设置别名
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }
    };
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // 调用 JPush 接口来设置别名。
                    JPushInterface.setAliasAndTags(getApplicationContext(),
                            (String) msg.obj,
                            null,
                            mAliasCallback);
                    break;

                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
}
