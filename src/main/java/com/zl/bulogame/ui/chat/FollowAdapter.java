/*
 * List adapter that draws follow items into rows of a shared layout and reuses rows through
 * ViewHolder. Only items with mtype 1 are filled in; rows for other types are returned without
 * being filled. getView parses the item's reply JSON to choose between an original-post layout and
 * a nested-reply layout. It then sets texts and gender name colors, and starts avatar and picture
 * loads through the shared ImageLoader, with listeners that write back into the same holder.
 * Picture views are capped at three quarters of the screen width, and when faces are clickable a
 * tap opens the poster's profile.
 */
package com.zl.bulogame.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.FollowBean;
import com.zl.bulogame.ui.MyImageLoadingListener;
import com.zl.bulogame.ui.MyProfile;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	/**
	 * Raw list of FollowBean items. getView casts each element, so any other type fails there.
	 * setData replaces the list without calling notifyDataSetChanged.
	 */
	private List data;
	private DisplayImageOptions picOptions;
	private DisplayImageOptions faceOptions;
	/**
	 * Three quarters of the screen width in pixels, for example 810 on a 1080 px wide screen. It
	 * is the cap for picture width.
	 */
	private int maxWidth;
	/**
	 * When true, avatars get the user id as their tag and this adapter as their click listener.
	 */
	private boolean clickableFace;
	/**
	 * Resolved once from resources. Gender 1 uses the male color and any other value uses the
	 * female one.
	 */
	int maleNameColor;
	int femaleNameColor;
	public FollowAdapter(Context context,List data,boolean clickableFace){
		this.context=context;
		this.data=data;
		this.picOptions=buildPicOptions();
		this.faceOptions=buildFaceOptions();
		maxWidth=(int) (context.getResources().getDisplayMetrics().widthPixels * 0.75);
		this.clickableFace=clickableFace;
		femaleNameColor=context.getResources().getColor(R.color.female_moderator_name_color);
		maleNameColor=context.getResources().getColor(R.color.male_moderator_name_color);
	}
	public void setData(List data){
		this.data=data;
	}
	private DisplayImageOptions buildPicOptions(){
		// RGB_565 halves bitmap memory compared with ARGB_8888 and drops alpha. The transparent
		// stub fills the view while the picture loads.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheOnDisc()
			.showStubImage(R.drawable.transparent_background)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		return options;
	}
	private DisplayImageOptions buildFaceOptions(){
		// Avatars keep full ARGB_8888 color with alpha and are subsampled by a whole-number
		// factor.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading()
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		return options;
		
	}
	/**
	 * Within maxWidth, both sizes pass through unchanged. Wider pictures get maxWidth as their
	 * width, and the same number of pixels is taken off the height: 1000x900 at 810 gives 810x710.
	 * If that height drops to zero or below, it is scaled by the width ratio instead: 1000x150
	 * gives a delta of 190 and a height of -40, so the ratio is 1000/810 and the height becomes
	 * 121.
	 */
	private int[] computeSize(int picWidth,int picHeight){
		int[] size=new int[2];
		if(picWidth>maxWidth){
			int deltaWidth=picWidth-maxWidth;
			size[0]=picWidth-deltaWidth;
			size[1]=picHeight-deltaWidth;
			if(size[0]<=0 || size[1]<=0){
				float ratio=Float.valueOf(picWidth)/Float.valueOf(size[0]);
				size[1]=(int) (picHeight/ratio);
			}
		}else{
			size[0] = picWidth;
			size[1] = picHeight;
		}
		return size;
	}
	@Override
	public int getCount() {	
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated without a parent and keep their ViewHolder in the tag. Recycled
		// rows reuse it, so any field not reset below keeps the previous item's value.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.dynamic_msg_list_item_new, null);
			holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		FollowBean followBean=(FollowBean) data.get(position);
		// Only type 1 is drawn. Case 1 has no break and falls into default, which only exits.
		switch(followBean.getMtype()){
		case 1:{
			
			//设置头像可点，点击显示相应用户的信息
			if (clickableFace) {
				// The uid is narrowed to int for the tag, and onClick reads it back as an Integer.
				holder.memberFace.setTag((int)followBean.getUid());
				holder.memberFace.setOnClickListener(this);
			}
			int floor=followBean.getFloor();
			//从reply中获取信息，对于楼主在reply中是没有相应的数据存在的
			JSONObject reply = null;
			
			// A reply string that is empty or not valid JSON leaves reply null, so the item is
			// drawn as the original post.
			if (!TextUtils.isEmpty(followBean.getReply())) {
				try {
					reply = new JSONObject(followBean.getReply());
				} catch (JSONException e) {
				}
			}
			// An item is drawn as the original post when there is no reply, or when the reply has
			// no uid and floor is 1. Otherwise it is drawn as a nested reply.
			if (reply == null || (!reply.has("uid") && floor==1)) {
				//楼主数据加载
				if (followBean.getTemp()==0) {
					// A temp of 0 shows the date and reply count; any other value hides both.
					holder.dateText.setVisibility(View.VISIBLE);
					holder.replyNumText.setVisibility(View.VISIBLE);
				} else {
					holder.dateText.setVisibility(View.GONE);
					holder.replyNumText.setVisibility(View.GONE);
				}
				//在这里进行日期的相对转化
				holder.dateText.setText(Tools.formatRelativeTime(context, followBean.getDateline(), false));
				holder.nameText.setText(followBean.getNickname());
				holder.replyNumText.setText("回:"+followBean.getReplay_count());
				if (followBean.getGender() == 1) {
					holder.nameText.setTextColor(maleNameColor);
				} else {
					holder.nameText.setTextColor(femaleNameColor);
				}
				holder.titleText.setText(EmojiParser.toEmojiSpannable(context, followBean.getTitle(),
						Tools.dpToPx(context, 20.0F)));
				holder.contentText.setText(EmojiParser.toEmojiSpannable(context, followBean.getContent(),
						Tools.dpToPx(context, 18.0F)));
				if (ToastUtil.isNotEmpty(followBean.getFace())) {
					ImageLoader.getInstance().displayImage(followBean.getFace(), holder.memberFace,
							faceOptions,new FaceLoadingListener(this, holder, followBean));
				} else {
					// no face: the row's default, not the face a reused row showed
					holder.memberFace.setImageDrawable(null);
				}
				if (ToastUtil.isNotEmpty(followBean.getPic())) {
					int[] s=this.computeSize(followBean.getWidth(), followBean.getHeight());
					// The layout height keeps the aspect ratio, unlike s[1]. For 1000x900 at 810
					// wide, the view is 729 px tall, and the picture is decoded for that view size.
					float ratio=Float.valueOf(followBean.getWidth())/Float.valueOf(s[0]);
					ViewGroup.LayoutParams p = holder.pictureView.getLayoutParams();
					p.width = s[0];
					p.height = (int) (followBean.getHeight()/ratio);
					// picLayout is shown or hidden for each item, so a recycled row never keeps
					// another item's picture area.
					holder.picLayout.setVisibility(View.VISIBLE);
					// shown again: a failed load in this row hid it
					holder.pictureView.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(followBean.getPic(), holder.pictureView, picOptions, new PicLoadingListener(this, holder));
				} else {
					holder.picLayout.setVisibility(View.GONE);
				}
			} else {
				// Nested replies always show the date and reply count. The date and content come
				// from the reply JSON, while the name, gender, title and avatar come from the item
				// itself.
				holder.dateText.setVisibility(View.VISIBLE);
				holder.replyNumText.setVisibility(View.VISIBLE);
				try {
					//楼中楼回复的数据加载
					long dateline = Tools.toLong(reply.get("dateline"), 0L);
					holder.dateText.setText(Tools.formatRelativeTime(context,
							dateline, false));
					holder.nameText.setText(followBean.getNickname());
					
					holder.replyNumText.setText("回:"+followBean.getReplay_count());
					if (followBean.getGender() == 1) {
						holder.nameText.setTextColor(maleNameColor);
					} else {
						holder.nameText.setTextColor(femaleNameColor);
					}
					holder.titleText.setText(EmojiParser.toEmojiSpannable(context,followBean.getTitle(),
							Tools.dpToPx(context, 20.0F)));
					holder.contentText.setText(EmojiParser.toEmojiSpannable(context,reply.optString("content"),
							Tools.dpToPx(context, 18.0F)));
					if (ToastUtil.isNotEmpty(followBean.getFace())) {
						ImageLoader.getInstance().displayImage(followBean.getFace(), holder.memberFace,
								faceOptions,new ReplyFaceLoadingListener(this, holder, followBean));
					} else {
						holder.memberFace.setImageDrawable(null);
					}
					// optString gives an empty string if "pic" is absent, which hides the picture.
					if (ToastUtil.isNotEmpty(reply.optString("pic"))) {
						int[] s=this.computeSize(followBean.getWidth(), followBean.getHeight());
						float ratio=Float.valueOf(followBean.getWidth())/Float.valueOf(s[0]);
						ViewGroup.LayoutParams p = holder.pictureView.getLayoutParams();
						p.width = s[0];
						p.height = (int) (followBean.getHeight()/ratio);
						holder.picLayout.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(followBean.getPic(), holder.pictureView, picOptions, new MyImageLoadingListener());
					} else {
						holder.picLayout.setVisibility(View.GONE);
					}
					
				} catch (JSONException e) {
				}
			}			
		}
		default:
			break;
		}
		return convertView;
	}
	/**
	 * Looks up each child of the row layout once, at inflation. The fields are final, so a holder
	 * stays bound to the row it was built from.
	 */
	static class ViewHolder{
		public final ImageView memberFace;
		public final TextView nameText;
		public final TextView titleText;
		public final TextView contentText;
		public final TextView dateText;
		public final TextView replyNumText;
		public final FrameLayout picLayout;
		public final ImageView pictureView;
		public ViewHolder(View v){
			 memberFace=(ImageView)v.findViewById(R.id.member_face);
			 nameText = (TextView)v.findViewById(R.id.name_tv);
			 titleText = (TextView)v.findViewById(R.id.title_tv);
			 contentText = (TextView)v.findViewById(R.id.content_tv);
			 dateText = (TextView)v.findViewById(R.id.date_tv);
			 replyNumText = (TextView)v.findViewById(R.id.reply_num_tv);
			 picLayout = (FrameLayout)v.findViewById(R.id.layout_pic);
			 pictureView = (ImageView)v.findViewById(R.id.picture_iv);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.member_face:
			// The tag holds the int uid set in getView. Only positive ids open MyProfile, and the
			// id is passed as the fuid extra.
			int fuid=(Integer)(v.getTag());
			if(fuid>0){
				Intent intent=new Intent();
				intent.setClass(context, MyProfile.class);
				intent.putExtra("fuid", fuid);
				context.startActivity(intent);
			}
			break;
		}
		
	}
}
