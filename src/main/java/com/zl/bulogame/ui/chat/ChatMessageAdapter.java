/*
 * Binds a chat room's list of IMessage entries to a ListView. Messages where isComMsg is true use
 * the right layout and others the left. Each row shows a time label, a nickname, either text with
 * emoji or a rounded photo, a send-state indicator and an avatar. getView builds each row on a
 * fresh or recycled holder, while refreshItem updates one visible row in place after a message
 * changes. markShowTime decides which messages carry a time label from their gap to the last
 * labelled one. A long click opens MessageMenuPopup for copy or resend, and resends go to the
 * session's chatService by an index into this same list.
 */
package com.zl.bulogame.ui.chat;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.ChatSession;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.BetterPopupWindow;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter implements OnLongClickListener{
    /**
     * The caller's list itself, not a copy. The resend path in MessageMenuPopup assumes the index
     * chatService returns points into this list.
     */
    private List<IMessage> messages;
    /**
     * Used only by refreshItem to map a data position to a visible child view.
     */
    private ListView listView;
    private LayoutInflater inflater;
    private Context context;
    ChatSession session;
    /**
     * One instance serves every sent photo row; it reads the URL from the clicked view's tag.
     */
    View.OnClickListener imageClickListener = new ImagePreviewClickListener2(this);

    
    /**
     * Network photos: disc-cached, subsampled, and drawn with 30-pixel rounded corners by
     * RoundedBitmapDisplayer.
     */
    private DisplayImageOptions photoOptions;
    
    /**
     * Avatars: disc-cached and subsampled, with no rounding.
     */
    private DisplayImageOptions avatarOptions;
    
    private ImageSize photoImageSize;
    /**
     * Side of the square chatroom_photo_size dimension in pixels. calculateImageSize clamps photos
     * between half of it and all of it, and photos decoded in getView are decoded to this width.
     */
    private int photoSize;

    public ChatMessageAdapter(ChatSession session,ListView listView, List<IMessage> list) {
        this.session = session;
        context=session.getApplicationContext();
        messages = list;
        this.listView = listView;
        // Both the inflater and the context come from the application context rather than from the
        // activity.
        inflater = LayoutInflater.from(session.getApplicationContext());
        photoOptions = createRoundedOptions();
        avatarOptions = createAvatarOptions();
        photoSize = session.getResources().getDimensionPixelSize(R.dimen.chatroom_photo_size);
        photoImageSize = new ImageSize(photoSize, photoSize);
    }

    private DisplayImageOptions createRoundedOptions() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(30))
                .build();
    }
    
    private DisplayImageOptions createAvatarOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * The id is just the position, so ids shift when messages are inserted before a row.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type 0 for messages where isComMsg is true and 1 otherwise. getView inflates the right or
     * left layout to match, so the ListView only hands back a recycled view of the same layout.
     */
    public int getItemViewType(int position) {
        IMessage entity = messages.get(position);
        if (entity.isComMsg())
            return 0;
        else
            return 1;
    }

    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns.
        return 2;
    }

    /**
     * Views are inflated only when convertView is null; otherwise the holder stored as the tag is
     * reused. Every branch below must therefore set each view it touches, or it would show the
     * previous row's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        IMessage entity = messages.get(position);
        
        if (convertView == null) {
            if (entity.isComMsg()) {
                convertView = inflater.inflate(R.layout.chatroom_msg_item_right, null);
            } else {
                convertView = inflater.inflate(R.layout.chatroom_msg_item_left, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.faceView = (ImageView) convertView.findViewById(R.id.face_iv);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
            viewHolder.nicknameText =  (TextView)convertView.findViewById(R.id.txt_nickname);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_tv);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_iv);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.ProgressBar);
            viewHolder.resendIcon = (ImageView) convertView.findViewById(R.id.iv_msg_resend);
            viewHolder.moreLayout = (RelativeLayout)convertView.findViewById(R.id.layout_get_more);
            viewHolder.loadButton = (Button)convertView.findViewById(R.id.btn_load);
            viewHolder.loadProgress = (ProgressBar)convertView.findViewById(R.id.pb_load);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // State 1 shows the progress bar and state 2 the resend icon. Any other state hides both.
        // Each branch sets both views because a recycled holder still carries the previous row's
        // visibility.
        // only a sent picture opens its preview
        viewHolder.imageView.setOnClickListener(entity.inMsgState == 0 ? imageClickListener : null);
        if(entity.inMsgState==1){
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.resendIcon.setVisibility(View.GONE);
        }else if(entity.inMsgState==2){
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.resendIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.resendIcon.setVisibility(View.GONE);
        }
        
        if (entity.inShowTime) {
            viewHolder.dateText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dateText.setVisibility(View.GONE);
        }
        // This adapter shows no load-more row, so it is hidden on every bind.
        viewHolder.moreLayout.setVisibility(View.GONE);
        viewHolder.dateText.setText(Tools.formatRelativeTime(context, entity.getDateline(), false));
        viewHolder.nicknameText.setText(entity.getNickname());

        // Show type 1 is text and 2 is a photo; any other value shows a placeholder text.
        if (entity.getShowType() == 1) {
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.contentText.setVisibility(View.VISIBLE);
            viewHolder.contentText.setText(EmojiParser.toEmojiSpannable(context, entity.getContent(), Tools.dpToPx(context, 22.0F))); 
            // The message is stored as the tag so onLongClick can open the copy/resend menu for
            // it.
            viewHolder.contentText.setTag(entity);
            viewHolder.contentText.setOnLongClickListener(this);
        } else if (entity.getShowType() == 2) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.contentText.setVisibility(View.GONE);
            // The tag holds the message so the long-click menu can find it.
            viewHolder.imageView.setTag(entity);
            viewHolder.imageView.setOnLongClickListener(this);
            
            // State 0 means sent, so the photo comes from its URL through the image loader. Other
            // states decode the path in getPicture directly with Tools.decodeSampledBitmap.
            if(entity.inMsgState == 0){
                Object tag = viewHolder.imageView.getTag();
                //检查img是否已经显示该位图
                if(tag==null || !tag.equals(entity.getPicture())){
                    // The view is sized from the message's stored width and height, clamped by
                    // calculateImageSize, before the loader draws into it. For example, with
                    // photoSize 200 a 640x90 photo gets a 200x100 view.
                    ImageSize scaleSize = calculateImageSize(entity.getWidth(), entity.getHeight());
                    
                    // The layout params object is changed in place here, with no call to
                    // setLayoutParams.
                    LayoutParams lp = viewHolder.imageView.getLayoutParams();
                    lp.width = scaleSize.getWidth();
                    lp.height = scaleSize.getHeight();
                    // Network photo, loaded with the rounded options at the view size set above.
                    ImageLoader.getInstance().displayImage(entity.getPicture(), viewHolder.imageView, photoOptions);
                    viewHolder.imageView.setTag(entity.getPicture());
                }
            }else{
                //采用按比例加载大小
                Bitmap bitmap = Tools.decodeSampledBitmap(entity.getPicture(), photoImageSize.getWidth());
                if(bitmap !=null){
                    Bitmap rounded = ViewRecycler.roundCorners(bitmap, 35.0F);
                    ImageSize scaleSize = calculateImageSize(bitmap.getWidth(), bitmap.getHeight());
                    LayoutParams lp = viewHolder.imageView.getLayoutParams();
                    lp.width = scaleSize.getWidth();
                    lp.height = scaleSize.getHeight();
                    // Setting the params again makes the view lay out with the new size.
                    viewHolder.imageView.setLayoutParams(lp);
                    viewHolder.imageView.setImageBitmap(rounded);
                }
            }
                
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.contentText.setVisibility(View.VISIBLE);
            viewHolder.contentText.setText("[不能识别的类型]");
            // A null tag makes onLongClick open no menu for this row.
            viewHolder.contentText.setTag(null);
        }
        
        String faceUrl = entity.getFace();
        int gender = entity.getGender();
        // The avatar arrives asynchronously through AvatarLoadingListener, which sets it only when
        // a bitmap was loaded.
        if(!TextUtils.isEmpty(faceUrl)){
            ImageLoader.getInstance().loadImage(faceUrl, avatarOptions, new AvatarLoadingListener(this, viewHolder));
        } else {
            // no face: the default one, not the face a reused row showed
            viewHolder.faceView.setImageResource(R.drawable.btn_default_face_selector);
        }
        // 查看用户资料
        viewHolder.faceView.setOnClickListener(new ProfileClickListener2(this, entity));        
        return convertView;
    }
    
    
    /**
     * 刷新某条消息在列表中对应的可见项
     * @param position
     */
    public void refreshItem(int position){
        // The child index adds one to the data position and then subtracts the first visible
        // position. For example, position 5 with first visible position 3 gives child 3. Rows
        // above the screen give a negative index and are skipped, and rows past the last child
        // give a null view and return.
        int userPosition = position+1;
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        //可见item的顺序
        int visibleIndex = userPosition - firstVisiblePosition;
        
        if(visibleIndex >=0 ){
            View changeView = listView.getChildAt(visibleIndex);
            if(changeView == null){
                return;
            }
            // Unlike getView, this writes straight into the visible row's holder instead of
            // rebinding the row.
            ViewHolder holder = (ViewHolder)changeView.getTag();
            IMessage message = messages.get(position);
            
            //选择是否用时间标签
            ChatMessageAdapter.markShowTime(messages, position, 600);
            if (message.inShowTime) {
                holder.dateText.setVisibility(View.VISIBLE);
            }
            if(message.inMsgState==1){
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.resendIcon.setVisibility(View.GONE);
            }else if(message.inMsgState==2){
                holder.progressBar.setVisibility(View.GONE);
                holder.resendIcon.setVisibility(View.VISIBLE);
            }else{
                holder.progressBar.setVisibility(View.GONE);
                holder.resendIcon.setVisibility(View.GONE);
            }
            holder.nicknameText.setText(message.getNickname());
            holder.dateText.setText(Tools.formatRelativeTime(session, message.getDateline(), false));
            
            // For a photo, the tag ends up as the picture URL when the photo is sent, which the
            // preview listener reads. When it is not sent, the tag is the message, which the
            // long-click menu reads. Every other show type is bound as text.
            if(message.getShowType()==2){
                    holder.imageView.setOnClickListener(message.inMsgState == 0 ? imageClickListener : null);
                    holder.imageView.setTag(message.getPicture());
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.contentText.setVisibility(View.GONE);
                    // a photo not yet sent carries its message as the tag, for the resend menu
                    if (message.inMsgState != 0) {
                        holder.imageView.setTag(message);
                    }
                    holder.imageView.setOnLongClickListener(this);
            }else if(message.getShowType() != 2){
                holder.imageView.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(EmojiParser.toEmojiSpannable(context, message.getContent(), Tools.dpToPx(context, 22.0F)));
                holder.contentText.setTag(message);
                holder.contentText.setOnLongClickListener(this);
            }
        }
    }

    public static void markShowTime(List<IMessage> list, int position,int interval) {
        // Returns without change for a null or empty list, or for a message that is already
        // labelled, so repeated calls change nothing.
        if (list == null || list.size() == 0 || list.get(position).inShowTime)
            return;
        
        // A lone message is always labelled.
        if(list.size()==1){
            list.get(position).inShowTime = true;
            return;
        }
        IMessage entity = list.get(position);
        IMessage lastItem = null;
        // Scans back from position for the nearest labelled message. Position itself is unlabelled
        // at this point, so any match is an earlier message.
        for (int i = position; i >=0; i--) {
            if (list.get(i).inShowTime) {
                lastItem = list.get(i);
                break;//得到lastItem标记
            }
        }

        // Labels the message when nothing before it is labelled, or when its dateline is at least
        // interval past the labelled one. For example, with interval 600 and the last label at
        // 1000, a dateline of 1700 gives a gap of 700 and is labelled, while 1500 gives 500 and is
        // not.
        if (lastItem==null || entity.getDateline() - lastItem.getDateline() >= interval) {
            entity.inShowTime = true;
        }
    }
    
    /**
     * 消息长按弹出的操作菜单（复制/重发）
     */
    private class MessageMenuPopup extends BetterPopupWindow implements OnClickListener {
        /**
         * The message whose state picks the visible buttons and whose content or UUID the clicks
         * use.
         */
        private ChatMessage chatMessage;
        View copyButton;
        View resendButton;
        public MessageMenuPopup(View anchor, ChatMessage chatMessage) {
            super(anchor);
            this.chatMessage = chatMessage;
            // updateButtons reads copyButton and resendButton, which onCreate assigns, so both
            // must already exist when the constructor calls it.
            updateButtons();
        }

        @Override
        protected void onCreate() {
            // The content view comes from popup_oper, and both of its buttons are routed to this
            // popup's onClick.
            ViewGroup root = (ViewGroup) ((LayoutInflater) inflater
                    .getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.popup_oper, null);

            copyButton = root.findViewById(R.id.txt_copy);
            resendButton = root.findViewById(R.id.txt_resend);
            copyButton.setOnClickListener(this);
            resendButton.setOnClickListener(this);
            setContentView(root);
        }

        void updateButtons(){
            // State 0 shows copy only. A failed (state 2) photo shows resend only, and a failed
            // text shows both buttons. Any other state leaves the visibilities that popup_oper
            // sets.
            if(chatMessage.inMsgState==0){
                copyButton.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
            }else if(chatMessage.inMsgState==2){
                //失败
                if(chatMessage.getShowType()==2){
                    copyButton.setVisibility(View.GONE);
                    resendButton.setVisibility(View.VISIBLE);
                }else{
                    copyButton.setVisibility(View.VISIBLE);
                    resendButton.setVisibility(View.VISIBLE);
                }
            }
        }
        /**
         * 复制消息/重发消息
         */
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.txt_copy){
                if(chatMessage != null){
                    // Before Honeycomb only the text ClipboardManager exists; later versions take
                    // a plain-text ClipData. In both cases the raw content string is copied, not
                    // the emoji spannable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(chatMessage.getContent());
                    } else {
                        android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setPrimaryClip(ClipData.newPlainText("label", chatMessage.getContent()));
                    }
                }
            }else if(v.getId()==R.id.txt_resend){
                if(chatMessage!=null){
                    //定位是第几条发送失败的消息
                    int position = session.chatService.findIndexByUUID(chatMessage.inUUID);                    
                    IMessage message = messages.get(position);
                    // Type 1 resends as text and type 2 as a photo, with the room id passed as a
                    // string.
                    if(message.getShowType()==1){
                        //重新发送文本
                        session.chatService.resendTextMessage(session.chatRoomId+"", position);
                    }else if(message.getShowType()==2){
                        //重新发送图片
                        session.chatService.resendPhotoMessage(session.chatRoomId+"", position);
                    }
                }
            }
            // The popup closes after every click, even when the message was null.
            dismiss();
        }
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Only views whose tag is a ChatMessage get a menu, so URL tags, null tags and other
        // message types are ignored. A sent photo (state 0, type 2) gets no menu either.
        if(v.getTag() instanceof ChatMessage){
            ChatMessage m = (ChatMessage) v.getTag();
            
            if(m != null && !(m.inMsgState==0 && m.getShowType()==2)){
                MessageMenuPopup window = new MessageMenuPopup(v, m); 
                // The menu is shown at the anchor view with a y offset of half the view's height.
                window.showLikeQuickAction(0, v.getHeight() / 2);
            }
        }
        // Returning true consumes the long press in every case, so no click follows it.
        return true;
    }
    
    public ImageSize calculateImageSize(int width,int height){
        // Clamps each side on its own into [photoSize/2, photoSize], without keeping the aspect
        // ratio. For example, with photoSize 200 a 50x350 photo becomes 100x200, and a 150x150
        // photo stays the same.
        int maxWidth = photoSize;
        int maxHeight = photoSize;
        int minWidth = maxWidth/2;
        int minHeight = maxHeight/2;
        
        if(width < minWidth){
            width = minWidth;
        }else if(width > maxWidth){
            width = maxWidth;
        }
        
        if(height < minHeight){
            height = minHeight;
        }else if(height > maxHeight){
            height = maxHeight;
        }
        
        return new ImageSize(width, height);
    }
    
    /**
     * Caches one row's child views and is stored as that row view's tag, so rebinding skips
     * findViewById.
     */
    public static class ViewHolder {
        public ImageView faceView;
        public TextView dateText;
        public TextView nicknameText;
        public TextView contentText;
        public ImageView imageView;    
        public ImageView resendIcon;
        
        public RelativeLayout moreLayout;
        public ProgressBar loadProgress;
        public Button loadButton;
        
        public ProgressBar progressBar;
        public boolean reusable = true;
    }
}
