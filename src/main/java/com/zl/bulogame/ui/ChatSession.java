/*
 * Runs one chat room screen: it loads the room's latest messages, pages in older ones on
 * pull-to-refresh, adds messages pushed through a broadcast, and sends text, emoji-tagged text and
 * photos. Every part shares one message list, one adapter and one list view: onCreate builds them
 * first and hands the same instances to the paged loader callbacks, the broadcast receiver and a
 * ChatSessionService, so any of them can change the list and refresh the view. The receiver and
 * the service live from onCreate to onDestroy. onPause sends the offline notice through the
 * service, and onNewIntent can switch to another room in place.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.data.BaseJsonRequest;
import com.zl.bulogame.data.ChatMessageParser;
import com.zl.bulogame.data.PagedLoader;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.chat.ChatMessageAdapter;
import com.zl.bulogame.util.MessageTimeHelper;
import com.zl.bulogame.util.PhotoPicker;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSession extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, EmojiLayout.OnEmojiClickListener,
        PullToRefreshListView.OnRefreshListener {
    private Button sendButton, emojiButton, addButton;
    private EmojiLayout emojiLayout;
    private EditText contentEdit;
    private PullToRefreshListView listView;
    private LoadingEmpty loadingEmpty;
    private FrameLayout loadingLayout;
    private OfflineView offlineView;
    private MyListRequest listRequest;
    private TitleBar titleBar;
    private ChatMessageParser dataParser;
    /**
     * The list the adapter and chatService also hold. It is only cleared or changed in place,
     * never replaced, so all holders keep seeing the same data.
     */
    private List messages;
    private ChatMessageAdapter adapter;
    public int chatRoomId;
    private String chatRoomName;
    private UpdateChatSessionMessage messageReceiver;

    /**
     * Emoji edge length in pixels (22dp converted in onCreate), used as both width and height of
     * every inserted face.
     */
    private int faceSize;
    private PhotoPicker.PickOptions photoPickRequest;
    private PhotoPicker photoPicker;
    /**
     * Read from the "where" extra. 0 means back and the left title button switch the main tab to
     * index 0 instead of finishing.
     */
    private int entrySource;
    public ChatSessionService chatService;
    /**
     * Set to 1 when the members screen is opened, so the next onPause leaves the bottom menu
     * hidden. onResume sets it back to 0.
     */
    private int menuHidden = 0;
    private int discuzId;

    /** 接收新的聊天消息
     */
    private class UpdateChatSessionMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            IMessage message = intent.getParcelableExtra("message");
            // contains() uses IMessage.equals, so a broadcast repeating a message already in the
            // list adds nothing.
            if (!messages.contains(message)) {
                messages.add(message);
                // Only the new last item gets its time marking, with the same 600 that onComplete
                // passes to MessageTimeHelper for the whole list.
                ChatMessageAdapter.markShowTime(messages, messages.size() - 1, 600);
                adapter.notifyDataSetChanged();
                // Jumps to the new bottom row so the pushed message is visible.
                listView.setSelection(listView.getCount() - 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested before setContentView, because Android rejects feature
        // requests after content is set.
        super.setContentView(R.layout.chatting_msg);
        faceSize = Tools.dpToPx(getApplicationContext(), 22.0F);
        entrySource = getIntent().getIntExtra("where", 0);
        photoPicker = new PhotoPicker(this);
        // The picker returns only a file path (no bitmap, no crop), and photoCallback sends that
        // path on as a photo message.
        photoPickRequest = new PhotoPicker.PickOptions()
                .setReturnBitmap(false)
                .setCrop(false)
                .setCallback(photoCallback);

        loadingLayout = (FrameLayout) findViewById(R.id.layout_loading);
        loadingEmpty = (LoadingEmpty) loadingLayout
                .findViewById(R.id.layout_loading_empty);
        offlineView = (OfflineView) findViewById(R.id.alert_offline_dialog);
        listView = (PullToRefreshListView) findViewById(R.id.lv_private_letter);
        loadingEmpty.setOnClickListener(this);
        listView.setOnRefreshListener(this);


        emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
        emojiLayout.setOnEmojiClickListener(this);
        addButton = (Button) findViewById(R.id.btn_add);
        emojiButton = (Button) findViewById(R.id.btn_emoji);
        sendButton = (Button) findViewById(R.id.btn_send);

        contentEdit = (EditText) findViewById(R.id.et_content);
        addButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        contentEdit.setOnClickListener(this);
        contentEdit.requestFocus();
        // A missing extra gives room id 0; firstRequest still sends it.
        chatRoomId = getIntent().getIntExtra("chatRoomId", 0);
        chatRoomName = getIntent().getStringExtra("chatRoomName");
        discuzId = getIntent().getIntExtra("discuzId", 0);

        messageReceiver = new UpdateChatSessionMessage();
        IntentFilter filter = new IntentFilter("refresh_chat_rooms_action_2801");
        // Registered here and unregistered in onDestroy, so pushed messages arrive even while the
        // screen is paused.
        registerReceiver(messageReceiver, filter);

        PagedLoader.PagedLoaderViews loaderViews = new PagedLoader.PagedLoaderViews();
        loaderViews.setRefreshList(listView);
        loaderViews.setEmptyView(loadingEmpty);
        loaderViews.setAdapter(new DataAdapter());
        // The loader fills loadingEmpty and the pull list and turns each JSON reply into a list
        // through DataAdapter; its results come back in MyListRequest.onComplete.
        listRequest = new MyListRequest(this, loaderViews);
        dataParser = new ChatMessageParser();
        // The list and adapter must exist before chatService is built and before firstRequest,
        // since onComplete and the service both write into them.
        messages = new ArrayList();
        adapter = new ChatMessageAdapter(this, listView, messages);
        listView.setAdapter(adapter);

        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getLeftButton().setVisibility(View.VISIBLE);
        titleBar.getRightButton().setVisibility(View.VISIBLE);
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setOnClickListener(this);
        titleBar.getRightButton().setText("成员");
        titleBar.getTitle().setText(chatRoomName);

        // The builder copies these four references into the service, so what it sends is appended
        // to the same list this screen shows.
        chatService = (new ChatSessionService.Builder())
                .setActivity(this)
                .setListView(listView)
                .setAdapter(adapter)
                .setDataList(messages)
                .build();
        // Called last because its reply goes through onComplete, which needs messages, adapter and
        // listView already set.
        firstRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int newChatRoomId = intent.getIntExtra("chatRoomId", 0);
        String newChatRoomName = intent.getStringExtra("chatRoomName");

        // Only a different room with a positive id resets the screen. The same id, or a missing
        // one (read as 0), leaves the current conversation as it is.
        if (newChatRoomId > 0 && chatRoomId != newChatRoomId) {
            chatRoomId = newChatRoomId;
            chatRoomName = newChatRoomName;
            discuzId = intent.getIntExtra("discuzId", 0);
            titleBar.getTitle().setText(chatRoomName);
            // Cleared in place, not replaced, so chatService and the adapter keep pointing at the
            // emptied list before the new room loads.
            messages.clear();
            adapter.notifyDataSetChanged();
            firstRequest();
        }

    }

    /**
     * Shows the loading layout over a hidden list until onComplete reveals it. The same call
     * retries when the empty view is tapped.
     */
    void firstRequest() {
        loadingLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        RequestParams params = new RequestParams();
        params.put("roomid", chatRoomId + "");
        // flag 0 with limit 10 asks for the first page of up to 10 messages; onRefresh uses flag 1
        // with a lastid for further pages.
        params.put("flag", "0");
        params.put("limit", "10");
        params.put("jutt", "4");
        listRequest.firstGet("http://u.chatserver.example:5172/chatroom/getmsg", params);
    }

    @Override
    public void onRefresh() {
        IMessage message;
        if (messages.size() != 0) {
            // The oldest message shown is at index 0, because older pages are put at the front of
            // the list.
            message = (IMessage) messages.get(0);
            // Only a lastid above 1 starts a request. For example, with a first message of lastid
            // 57 it sends flag 1 and lastid 57. An empty list, or a lastid of 0 or 1, falls
            // through and just closes the header.
            if (message.getLastid() > 1) {
                RequestParams params = new RequestParams();
                params.put("roomid", chatRoomId + "");
                params.put("flag", "1");
                params.put("lastid", message.getLastid() + "");
                params.put("limit", "10");
                params.put("jutt", "4");
                listRequest.pullToRefresh("http://u.chatserver.example:5172/chatroom/getmsg", params);
                return;
            }
        }
        // nothing older to ask for: the pull header closes again
        listView.onRefreshComplete();
    }

    /** 聊天模块内容列表
     */
    class MyListRequest extends PagedLoader {

        public MyListRequest(Context context, PagedLoaderViews views) {
            super(context, views);
        }

        @Override
        protected void onComplete(List list) {
            // An empty page changes nothing in the list but still runs the visibility step below.
            if (list.size() > 0) {
                // For request model 2 the page goes in front of the current messages, otherwise it
                // is appended. The time markings are then recomputed over the whole list, since
                // the neighbours of the joined items changed.
                if (getReqModel() == 2) {
                    messages.addAll(0, list);
                } else {
                    messages.addAll(list);
                }
                MessageTimeHelper.markMessageTimes(messages, 600);
                ChatSession.this.adapter.notifyDataSetChanged();
            }

            // Only model 1 swaps the loading layout for the list and scrolls to the end. Other
            // models keep the current position, so the user stays where the older messages were
            // inserted.
            if (getReqModel() == 1) {
                listView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                // the newest message shows, as after a send or a push
                listView.setSelection(listView.getCount() - 1);
            }
        }

        @Override
        protected void onFaild(String msg, int ret) {
            super.onFaild(msg, ret);
            // Only return code 2 from the loader shows the offline dialog; other codes get just
            // the base handling.
            if (ret == 2) {
                offlineView.show();
            }
        }

    }

    class DataAdapter implements BaseJsonRequest.JsonAdapter {

        @Override
        public List adapter(JSONObject json) {
            JSONArray array;
            // Stays null when "result" is missing or is not an array, because the JSONException is
            // swallowed and null is returned.
            List list = null;
            try {
                array = json.getJSONArray("result");
                list = dataParser.parseMessages(array);
            } catch (JSONException e) {
            }
            return list;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册聊天室JPush消息 (onPause unregisters it)
        Global.get().regChatroomJpush();
        // Cleared on every resume so a later pause shows the bottom menu again unless the members
        // screen is opened once more.
        menuHidden = 0;
        // Only when hosted inside MainTab is the tab's bottom menu hidden here and shown again in
        // onPause.
        if (getParent() instanceof MainTab) {
            MainTab tab = (MainTab) getParent();
            tab.hideBottomMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideInputMethod();
        Global.get().unregChatroomJpush();
        // Every pause, including the one before the members screen or photo picker opens, posts
        // the offline notice for the current room.
        chatService.sendOfflineMessage(chatRoomId + "");
        if (getParent() instanceof MainTab) {
            MainTab tab = (MainTab) getParent();
            // Skipped right after the members button, which set menuHidden to 1.
            if (menuHidden == 0) {
                tab.showBottomMenu();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        super.unregisterReceiver(messageReceiver);

        // The receiver is unregistered first; it was registered unconditionally in onCreate, so
        // both calls happen on every destroy.
        if (chatService != null) {
            chatService.destory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's own result handling runs here and delivers the chosen photo through
        // photoCallback.
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                Intent toIntent = new Intent();
                toIntent.setClass(this, UnionMember2.class);
                toIntent.putExtra("discuzId", discuzId);
                startActivity(toIntent);
                // Keeps the bottom menu hidden through the onPause that follows startActivity.
                menuHidden = 1;
                break;
            case R.id.btn_left:
                // Same rule as the back key in onKeyDown: entry source 0 only switches the main
                // tab, any other value closes the screen.
                if (entrySource == 0) {
                    MainTab.setIndicate(0);
                } else {
                    finish();
                }
                break;
            case R.id.et_content:
                // Tapping the text box closes the emoji panel and goes back to resize mode so the
                // keyboard pushes the layout up.
                emojiLayout.setVisibility(View.GONE);
                getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;
            case R.id.btn_emoji:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Toggles the emoji panel. Opening it switches to pan mode and hides the keyboard,
                // so the two never show at once.
                if (emojiLayout.getVisibility() == View.VISIBLE) {
                    emojiLayout.setVisibility(View.GONE);
                } else {
                    emojiLayout.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getApplicationWindowToken(), 0);
                }
                break;
            case R.id.btn_add:
                // Adding photos needs a logged-in user, because createMessage reads the user info
                // for the outgoing message.
                if (Global.get().getUserinfo() != null) {
                    if (emojiLayout.getVisibility() == View.VISIBLE) {
                        emojiLayout.setVisibility(View.GONE);
                    }
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm1.isActive()) {
                        imm1.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
                    }
                    photoPicker.setTitle("添加照片");
                    photoPicker.show(photoPickRequest);
                }
                break;
            case R.id.btn_send:
                if (Global.get().getUserinfo() != null) {
                    String msg = contentEdit.getText().toString();
                    // The box is cleared before the length check, so an empty send only shows the
                    // toast. Without a logged-in user nothing is sent and the text stays.
                    contentEdit.getText().clear();
                    if (msg.length() > 0) {
                        chatService.sendTextMessage(chatRoomId + "", msg);
                    } else {
                        Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.layout_loading_empty:
                // The empty or error view doubles as a retry button for the first page.
                firstRequest();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (emojiLayout.getVisibility() == View.VISIBLE) {
            emojiLayout.setVisibility(View.GONE);
        }
        // Returning false lets the touched view still handle the event after the emoji panel is
        // closed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getKeyCode();
        if (action == KeyEvent.KEYCODE_BACK) {
            // While the offline dialog shows, back is swallowed and does nothing. Otherwise it
            // closes the emoji panel first, then gives the photo picker a chance, and only then
            // leaves the screen.
            if (offlineView.getVisibility() != View.VISIBLE) {
                if (emojiLayout.getVisibility() == View.VISIBLE) {
                    emojiLayout.setVisibility(View.GONE);
                } else if (!photoPicker.onKeyDown(keyCode, event)) {
                    if (entrySource == 0) {
                        MainTab.setIndicate(0);
                    } else {
                        finish();
                    }
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Every back press ends here and is consumed, whichever branch ran.
        return true;
    }

    @Override
    public void onEmojiDeleteClick() {
        if (contentEdit.isFocused()) {
            // Sends a synthetic delete key so the box removes one character before the cursor, as
            // the keyboard would.
            contentEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL));
        }
    }

    @Override
    public void onEmojiClick(int resId) {
        if (contentEdit.isFocused()) {
            setFace(contentEdit, resId);
        }
    }

    /** 设置表情
     */
    private void setFace(EditText editText, int resId) {
        // Inserts at the cursor start. With a selection, the text is not replaced; the tag goes in
        // before it.
        int index = editText.getSelectionStart();
        String rname = getResources().getResourceName(resId);// 获得R文件中的资源名
        String[] parts = rname.split("/");
        // getResourceName gives "package:type/entry", so index 1 after splitting on "/" is the
        // bare entry name. For example "app:drawable/smile" gives "smile".
        String name = parts[1];
        // The text keeps a readable tag such as "<smile>", and the image span below only covers it
        // visually.
        Spannable spannable = editText.getText().insert(index, "<" + name + ">");
        Drawable drawable = getResources().getDrawable(resId);// 获得资源
        drawable.setBounds(0, 0, faceSize, faceSize);// 设置表情的大小
        // The span covers exactly the tag: for "<smile>" inserted at index 3 it spans 3 to 10.
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image.
        spannable.setSpan(new ImageSpan(drawable, name + ".gif",
                        ImageSpan.ALIGN_BOTTOM), index,
                index + ("<" + name + ">").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** 添加图片
     */
    PhotoPicker.PickCallback photoCallback = new PhotoPicker.PickCallback() {
        @Override
        public void onBack(Bitmap bitmap, String path) {
            // Only the file path is used; the bitmap argument is ignored because the pick options
            // ask for no bitmap.
            chatService.sendPhotoMessage(chatRoomId + "", path);
        }
    };

    /** 关闭输入法
     */
    void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only hides the keyboard when it is currently serving the text box, so pausing without an
        // open keyboard does nothing.
        if (imm.isActive(contentEdit)) {
            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        }
    }

}
