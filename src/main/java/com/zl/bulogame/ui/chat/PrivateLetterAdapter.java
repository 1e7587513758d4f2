/*
 * Binds a private conversation's MessageBean list to a ListView. Messages where isComMsg is true
 * use the right layout and others the left. Each row shows a time label, either text with emoji or
 * a picture, and an avatar chosen by gender and then replaced by the loaded face. inUploadState
 * drives sending: state 1 is claimed as 2 and handed to session.upload or UploadRunnable, state 2
 * shows progress, and state 3 shows a resend icon. Sent rows compare their frontId with the
 * previous row's msgid and offer a load-more button when they differ; the button starts
 * LoadMoreThread through ResendClickListener.
 */
package com.zl.bulogame.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.MessageBean;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.PrivateLetter;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.Tools;

import java.util.LinkedList;

public class PrivateLetterAdapter extends BaseAdapter{
	private static final String TAG = PrivateLetterAdapter.class.getSimpleName();
	/**
	 * The caller's list, indexed directly by position. getView writes inUploadState back into its
	 * entries.
	 */
	private LinkedList<MessageBean> messages;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The owning PrivateLetter screen. It performs uploads and sends, and its session field
     * supplies the other party's face and gender.
     */
    PrivateLetter session;
    View.OnClickListener pictureClickListener = new PictureClickListener(this);

    /**
     * A square a quarter of the width given to the constructor; for example, 720 gives 180x180.
     * Its width sizes each picture view.
     */
    ImageSize imageSize;
    /**
     * Pictures: disc-cached, subsampled, reset before loading, and replaced by default_picture_bg
     * when loading fails.
     */
    private DisplayImageOptions pictureOptions;
    
    private DisplayImageOptions plainOptions;
    /**
     * The logged-in user, read once from Global at construction and used for the avatar on own
     * messages.
     */
    private Userinfo user;
    private int width;

    public PrivateLetterAdapter(PrivateLetter session,int width,LinkedList<MessageBean> list) {
        this.session = session;
        context=session.getApplicationContext();
        messages = list;

        user = Global.get().getUserinfo();
        this.width = width;
        inflater = LayoutInflater.from(session.getApplicationContext());
        pictureOptions = createPictureOptions();
        plainOptions = createPlainOptions();
        imageSize = new ImageSize(this.width/4, this.width/4);
    }
    
