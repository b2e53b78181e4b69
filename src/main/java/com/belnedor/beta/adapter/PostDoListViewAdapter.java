/*
 * Shows a list of PostDo posts as colored cards. A null entry in the list becomes a placeholder
 * row with a reply button. getView reuses row views through a ViewHolder and fills in each card's
 * text, background color, optional picture, contact icon and location line. The adapter also
 * handles the reply button's clicks: it opens the posting screen when a user is stored in the
 * local SQLite helper, and the login screen otherwise.
 */
package com.belnedor.beta.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.belnedor.beta.R;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.ui.DoPostActivity;
import com.belnedor.beta.ui.UserLoginActivity;
import com.belnedor.beta.util.AnimateFirstDisplayListener;
import com.belnedor.beta.util.SqlliteHander;

import java.util.ArrayList;

public class PostDoListViewAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Only read in getView as the last fallback for the location text. Nothing in this class
     * changes it.
     */
    boolean first = true;
    private Context context;
    ArrayList<PostDo> dataList;
    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    ImageLoader imageLoader= ImageLoader.getInstance();
    /**
     * The three contact icons are loaded once and shared by every row.
     */
    Drawable ic_qq;
    Drawable ic_wechat;
    Drawable ic_phone;
    
    //列表背景颜色
    private Integer mBackgroundColors[] = {
            R.color.post_color1,
            R.color.post_color2,
            R.color.post_color3,
            R.color.post_color4,
            R.color.post_color5,
            R.color.post_color6,
            R.color.post_color7,
            R.color.post_color8,
            R.color.post_color9,
            R.color.post_color10,
            R.color.post_color11,
            R.color.post_color12
    };
    
    
    
    /**
     * data may be null, which getCount reports as zero rows. Any null element inside the list is
     * drawn as the reply placeholder.
     */
    public PostDoListViewAdapter(Context context, ArrayList<PostDo> data) {
		this.context = context;
        this.dataList = data;
        //加载图片
        options  = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.image_empty) //设置图片下载期间显示的图片
        .showImageForEmptyUri(R.drawable.image_empty)//设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.image_empty)  //设置图片加载/解码过程中错误时候显示的图片
        .cacheInMemory()
        .cacheOnDisc()
        .build();
        
        animateFirstListener = new AnimateFirstDisplayListener();
        imageLoader = ImageLoader.getInstance();
        //获取图标
        Resources res = context.getResources();
        ic_wechat = res.getDrawable(R.drawable.ic_wechat);
        ic_qq = res.getDrawable(R.drawable.ic_qq);
        ic_phone = res.getDrawable(R.drawable.ic_phone);
        // 这一步必须要做,否则不会显示.
        ic_wechat.setBounds(0, 0, ic_wechat.getMinimumWidth(), ic_wechat.getMinimumHeight());
        ic_qq.setBounds(0, 0, ic_qq.getMinimumWidth(), ic_qq.getMinimumHeight());
        ic_phone.setBounds(0, 0, ic_phone.getMinimumWidth(), ic_phone.getMinimumHeight());
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		// 获取当前项的布局,如果某项布局不存在则新建一项布局
		View postview = convertView;
		ViewHolder holder;
		if(convertView == null){
			// Inflating with the parent but without attaching it keeps the parent's layout
			// parameters, while the ListView itself adds the row.
			postview = LayoutInflater.from(context).inflate(R.layout.item_postlist,parent,false);
			holder = new ViewHolder();
			holder.distanceView = (TextView) postview.findViewById(R.id.distanceView);
			holder.contactView = (TextView) postview.findViewById(R.id.contactView);
			holder.contentView = (TextView) postview.findViewById(R.id.contentView);
			holder.post_bg = (RelativeLayout) postview.findViewById(R.id.post_bg);
			holder.picView = (ImageView) postview.findViewById(R.id.picView);
			holder.dopost = (RelativeLayout) postview.findViewById(R.id.dopost);
			holder.reply = (Button) postview.findViewById(R.id.reply);
			postview.setTag(holder);
		}else{
			holder = (ViewHolder) postview.getTag();
		}
		
		// A null entry hides the post card and shows the reply section. The adapter itself is the
		// reply button's listener, so onClick handles it.
		if(dataList.get(position) == null){
			holder.post_bg.setVisibility(View.GONE); 
			holder.dopost.setVisibility(View.VISIBLE);
			holder.reply.setOnClickListener(this);
		}else{
			holder.post_bg.setVisibility(View.VISIBLE); 
			holder.dopost.setVisibility(View.GONE); 
		
			holder.contentView.setText(dataList.get(position).getContent());
			
			// Example: position 13 gives 13 % 12 = 1, so post_color2. Lower positions index the
			// array directly.
			if(position >= mBackgroundColors.length ) {
		       	int colorPosition = position % mBackgroundColors.length;
		       	holder.post_bg.setBackgroundResource(mBackgroundColors[colorPosition]);
	        }else{
	        	holder.post_bg.setBackgroundResource(mBackgroundColors[position]);
	        }
			
			// Only posts with a non-null picture URL start an image load.
			if(dataList.get(position).getPicurl() !=null ){
				String imageUrl = dataList.get(position).getPicurl();
				imageLoader.displayImage(imageUrl, holder.picView, options, animateFirstListener); 
			}
			// A contact type of 1 shows the QQ icon and 2 the phone icon. Every other value,
			// including 0, falls back to the WeChat icon.
			switch(dataList.get(position).getContact()){
				case 1:
					// setCompoundDrawables draws using each drawable's own bounds, which is why
					// the constructor set them.
					holder.contactView.setCompoundDrawables(ic_qq, null, null, null);
					break;
				case 2:
					holder.contactView.setCompoundDrawables(ic_phone, null, null, null);
					break;
				default:
					holder.contactView.setCompoundDrawables(ic_wechat, null, null, null);
					break;
			}
			holder.contactView.setText(dataList.get(position).getNumber());
			// Location text falls back in order: the distance, then "province city" when both
			// exist, then the city alone while first is true. Otherwise the view is hidden.
			if(dataList.get(position).getDistance()!=null){
				holder.distanceView.setText(dataList.get(position).getDistance());
				holder.distanceView.setVisibility(View.VISIBLE);
			}else if (dataList.get(position).getProvince()!=null && dataList.get(position).getCity()!=null){
				holder.distanceView.setText(dataList.get(position).getProvince() + " " + dataList.get(position).getCity());
				holder.distanceView.setVisibility(View.VISIBLE);
			}else if(first){
				holder.distanceView.setText(dataList.get(position).getCity());
				holder.distanceView.setVisibility(View.VISIBLE);
			}else{
				holder.distanceView.setVisibility(View.GONE);
			}
		}
		return postview;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public PostDo getItem(int position) {
		// Returns null for placeholder entries, so callers must check before using the result.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of 0, so ids cannot tell rows apart.
		return 0;
	}
	
    private class ViewHolder {
        public TextView contentView;
        public TextView contactView;
        public TextView distanceView;
        public RelativeLayout post_bg;
        public RelativeLayout dopost;
        public ImageView picView;
        public Button reply;
    }
	
	public ArrayList<PostDo> getDataList() {
		return dataList;
	}


	public void setDataList(ArrayList<PostDo> dataList) {
		this.dataList = dataList;
	}

	@Override
	public void onClick(View v) {
		// Only the reply button is handled; clicks from other views are ignored.
		if(v.getId() == R.id.reply){
		    //若果存在用户那：直接跳转发表页面：DoPostActivity  不存在  跳到登录页面：UserLoginActivity
			SqlliteHander sqlliteHander = SqlliteHander.getInstance(context);
			// Whether a stored user row exists decides the target screen; nothing else about the
			// user is checked.
			UserDo user = sqlliteHander.queryUser();
			if(user !=null){
				//存在则跳入发表页面
				Intent intent = new Intent(context,DoPostActivity.class);
				context.startActivity(intent);
			}else{
				//不存在跳入登录页面
				Intent intent = new Intent(context,UserLoginActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
}
