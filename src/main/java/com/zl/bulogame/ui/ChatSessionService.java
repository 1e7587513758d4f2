/*
 * Sends chat room messages for ChatSession and tracks each one until the server answers. Each
 * outgoing message is first appended to the shared list with state 1 and a random UUID and shown
 * at once. Then it is posted (photos after an upload step), and the reply handler finds it again
 * by UUID to set state 0 with the server's lastid and dateline, or state 2 on failure. Row
 * refreshes go through RefreshHandler, tied to the thread that built the service. Instances come
 * from Builder, which fills the activity, list, list view and adapter after the constructor runs;
 * sending before those are set fails.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.auth.PhotoUploader;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.chat.ChatMessageAdapter;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSessionService {
    private Activity activity;
    private List dataList;
    private ListView listView;
    private ChatMessageAdapter adapter;
    AsyncHttpClient httpClient;
    RefreshHandler refreshHandler;
    /**
     * Sent as discuz_id with every post. It is read once at construction, so a later preference
     * change does not reach this instance.
     */
    String discuzId;
    // async-http 1.4.4 holds a response handler only weakly while its answer waits for the main
    // thread, so the handlers of this room's requests are kept here
    List pending = new ArrayList();

    public ChatSessionService() {
        httpClient = new AsyncHttpClient();
        refreshHandler = new RefreshHandler(this);
        // Falls back to 28 when the preference is not stored.
        discuzId = PrefsHelper.getInt("key_discuz_id", 28) + "";
    }

    /**
     * Needs a logged-in user, because the user fields are read without a null check. ChatSession
     * checks getUserinfo() before sending.
     */
    private IMessage createMessage(int msgType, String msg) {
        Userinfo userinfo = Global.get().getUserinfo();

        IMessage message = new IMessage();
        message.setUid(userinfo.getUid());
        message.setNickname(userinfo.getNickname());
        message.setFace(userinfo.getFace());
        message.setGender(userinfo.getGender());
        message.setContent(msg);
        message.setComMsg(true);
        message.setShowType(msgType);
        // Seconds since the epoch, the same unit handlerText later overwrites with the server's
        // dateline.
        message.setDateline((long) (System.currentTimeMillis() / 1000));
        message.inMsgState = 1;
        // The UUID, not the list index, identifies the message in later callbacks. Indices shift
        // when onComplete puts older pages in front or the receiver appends.
        message.inUUID = UUID.randomUUID().toString();

        if (msgType == 2) {
            message.setPicture(msg);
        } else if (msgType == 2) {
            message.setAudio(msg);
        } else {
            message.setContent(msg);
        }

        return message;
    }

    public void sendTextMessage(final String roomid, String content) {
        final IMessage message = createMessage(1, content);
        // Added and shown before the request goes out, so the message appears at once with its
        // sending state.
        dataList.add(message);
        adapter.notifyDataSetChanged();
        listView.setSelection(dataList.size() - 1);

        RequestParams params = new RequestParams();
        params.put("roomid", roomid);
        params.put("content", content);
        params.put("discuz_id", discuzId);
        params.put("jutt", "4");
        httpClient.setCookieStore(Global.get().getCookie());
        // Each handler carries the message's UUID and registers itself in pending when
        // constructed.
        httpClient.post("http://u.chatserver.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
    }

    public void resendTextMessage(final String roomid, int index) {
        final IMessage message = (IMessage) dataList.get(index);
        // A resend reuses the same message object and UUID, and only moves its state back to 1 and
        // redraws that row.
        message.inMsgState = 1;
        adapter.refreshItem(index);

        RequestParams params = new RequestParams();
        params.put("roomid", roomid);
        params.put("content", message.getContent());
        params.put("discuz_id", discuzId);
        params.put("jutt", "4");
        httpClient.setCookieStore(Global.get().getCookie());
        httpClient.post("http://u.chatserver.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
    }

    public void sendPhotoMessage(final String roomId, String imgPath) {
        // The local file path is stored as the picture until handlerPhoto replaces it with the
        // server's value.
        final IMessage message = createMessage(2, imgPath);
        dataList.add(message);
        adapter.notifyDataSetChanged();
        listView.setSelection(dataList.size() - 1);

        PhotoUploader uploader = new PhotoUploader(activity);
        uploader.setUploadUrl("http://p.chatserver.example:5172/uploads/chatroom");
        // Two steps: the upload must succeed before the chat message with the uploaded URL and
        // size is posted. An upload failure marks the message 2 without posting.
        uploader.uploadImage(new File(imgPath), new PhotoUploader.UploadCallback() {
            @Override
            public void start() {

            }

            @Override
            public void success(Photo photo) {
                message.setWidth(photo.getWidth());
                message.setHeight(photo.getHeight());
                RequestParams params = new RequestParams();
                params.put("roomid", roomId);
                params.put("image", photo.getUrl());
                params.put("width", photo.getWidth() + "");
                params.put("height", photo.getHeight() + "");
                params.put("discuz_id", discuzId);
                params.put("jutt", "4");
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.post("http://u.chatserver.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
            }

            @Override
            public void failure(int errCode, String msg) {
                // Looked up again because the index may have moved since sending. A message no
                // longer in the list gets no state change.
                int index = findIndexByUUID(message.inUUID);
                if (index != -1) {
                    message.inMsgState = 2;
                    // arg1 carries the row index to RefreshHandler, which redraws it on the
                    // handler's thread.
                    refreshHandler.obtainMessage(0, index, 0).sendToTarget();
                }
            }
        });
    }

    public void resendPhotoMessage(final String roomId, int index) {
        final IMessage message = (IMessage) dataList.get(index);
        message.inMsgState = 1;
        adapter.refreshItem(index);

        PhotoUploader uploader = new PhotoUploader(activity);
        uploader.setUploadUrl("http://p.chatserver.example:5172/uploads/chatroom");
        uploader.uploadImage(new File(message.getPicture()), new PhotoUploader.UploadCallback() {
            @Override
            public void start() {

            }

            @Override
            public void success(Photo photo) {
                message.setWidth(photo.getWidth());
                message.setHeight(photo.getHeight());
                RequestParams params = new RequestParams();
                params.put("roomid", roomId);
                params.put("image", photo.getUrl());
                params.put("width", photo.getWidth() + "");
                params.put("height", photo.getHeight() + "");
                params.put("discuz_id", discuzId);
                params.put("jutt", "4");
                httpClient.setCookieStore(Global.get().getCookie());
                httpClient.post("http://u.chatserver.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
            }

            @Override
            public void failure(int errCode, String msg) {
                int index = findIndexByUUID(message.inUUID);
                if (index != -1) {
                    message.inMsgState = 2;
                    refreshHandler.obtainMessage(0, index, 0).sendToTarget();
                }
            }
        });
    }

    public void sendOfflineMessage(String roomId) {
        RequestParams params = new RequestParams();
        params.put("roomid", roomId);
        // online -1 marks this user as leaving the room. The reply is ignored through a plain
        // response handler.
        params.put("online", "-1");
        params.put("discuz_id", discuzId);
        httpClient.setCookieStore(Global.get().getCookie());
        httpClient.post("http://u.chatserver.example:5172/chatroom/setonline", params, new AsyncHttpResponseHandler());
    }

    public void destory() {
    }

    static class RefreshHandler extends Handler {
        /**
         * A soft reference, so once the service is collected, queued refreshes are dropped rather
         * than keeping it alive.
         */
        private SoftReference serviceRef;

        public RefreshHandler(ChatSessionService service) {
            this.serviceRef = new SoftReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatSessionService service = (ChatSessionService) serviceRef.get();
            if (service != null) {
                // msg.arg1 is the row index set by obtainMessage(0, index, 0).
                service.adapter.refreshItem(msg.arg1);
            }
        }
    }

    class MessageResponseHandler extends InlineJsonHandler {
        private String uuid;

        public MessageResponseHandler(String uuid) {
            super();
            pending.add(this);
            this.uuid = uuid;
        }

        @Override
        protected Object parseResponse(String responseBody) throws JSONException {
            Object responseObj = super.parseResponse(responseBody);
            // Only a JSON object reply updates the message. Any other reply leaves it at state 1,
            // and the parsed value is returned unchanged either way.
            if (responseObj != null && responseObj instanceof JSONObject) {
                // Picks the update by the message's show type: 2 for photos, and text for the
                // rest.
                int index = findIndexByUUID(uuid);
                if (index != -1) {
                    IMessage m = (IMessage) dataList.get(index);
                    if (m.getShowType() == 2) {
                        handlerPhoto(index, (JSONObject) responseObj);
                    } else if (m.getShowType() == 2) {
                        handlerAudio(index, (JSONObject) responseObj);
                    } else {
                        handlerText(index, (JSONObject) responseObj);
                    }
                }
            }
            return responseObj;
        }

        @Override
        public void onFailure(Throwable throwable, String content) {
            // A transport failure marks the message 2 so it can be resent. If the message has left
            // the list, nothing changes.
            int index = findIndexByUUID(uuid);
            if (index != -1) {
                IMessage message = (IMessage) dataList.get(index);
                message.inMsgState = 2;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            pending.remove(this);
        }

    }

    void handlerText(int index, JSONObject json) {
        try {
            IMessage message = (IMessage) dataList.get(index);
            // ret 0 confirms the send, 2 and 6 mark it failed. Any other code leaves state 1 and
            // posts no refresh.
            int ret = json.getInt("ret");
            if (ret == 0) {
                JSONObject resultObj = json.getJSONObject("result");
                // For example, a reply with ret 0, lastid 42 and a dateline gives the message
                // lastid 42, the server's time and state 0.
                long dateline = resultObj.getLong("dateline");
                int lastid = resultObj.getInt("lastid");
                message.setLastid(lastid);
                message.setDateline(dateline);
                message.inMsgState = 0;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            } else if (ret == 2) {
                message.inMsgState = 2;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            } else if (ret == 6) {
                message.inMsgState = 2;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            CrashHandler.printError(e);
        }
    }

    void handlerPhoto(int index, JSONObject json) {
        try {
            IMessage message = (IMessage) dataList.get(index);
            int ret = json.getInt("ret");
            if (ret == 0) {
                JSONObject resultObj = json.getJSONObject("result");
                long dateline = resultObj.getLong("dateline");
                int lastid = resultObj.getInt("lastid");
                // Besides lastid and dateline, success replaces the local file path with the
                // server's picture value.
                String picture = resultObj.getString("picture");
                message.setLastid(lastid);
                message.setDateline(dateline);
                message.setPicture(picture);
                message.inMsgState = 0;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            } else if (ret == 2) {
                message.inMsgState = 2;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            } else if (ret == 6) {
                message.inMsgState = 2;
                refreshHandler.obtainMessage(0, index, 0).sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            CrashHandler.printError(e);
        }
    }

    void handlerAudio(int index, JSONObject json) {
    }

    public int findIndexByUUID(String uuid) {
        // Searches from the end, since just-sent messages are appended there.
        int index = dataList.size() - 1;
        IMessage message;
        while (index >= 0) {
            message = (IMessage) dataList.get(index);
            if (message.inUUID.equals(uuid)) {
                return index;
            }
            index--;
        }
        // Reached only after the loop passes index 0, so a UUID that is not found returns -1.
        return index;
    }

    public static class Builder {
        private Activity activity;
        private List dataList;
        private ListView listView;
        private ChatMessageAdapter adapter;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDataList(List dataList) {
            this.dataList = dataList;
            return this;
        }

        public Builder setListView(ListView listView) {
            this.listView = listView;
            return this;
        }

        public Builder setAdapter(ChatMessageAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * No field is checked. build() always creates a fresh service with its own HTTP client,
         * handler and discuz id, then copies in the four references as given.
         */
        public ChatSessionService build() {
            ChatSessionService service = new ChatSessionService();
            service.activity = activity;
            service.dataList = dataList;
            service.listView = listView;
            service.adapter = adapter;
            return service;
        }
    }

}