    private DisplayImageOptions createPictureOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .showImageOnFail(R.drawable.default_picture_bg)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }
    
    private DisplayImageOptions createPlainOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 pairs with the right layout and 1 with the left, matching what getView inflates.
     */
    public int getItemViewType(int position) {
        MessageBean entity = messages.get(position);
        if (entity.isComMsg()) {
            return 0;
        }else{
            return 1;
        }
    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MessageBean entity = messages.get(position);
        
        if (convertView == null) {
            if (entity.isComMsg()) {
                convertView = inflater.inflate(R.layout.chatting_msg_item_right, null);
            }else{
                convertView = inflater.inflate(R.layout.chatting_msg_item_left, null);
            }
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.faceView = (ImageView) convertView.findViewById(R.id.face_iv);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_tv);
            viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.image_iv);
            // Only the width is fixed, once per inflated row.
            viewHolder.pictureView.getLayoutParams().width = imageSize.getWidth();
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.ProgressBar);
            viewHolder.resendIcon = (ImageView)convertView.findViewById(R.id.iv_msg_resend);
            
            viewHolder.moreLayout = (RelativeLayout)convertView.findViewById(R.id.layout_get_more);
            viewHolder.loadButton = (Button)convertView.findViewById(R.id.btn_load);
            viewHolder.loadProgress = (ProgressBar)convertView.findViewById(R.id.pb_load);
            
            convertView.setTag(viewHolder);
        }
        
        
        // The holder is read from the tag for both new and recycled rows.
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        
        if (entity.isShowTime()) {
            viewHolder.dateText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dateText.setVisibility(View.GONE);
        }
        // The button is hidden first so a recycled row does not keep it. The checks below show it
        // only for a sent message that does not follow on from the row before it.
        viewHolder.moreLayout.setVisibility(View.GONE);
        
        // 与前一条消息不连续时显示“加载更多”
        if(entity.inUploadState == 0){
            // At position 0, a frontId of 0 or equal to the message's own msgid means nothing
            // precedes it. Any other value shows the button, with a previous id of 0.
            if(position == 0){
                if(entity.getFrontId() == entity.getMsgid() || entity.getFrontId() == 0){
                    viewHolder.moreLayout.setVisibility(View.GONE);
                }else{
                    viewHolder.moreLayout.setVisibility(View.VISIBLE);
                    viewHolder.loadProgress.setVisibility(View.GONE);
                    ResendClickListener listener = new ResendClickListener(viewHolder,position, entity.getMsgid(), 0);
                    viewHolder.loadButton.setOnClickListener(listener);
                }
            }else {
                MessageBean preEntity = messages.get(position - 1);
                // For example, a frontId of 41 after a row with msgid 40 shows the button, while
                // 40 hides it.
                if (entity.getFrontId() == preEntity.getMsgid()) {
                    viewHolder.moreLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.moreLayout.setVisibility(View.VISIBLE);
                    viewHolder.loadProgress.setVisibility(View.GONE);
                    ResendClickListener listener = new ResendClickListener(viewHolder,position, entity.getMsgid(), preEntity.getMsgid());
                    viewHolder.loadButton.setOnClickListener(listener);
                }
            }
        }
        
        
        //显示时间 
        viewHolder.dateText.setText(Tools.formatRelativeTime(session, entity.getDateline(), false));
        
        // Both indicators are hidden first; the unsent branches below turn on at most one of them.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.resendIcon.setVisibility(View.GONE);
        // State 0 is sent, and an empty picture means a text message.
        if(entity.inUploadState==0){
            if(TextUtils.isEmpty(entity.getPicture())){
                viewHolder.pictureView.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentText.setText(EmojiParser.toEmojiSpannable(context, entity.getContent(), Tools.dpToPx(context, 22.0F)));
            }else{
                viewHolder.pictureView.setOnClickListener(pictureClickListener);
                viewHolder.pictureView.setTag(entity.getPicture());
                viewHolder.pictureView.setVisibility(View.VISIBLE);
                viewHolder.contentText.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(entity.getPicture(), viewHolder.pictureView, pictureOptions);
            }
        }else{
            if(!TextUtils.isEmpty(entity.getPicture())){
                // not yet sent, it opens no preview (a reused row kept a sent picture's listener)
                viewHolder.pictureView.setOnClickListener(null);
                // A local file is decoded at width/4. A null result shows default_picture_bg.
                Bitmap bitmap = Tools.decodeSampledBitmap(entity.getPicture(), width/4);
                if(bitmap !=null){
                    viewHolder.pictureView.setImageBitmap(bitmap);
                }else{
                    viewHolder.pictureView.setImageResource(R.drawable.default_picture_bg);
                }
                viewHolder.pictureView.setVisibility(View.VISIBLE);
                viewHolder.contentText.setVisibility(View.GONE);
                
                // Moving the state to 2 before the upload starts means a later bind of the same
                // message shows progress instead of uploading again.
                if(entity.inUploadState == 1){  
                    entity.inUploadState = 2;
                    if(!TextUtils.isEmpty(entity.getPicture()) && session!=null){
                        session.upload(viewHolder,entity);
                    }
                }else if(entity.inUploadState == 2){
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }else if(entity.inUploadState== 3){
                    //失败载入失败的resendIcon
                    viewHolder.resendIcon.setVisibility(View.VISIBLE);
                }
            }else{
                viewHolder.pictureView.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentText.setText(EmojiParser.toEmojiSpannable(context, entity.getContent(), Tools.dpToPx(context, 22.0F)));
                if(entity.inUploadState == 1){  //未上传，等待上传
                    entity.inUploadState = 2;
                    if(!TextUtils.isEmpty(entity.getContent()) && session!=null){
                        // Text is sent by an UploadRunnable submitted to ThreadPools, not inside
                        // getView.
                        ThreadPools.getInstance().execute(new UploadRunnable(this, viewHolder, entity));
                    }
                }else if(entity.inUploadState == 2){
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }else if(entity.inUploadState== 3){
                    //失败载入失败的resendIcon
                    viewHolder.resendIcon.setVisibility(View.VISIBLE);
                }
            }
        }
           
        String faceUrl = "";
        int gender = 0;
        // Own messages take the logged-in user's face and gender; others take the conversation's
        // session. With no session, the URL stays empty and the gender stays 0.
        if(entity.isComMsg()){
            faceUrl = user.getFace();
            gender = user.getGender();
        }else{
            if(session.session != null){
                faceUrl = session.session.getFace();
                gender = session.session.getGender();
            }
        }
        
        // Gender 1 gets the goatee portrait and any other value gets the lip portrait. It stays
        // when faceUrl is empty or the load yields no bitmap.
        if(gender == 1){
            viewHolder.faceView.setImageResource(R.drawable.portrait_goatee_rounded);
        }else{
            viewHolder.faceView.setImageResource(R.drawable.portrait_lip_rounded);
        }
        
        if(!TextUtils.isEmpty(faceUrl)){
            ImageLoader.getInstance().loadImage(faceUrl, plainOptions, new PictureLoadingListener(this, viewHolder));
        }
        
        //查看用户资料
        int uid = entity.getSender();
        // A new ProfileClickListener is made on each bind and carries this message's sender uid.
        viewHolder.faceView.setOnClickListener(new ProfileClickListener(this,uid));
        return convertView;
    }


/**
 * Child views of one row, stored as the row view's tag. The holder is also passed to
 * session.upload and session.sendMessage.
 */
public static class ViewHolder {
    public ImageView faceView;
    public TextView dateText;
    public TextView contentText;
    public ImageView pictureView;
    public ProgressBar progressBar;
    public ImageView resendIcon;
    
    public RelativeLayout moreLayout;
    public ProgressBar loadProgress;
    public Button loadButton;
    
    public boolean reusable=true;
}

    /**
     * “加载更多”按钮的点击监听，点击后启动后台线程
     */
    class ResendClickListener implements OnClickListener{
        final PrivateLetterAdapter adapter = PrivateLetterAdapter.this;
        ViewHolder holder;
        int position;
        int messageId;
        /**
         * Set to 0 when the row is the first in the list.
         */
        int previousMessageId;
        public ResendClickListener(ViewHolder holder, int position,int messageId,int previousMessageId) {
            this.holder = holder;
            this.position = position;
            this.messageId = messageId;
            this.previousMessageId = previousMessageId;
        }
        @Override
        public void onClick(View v) {
            // Each click starts a new LoadMoreThread with this listener, which carries the holder,
            // position, messageId and previousMessageId.
            new LoadMoreThread(this).start();
        }
    }
}
