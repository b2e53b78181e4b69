/*
 * Binds a list of MessageItem posts to swipeable rows for MCenterActivity. getView wraps the
 * inflated item layout in a SlideView, caches its child views in a ViewHolder and fills them from
 * the item's post. It also stores the SlideView on the item, which isEnabled later reads to decide
 * whether a row accepts clicks. Edit and hide clicks, and slide events, all go to the hosting
 * activity, which finds the post through the tags set on the row's views.
 */
package com.belnedor.beta.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.belnedor.beta.R;
import com.belnedor.beta.slideview.SlideView;
import com.belnedor.beta.ui.MCenterActivity;
import com.belnedor.beta.ui.MCenterActivity.MessageItem;
import com.belnedor.beta.util.AnimateFirstDisplayListener;
import com.belnedor.beta.util.AppTools;

import java.util.List;

public class MyListViewAdapter extends BaseAdapter{

    private Context context;
    /**
     * Backing list. setmMessageItems swaps it without calling notifyDataSetChanged, so the caller
     * must notify before the list redraws.
     */
    List<MessageItem> mMessageItems;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    boolean first = true;
    
    /**
     * Twelve row colors, used in turn: a row's color is its position modulo 12.
     */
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
    
    
    public MyListViewAdapter(Context context, List<MessageItem> mMessageItems) {
		this.context = context;
        this.mMessageItems = mMessageItems;
        // While loading, on an empty URI or on failure, the image_empty drawable is shown. Loaded
        // bitmaps are cached in memory and on disc.
        options  = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.image_empty)
        .showImageForEmptyUri(R.drawable.image_empty)
        .showImageOnFail(R.drawable.image_empty)
        .cacheInMemory()
        .cacheOnDisc()
        .build();
        
        animateFirstListener = new AnimateFirstDisplayListener();
        imageLoader = ImageLoader.getInstance();
	}

	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		// 获取当前项的布局,如果某项布局不存在则新建一项布局
        SlideView slideView = (SlideView) convertView;
        ViewHolder holder = null;
        
        // There is no view to recycle, so a new one is built. The holder is stored as the
        // SlideView's plain tag, so later reuse skips the findViewById lookups.
        if (slideView == null) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_mpostlist, null);
            slideView = new SlideView(context);
            slideView.setContentView(itemView);
            holder = new ViewHolder(slideView);
            // The cast requires the adapter's context to be an MCenterActivity, or a
            // ClassCastException is thrown here and again on each bind at the click listeners.
            slideView.setOnSlideListener((MCenterActivity) context);
            slideView.setTag(holder);
        } else {
            holder = (ViewHolder) slideView.getTag();
        }
        
        MessageItem item = mMessageItems.get(position);
        
        // The item keeps a reference to the view now showing it, which isEnabled reads. shrink is
        // called on every bind, since the view may come from another row.
        item.slideView = slideView;
        item.slideView.shrink();
        
        // No image is requested when the post has no picture URL.
        if(item.post.getPicurl() != null) {
        	String imageUrl = item.post.getPicurl();
        	imageLoader.displayImage(imageUrl, holder.picView, options, animateFirstListener);
        }
        
        // An ishid of 0 shows the open drawable; any other value shows close.
        switch(item.post.getIshid()){
        	case 0:
        		slideView.setImageView(R.drawable.open);
        		break;
        	default:
        		slideView.setImageView(R.drawable.close);
        		break;
        }
        
        // The keyed tag stores the post without replacing the holder kept in the plain tag.
        slideView.setTag(R.id.contentView, item.post);
        holder.status.setImageResource(AppTools.Status(item.post.getStatus()));
        holder.contentView.setText(item.post.getContent());
        
        // Example: position 14 gives 14 % 12 = 2, so post_color3. Positions 0 to 11 index the
        // array directly.
        if(position >= mBackgroundColors.length ) {
	       	int colorPosition = position % mBackgroundColors.length;
	       	holder.background.setBackgroundResource(mBackgroundColors[colorPosition]);
        }else{
        	holder.background.setBackgroundResource(mBackgroundColors[position]);
        }
        
        holder.times.setText(AppTools.howTimeAgo(this.context, item.post.getPut_time()));
        // The edit view carries the whole post, while the hide view carries only its id, so the
        // shared click handler can tell the rows apart.
        holder.editView.setTag(item.post);
        holder.ishideView.setTag(item.post.getId());
        holder.background.setTag(item.post);
        holder.editView.setOnClickListener((MCenterActivity)context);
        holder.ishideView.setOnClickListener((MCenterActivity)context);
       
        return slideView;
	}
	
    /**
     * A row is enabled only once it has been bound and its SlideView reports isClick(). An unbound
     * row has a null slideView and is disabled.
     */
    public boolean isEnabled(int position) {
        SlideView sv = ((MessageItem)getItem(position)).slideView;
        if (sv != null && sv.isClick()) {
            return true;
        } else {
            return false;
        }
    }
	
	@Override
	public int getCount() {
		return mMessageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list changes.
		return position;
	}
	
    private static class ViewHolder {
        public TextView contentView;
        public ImageView status;
        public TextView times;
        public RelativeLayout background;
        public ImageView editView;
        public ImageView ishideView;
        public ImageView picView;
        ViewHolder(View view) {
            contentView = (TextView) view.findViewById(R.id.contentView);
            status = (ImageView) view.findViewById(R.id.status);
            times = (TextView) view.findViewById(R.id.times);
            background = (RelativeLayout) view.findViewById(R.id.background);
            picView = (ImageView) view.findViewById(R.id.picView);
            editView = (ImageView) view.findViewById(R.id.editView);
            ishideView = (ImageView) view.findViewById(R.id.ishideView);
        }
    }
	
	public List<MessageItem> getmMessageItems() {
		return mMessageItems;
	}


	public void setmMessageItems(List<MessageItem> mMessageItems) {
		this.mMessageItems = mMessageItems;
	}

}
