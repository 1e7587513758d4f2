/*
 * Feeds a ListView with chat messages from a list passed in. Each message is drawn on one of two
 * sides, as emoji text or a picture, with its send state, time, nickname and sender face. getView
 * builds or reuses rows through ViewHolder. refreshItem redraws one message's on-screen row in
 * place. Long clicks on text and unsent pictures open MessageOperPopup, whose copy and resend
 * actions use the clipboard or the chat room's chatService. fitImageSize sizes picture rows, and
 * clicks on a face or picture go to the profile and preview listeners.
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
import com.zl.bulogame.ui.ChatRooms;
import com.zl.bulogame.util.EmojiParser;
import com.zl.bulogame.util.MessageTimeHelper;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.widget.BetterPopupWindow;

import java.util.List;

public class ChatAdapter extends BaseAdapter implements OnLongClickListener {
    /**
     * Elements are cast to ChatMessage. Resend finds a message's index through
     * chatRoom.chatService and then reads that same index here, so the two orders must agree.
     */
    private List messages;
    private ListView listView;
    private Context context;
    /**
     * Pixel size of the chat photo dimension. fitImageSize clamps picture sides between half of it
     * and all of it.
     */
    private int photoSize;
    private ImageSize photoImageSize;
    private DisplayImageOptions photoOptions;
    private DisplayImageOptions avatarOptions;
    ChatRooms chatRoom;
    /**
     * One listener is shared by every row and reads the clicked view's tag at click time. A
     * picture view must carry its picture address as its tag for the preview to open.
     */
    OnClickListener imageClickListener = new ImagePreviewClickListener(this);
    private LayoutInflater inflater;

    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static public class ViewHolder {
        public ImageView faceView;
        public TextView dateView;
        public TextView nicknameView;
        public TextView contentView;
        public ImageView imageView;
        public ProgressBar sendProgress;
        public ImageView resendView;
        public RelativeLayout loadMoreLayout;
        public ProgressBar loadProgress;
        public Button loadButton;
        public boolean autoLoad = true;

    }

    /**
     * Inflation and text formatting use the application context. The chat room activity is kept
     * for system services, resources and starting activities.
     */
    public ChatAdapter(ChatRooms chatRoom, ListView listView, List messages) {
        this.chatRoom = chatRoom;
        this.context = chatRoom.getApplicationContext();
        this.messages = messages;
        this.listView = listView;
        this.inflater = LayoutInflater.from(chatRoom.getApplicationContext());
        this.photoOptions = buildPhotoOptions();
        this.avatarOptions = buildAvatarOptions();
        this.photoSize = chatRoom.getResources().getDimensionPixelSize(
                R.dimen.chatroom_photo_size);
        this.photoImageSize = new ImageSize(photoSize, photoSize);
    }

    /**
     * Options for sent pictures: full-colour bitmaps, disc cache, integer subsampling, and corners
     * rounded with radius 30 px by the displayer.
     */
    private DisplayImageOptions buildPhotoOptions() {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(30)).build();
    }

    /**
     * Options for faces: these match photoOptions but add resetViewBeforeLoading and use no
     * rounding displayer.
     */
    private DisplayImageOptions buildAvatarOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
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
        // The position serves as the id, so ids shift when messages are inserted ahead of a row.
        return position;
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 0 is the right-hand layout (isComMsg) and type 1 the left, which is the same test
        // getView uses to inflate. With getViewTypeCount at 2, the ListView hands back only a
        // recycled row of the same type, so a reused row is already on the right side.
        ChatMessage msg = ((ChatMessage) messages.get(pos));
        if (msg.isComMsg()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ChatMessage msg = ((ChatMessage) messages.get(pos));
        ViewHolder holder;
        // A fresh row inflates the layout for the message's side and looks up each child once. A
        // recycled row takes its holder from the tag.
        if (convertView == null) {
            if (msg.isComMsg()) {
                convertView = inflater.inflate(
                        R.layout.chatroom_msg_item_right, null);
            } else {
                convertView = inflater.inflate(R.layout.chatroom_msg_item_left,
                        null);
            }
            holder = new ViewHolder();
            holder.faceView = (ImageView) convertView
                    .findViewById(R.id.face_iv);
            holder.dateView = (TextView) convertView.findViewById(R.id.date_tv);
            holder.nicknameView = (TextView) convertView
                    .findViewById(R.id.txt_nickname);
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.content_tv);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.image_iv);
            holder.sendProgress = (ProgressBar) convertView
                    .findViewById(R.id.ProgressBar);
            holder.resendView = (ImageView) convertView
                    .findViewById(R.id.iv_msg_resend);
            holder.loadMoreLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_get_more);
            holder.loadButton = (Button) convertView.findViewById(R.id.btn_load);
            holder.loadProgress = (ProgressBar) convertView
                    .findViewById(R.id.pb_load);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // only a sent picture opens its preview
        holder.imageView.setOnClickListener(msg.inMsgState == 0 ? imageClickListener : null);
        // 是否正在发送中
        if (msg.inMsgState == 1) {
            holder.sendProgress.setVisibility(View.VISIBLE);
            holder.resendView.setVisibility(View.GONE);
        } else if (msg.inMsgState == 2) {// 是否发送失败
            holder.sendProgress.setVisibility(View.GONE);
            holder.resendView.setVisibility(View.VISIBLE);
        } else {
            holder.sendProgress.setVisibility(View.GONE);
            holder.resendView.setVisibility(View.GONE);
        }
        // Each test sets visibility in both branches because a recycled row still shows the
        // previous message's state.
        if (msg.inShowTime) {
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        // The load-more strip is hidden on every chat row.
        holder.loadMoreLayout.setVisibility(View.GONE);
        holder.dateView.setText(Tools.formatRelativeTime(context,
                msg.getDateline(), false));

        holder.nicknameView.setText(msg.getNickname());

        // Show type 1 is text, 2 is a picture, and any other value gets a placeholder text. A text
        // row carries its message as its tag so onLongClick can find it.
        if (msg.getShowType() == 1) {
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            // Emoji are drawn at 22 dp, converted to pixels for this device.
            holder.contentView.setText(EmojiParser.toEmojiSpannable(context,
                    msg.getContent(),
                    Tools.dpToPx(context, 22.0F)));
            holder.contentView.setTag(msg);
            holder.contentView.setOnLongClickListener(this);
        } else if (msg.getShowType() == 2) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            // The message is set as the tag first, so that an unsent picture can open the popup on
            // a long click. For a sent picture the tag is replaced below by the picture address,
            // which the preview listener reads.
            holder.imageView.setTag(msg);
            holder.imageView.setOnLongClickListener(this);
            if (msg.inMsgState == 0) {
                Object tag = holder.imageView.getTag();
                if (null == tag || !tag.equals(msg.getPicture())) {
                    // The layout size comes from the message's stored width and height, clamped by
                    // fitImageSize, and then the loader fetches the picture into the view.
                    ImageSize fitSize = fitImageSize(msg.getWidth(),
                            msg.getHeight());
                    ViewGroup.LayoutParams para = holder.imageView.getLayoutParams();
                    para.width = fitSize.getWidth();
                    para.height = fitSize.getHeight();
                    ImageLoader.getInstance().displayImage(msg.getPicture(),
                            holder.imageView, photoOptions);
                    holder.imageView.setTag(msg.getPicture());
                }
            } else {
                // An unsent picture is decoded from msg.getPicture() with the photo size as target
                // width. The decoded bitmap's real size then drives the layout.
                Bitmap b = Tools.decodeSampledBitmap(msg.getPicture(),
                        photoImageSize.getWidth());
                // A picture that can't be decoded takes the message's own size and shows nothing.
                ImageSize fitSize = b != null ? fitImageSize(b.getWidth(),
                        b.getHeight()) : fitImageSize(msg.getWidth(), msg.getHeight());
                ViewGroup.LayoutParams para = holder.imageView.getLayoutParams();
                para.width = fitSize.getWidth();
                para.height = fitSize.getHeight();
                holder.imageView.setLayoutParams(para);
                if (b != null) {
                    Bitmap rounded = ViewRecycler.toRoundCorner(b, 35.0F);
                    holder.imageView.setImageBitmap(rounded);
                } else {
                    holder.imageView.setImageDrawable(null);
                }
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            // Clearing the tag means a long click on a recycled text view finds no ChatMessage and
            // does nothing.
            holder.contentView.setText("[不能识别的类型]");
            holder.contentView.setTag(null);
        }

        // 下载
        String faceURL = msg.getFace();
        msg.getGender();
        // A face address starts an asynchronous load. Its listener writes the bitmap into this
        // holder's faceView when it arrives.
        if (!TextUtils.isEmpty(faceURL)) {
            ImageLoader.getInstance()
                    .loadImage(faceURL, avatarOptions, new FaceLoadingListener2(this,holder));
        } else {
            // no face: the default one, not the face a reused row showed
            holder.faceView.setImageResource(R.drawable.btn_default_face_selector);
        }
        // 进入用户展示页
        holder.faceView.setOnClickListener(new ProfileClickListener(this,msg));
        return convertView;
    }

    /**
     * Redraws the row of message pos in place, updating send state, time, nickname and content,
     * without notifying a data change. Rows off screen are skipped, because getView draws them
     * when they scroll in.
     */
    public void refreshItem(int pos) {
        View convertView;
        // The list position is taken as one past the message index. For example, with first
        // visible position 5, pos 6 gives position 7 and child index 2.
        int itemIndex = pos + 1;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // only rows currently on screen have a child view to update
        if (itemIndex < first || itemIndex > last) {
            return;
        } else {
            int wantedChild = itemIndex - first;
            convertView = listView.getChildAt(wantedChild);
        }
        // The child must be a row built by getView, because its tag is read as a ViewHolder.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        ChatMessage msg = ((ChatMessage) messages.get(pos));
        // ensureTimeShown runs before inShowTime is read. Here the date can only be turned
        // visible, never hidden.
        MessageTimeHelper.ensureTimeShown(messages, pos, 600);
        if (msg.inShowTime) {
            holder.dateView.setVisibility(View.VISIBLE);
        }
        if (msg.inMsgState == 1) {
            holder.sendProgress.setVisibility(View.VISIBLE);
            holder.resendView.setVisibility(View.GONE);
        } else if (msg.inMsgState == 2) {// 是否发送失败
            holder.sendProgress.setVisibility(View.GONE);
            holder.resendView.setVisibility(View.VISIBLE);
        } else {
            holder.sendProgress.setVisibility(View.GONE);
            holder.resendView.setVisibility(View.GONE);
        }

        holder.nicknameView.setText(msg.getNickname());

        // This call formats with the activity as context, where getView passes the application
        // context.
        holder.dateView.setText(Tools.formatRelativeTime(chatRoom,
                msg.getDateline(), false));
        if (msg.getShowType() == 2) {
            // a photo not yet sent carries its message as the tag, for the resend menu: it opens no preview
            holder.imageView.setOnClickListener(msg.inMsgState == 0 ? imageClickListener : null);
            // With the picture address as its tag, a sent picture opens the preview on a click and
            // is ignored by onLongClick.
            holder.imageView.setTag(msg.getPicture());
            holder.imageView.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            if (msg.inMsgState != 0) {
                holder.imageView.setTag(msg);
            }
            holder.imageView.setOnLongClickListener(this);
        } else if (msg.getShowType() != 2) {
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(EmojiParser.toEmojiSpannable(context,
                    msg.getContent(),
                    Tools.dpToPx(context, 22.0F)));
            holder.contentView.setTag(msg);
            holder.contentView.setOnLongClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only views tagged with a ChatMessage react; sent pictures carry a string tag and are
        // skipped. Returning true consumes every long press, so no click follows it.
        if (v.getTag() instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) v.getTag();
            if (null == msg) {
                return true;
            }
            // 发送完成的图片消息不响应
            if (msg.inMsgState == 0
                    && msg.getShowType() == 2) {
                return true;
            }

            MessageOperPopup pop = new MessageOperPopup(v, msg);
            // The popup is shown with offsets 0 and half the anchor's height.
            pop.showLikeQuickAction(0, v.getHeight() / 2);
        }
        return true;
    }

    /**
     * A copy and resend menu for one message. bindButtons reads copyView and resendButtonView, so
     * onCreate must already have set them when the constructor calls bindButtons.
     */
    private class MessageOperPopup extends BetterPopupWindow implements
            OnClickListener {
        View copyView;
        View resendButtonView;
        private ChatMessage message;

        public MessageOperPopup(View anchor, ChatMessage msg) {
            super(anchor);
            this.message = msg;
            bindButtons();
        }

        @Override
        protected void onCreate() {
            // inflate layout
            LayoutInflater inflater = (LayoutInflater) ChatAdapter.this.inflater
                    .getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup root = (ViewGroup) inflater.inflate(
                    R.layout.popup_oper, null);
            copyView = root.findViewById(R.id.txt_copy);
            resendButtonView = root.findViewById(R.id.txt_resend);
            copyView.setOnClickListener(this);
            resendButtonView.setOnClickListener(this);
            setContentView(root);
        }

        /**
         * Sent: copy only. Failed picture: resend only. Failed text: both. Any other state, such
         * as sending, keeps the layout's own visibility.
         */
        void bindButtons() {
            if (message.inMsgState == 0) {
                copyView.setVisibility(View.VISIBLE);
                resendButtonView.setVisibility(View.GONE);
            } else if (message.inMsgState == 2) {
                if (message.getShowType() == 2) {
                    copyView.setVisibility(View.GONE);
                    resendButtonView.setVisibility(View.VISIBLE);
                } else {
                    copyView.setVisibility(View.VISIBLE);
                    resendButtonView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.txt_copy) {
                if (null != message) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                        // From Honeycomb on, the content goes in as a plain-text ClipData; older
                        // systems use the text-only clipboard API.
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chatRoom
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label",
                                message.getContent());
                        clipboard.setPrimaryClip(clip);
                    } else {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) chatRoom
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message.getContent());
                    }
                }
            } else if (id == R.id.txt_resend) {
                if (null != message) {
                    // 重新发送
                    int index = chatRoom.chatService
                            .findIndexByUUID(message.inUUID);
                    ChatMessage msg = (ChatMessage) messages.get(index);
                    if (msg.getShowType() == 1) {
                        chatRoom.chatService.resendTextMessage(
                                chatRoom.roomId + "", index);
                    } else if (msg.getShowType() == 2) {
                        chatRoom.chatService.resendPhotoMessage(
                                chatRoom.roomId + "", index);
                    }
                }
            }
            // Every click closes the popup, whether or not it acted.
            dismiss();
        }
    }

    /**
     * Clamps each side into [photoSize/2, photoSize] on its own, so the aspect ratio is not kept.
     * With photoSize 200, 50x300 becomes 100x200, and 150x150 stays as it is.
     */
    public ImageSize fitImageSize(int bw, int bh) {
        if (bw < photoSize / 2) {
            bw = photoSize / 2;
        } else if (bw > photoSize) {
            bw = photoSize;
        }
        if (bh < photoSize / 2) {
            bh = photoSize / 2;
        } else if (bh > photoSize) {
            bh = photoSize;
        }
        return new ImageSize(bw, bh);
    }
}
