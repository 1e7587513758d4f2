/*
 * Sends chat-room messages and tracks their delivery in a shared message list that a ChatAdapter
 * displays. Each send adds a ChatMessage tagged with a random UUID and state 1, then posts it.
 * Photos are uploaded first, and PhotoSendCallback posts the resulting URL. MessageResponseHandler
 * later looks the entry up by UUID, copies the server's id and time or marks it failed (state 2),
 * and asks RefreshHandler to redraw that row. Instances come from Builder, because the list,
 * adapter and views are only set there.
 */
package com.zl.bulogame.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.auth.PhotoUploader;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.chat.ChatAdapter;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomService {
	private Activity activity;
	private List dataList;
	private ListView listView;
	private ChatAdapter adapter;
	private OfflineView offlineView;
	
	/**
	 * Bound to the Looper of the thread that constructs the service, so row refreshes and the
	 * offline view run there.
	 */
	RefreshHandler refreshHandler;
	AsyncHttpClient client=new AsyncHttpClient();
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main
	// thread, so the handlers and uploaders of this room's requests are kept here
	List pending=new ArrayList();
	String discuzId;
	
	public void destory(){
		
	}
	public ChatRoomService(){
		// The discuz id is read from preferences, with 28 when the key is unset, and is read again
		// before every request.
		refreshHandler=new RefreshHandler(this);
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
	}
	/**
	 * The dateline is local seconds, for example 5_500 ms becomes 5, until a successful reply
	 * replaces it with the server's value. The UUID is the only link between a request and its
	 * row.
	 */
	private ChatMessage createMessage(int mtype,String content){
		Userinfo userinfo=Global.get().getUserinfo();
		ChatMessage message=new ChatMessage();
		message.setUid(userinfo.getUid());
		message.setNickname(userinfo.getNickname());
		message.setFace(userinfo.getFace());
		message.setGender(userinfo.getGender());
		message.setContent(content);
		message.setComMsg(true);
		message.setShowType(mtype);
		long dataTime=System.currentTimeMillis()/1000;
		message.setDateline(dataTime);
		message.inMsgState=1;
		message.inUUID=UUID.randomUUID().toString();
		if(mtype==2){
			message.setPicture(content);
		}else if(mtype==2){
			message.setAudio(content);
		}else{
			message.setContent(content);
		}
		return message;
	}
	/**
	 * The row is shown and scrolled into view before the request leaves, so the user sees the
	 * message while it is in state 1. It requires a built service: a null dataList, adapter or
	 * listView throws here.
	 */
	public void sendTextMessage(String roomId,String content){
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
		ChatMessage message=createMessage(1,content);
		dataList.add(message);
		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);
		RequestParams params=new RequestParams();
		params.put("roomid", roomId);
		params.put("content", content);
		params.put("discuz_id", discuzId);
		params.put("jutt", "4");
		client.setCookieStore(Global.get().getCookie());
		client.post("http://u.chathost.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
	}
	/**
	 * Reuses the message's existing UUID, so the reply updates the same row. An index outside the
	 * list makes dataList.get throw before anything is sent.
	 */
	public void resendTextMessage(String roomid,int index){
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
		ChatMessage message=(ChatMessage)dataList.get(index);
		message.inMsgState=1;
		adapter.refreshItem(index);
		RequestParams params=new RequestParams();
		params.put("roomid", roomid);
		params.put("content", message.getContent());
		params.put("discuz_id", discuzId);
		params.put("jutt", "4");
		client.setCookieStore(Global.get().getCookie());
		client.post("http://u.chathost.example:5172/chatroom/sendmsg", params, new MessageResponseHandler(message.inUUID));
		
	}
	/**
	 * Only the local path is stored at first. The sendmsg request is made by
	 * PhotoSendCallback.success after the upload returns.
	 */
	public void sendPhotoMessage(String roomId,String imageUrl){
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
		ChatMessage message=createMessage(2,imageUrl);
		dataList.add(message);
		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);
		PhotoUploader uploader=new PhotoUploader(activity);
		uploader.setUploadUrl("http://p.chathost.example:5172/uploads/chatroom");
		pending.add(uploader);
		uploader.uploadImage(new File(imageUrl), new PhotoSendCallback(this, roomId, message));
	}
	public void resendPhotoMessage(String roomId,int index) {
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
		final ChatMessage message=(ChatMessage)dataList.get(index);
		message.inMsgState=1;
		adapter.refreshItem(index);
		PhotoUploader uploader=new PhotoUploader(activity);
		uploader.setUploadUrl("http://p.chathost.example:5172/uploads/chatroom");
		pending.add(uploader);
		uploader.uploadImage(new File(message.getPicture()), new PhotoSendCallback(this, roomId, message));
	}
	
	/**
	 * Scans from the end, where new messages are added, and returns the last match or -1. With
	 * five rows and the UUID at index 3, it checks 4, then stops at 3.
	 */
	public int findIndexByUUID(String inUUID){
		int index=-1;
		for(int i=dataList.size()-1;i>=0;i--){
			ChatMessage message=(ChatMessage)dataList.get(i);
			if(inUUID.equals(message.inUUID)){
				index=i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Posts online=-1 with a plain handler. The reply is ignored and the handler is not kept in
	 * pending.
	 */
	public void sendOfflineMessage(String roomId){
		discuzId = PrefsHelper.getInt("key_discuz_id",28) + "";
		RequestParams params=new RequestParams();
		params.put("roomid", roomId);
		params.put("online", "-1");
		params.put("discuz_id", discuzId);
		client.setCookieStore(Global.get().getCookie());
		client.post("http://u.chathost.example:5172/chatroom/setonline", params, new AsyncHttpResponseHandler());
	}
	
	/**
	 * Registers itself in pending when constructed and leaves it in onFinish, so it stays
	 * reachable for the whole request.
	 */
	class MessageResponseHandler extends InlineJsonHandler{
		private String uuid;
		public MessageResponseHandler(String inUUID){
			uuid=inUUID;
			pending.add(this);
		}
		@Override
		protected Object parseResponse(String rawJsonData) throws JSONException {
			Object json=super.parseResponse(rawJsonData);
			if(json!=null && json instanceof JSONObject){
				int index=findIndexByUUID(uuid);
				if(index!=-1){
					// The type handler runs before getLastid is read, so the id stored below is
					// the one this reply just set.
					ChatMessage message=(ChatMessage) dataList.get(index);
					if(message.getShowType()==2){
						handlerPhoto(index,(JSONObject)json);
					}else if(message.getShowType()==2){
						handlerAudio(index,(JSONObject)json);
					}else{
						handlerText(index,(JSONObject)json);
					}
					int messageId=message.getLastid();
					// a refused message has no id and leaves the room's read mark as it is
					if(messageId>0){
						PrefsHelper.putInt("key_message_id", messageId);
					}
				}
			}
			return json;
		}
		@Override
		public void onFailure(Throwable e, String errorResponse) {
			// If the row has already left the list, nothing is changed or redrawn.
			int index=findIndexByUUID(uuid);
			if(index!=-1){
				ChatMessage message = (ChatMessage) dataList.get(index);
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
	static class RefreshHandler extends Handler{
		/**
		 * Because the reference is soft, a queued refresh does not keep the service alive; once it
		 * is cleared, the message is dropped.
		 */
		private SoftReference serviceRef;
		public RefreshHandler(ChatRoomService service){
			serviceRef=new SoftReference(service);
		}
		@Override
		public void handleMessage(Message msg) {
			ChatRoomService service=(ChatRoomService)serviceRef.get();
			if(service!=null){
				service.adapter.refreshItem(msg.arg1);
				// arg2 carries the server's "ret" code 2, which shows the offline view
				if(msg.arg2==2){
					if(service.offlineView!=null){
						service.offlineView.show();
					}
				}
			}
		}
	};

	/**
	 * ret 0 copies the server's id and time and sets state 0. ret 2 and ret 6 both set state 2,
	 * but only ret 2 passes the code in arg2. Any other code leaves the row in state 1. A missing
	 * field throws JSONException, which is logged, and the message state is not changed.
	 */
	void handlerText(int index, JSONObject json) {
		try{
			ChatMessage oldMessage=(ChatMessage)dataList.get(index);
			int code=json.getInt("ret");
			if(code==0){
				JSONObject result=json.getJSONObject("result");
				long messageTime=result.getLong("dateline");
				int messageId=result.getInt("lastid");
				oldMessage.setLastid(messageId);
				oldMessage.setDateline(messageTime);
				oldMessage.inMsgState=0;
				refreshHandler.obtainMessage(0,index,0).sendToTarget();
			}else if(code==2){
				oldMessage.inMsgState=2;
				refreshHandler.obtainMessage(0,index,code).sendToTarget();
			}else if(code==6){
				oldMessage.inMsgState=2;
				refreshHandler.obtainMessage(0,index,0).sendToTarget();
			}
		}catch(JSONException e){
			e.printStackTrace();
			CrashHandler.printError(e);
		}
	}
	
	/**
	 * Same codes as handlerText, and on success the local path is replaced by the server's picture
	 * URL.
	 */
	void handlerPhoto(int index, JSONObject json) {
		try {
			ChatMessage oldMessage=(ChatMessage)dataList.get(index);
			int code=json.getInt("ret");
			if(code==0){
				JSONObject result=json.getJSONObject("result");
				long messageTime=result.getLong("dateline");
				int messageId=result.getInt("lastid");
				String url=result.getString("picture");
				oldMessage.setLastid(messageId);
				oldMessage.setDateline(messageTime);
				oldMessage.setPicture(url);
				oldMessage.inMsgState=0;
				refreshHandler.obtainMessage(0,index,0).sendToTarget();
			}else if(code==2){
				oldMessage.inMsgState=2;
				refreshHandler.obtainMessage(0,index,code).sendToTarget();
			}else if(code==6){
				oldMessage.inMsgState=2;
				refreshHandler.obtainMessage(0,index,0).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashHandler.printError(e);
		}
	}

	void handlerAudio(int index, JSONObject json) {
		
	}
	/** Sends the room a photo message once its picture is uploaded, or marks it failed. */
	static class PhotoSendCallback implements PhotoUploader.UploadCallback {
		/**
		 * A strong reference, so the service stays reachable until the upload calls back.
		 */
		final ChatRoomService service;
		private final String roomId;
		private final ChatMessage message;
		
		PhotoSendCallback(ChatRoomService service, String roomId,
				ChatMessage message) {
			super();
			this.service = service;
			this.roomId = roomId;
			this.message = message;
		}

		@Override
		public void start() {
		}
		@Override
		public void success(Photo photo) {
			// The size reported by the upload is stored on the row and also sent to the server.
			message.setWidth(photo.getWidth());
			message.setHeight(photo.getHeight());
			RequestParams params=new RequestParams();
			params.put("roomid", roomId);
			params.put("image", photo.getUrl());
			params.put("width", photo.getWidth()+"");
			params.put("height", photo.getHeight()+"");
			params.put("discuz_id", service.discuzId);
			params.put("jutt", "4");
			service.client.setCookieStore(Global.get().getCookie());
			// Built with service.new so the handler is an inner object of this service and reaches
			// its list and refresh handler.
			service.client.post("http://u.chathost.example:5172/chatroom/sendmsg", params,service.new MessageResponseHandler(message.inUUID));
			
		}
		@Override
		public void failure(int statusCode, String error) {
			// Marks the message failed only if it is still in the list, so a removed row is not
			// redrawn.
			int index=service.findIndexByUUID(message.inUUID);
			if(index!=-1){
				message.inMsgState=2;
				service.refreshHandler.obtainMessage(0,index,0).sendToTarget();
			}
		}
	}
	/**
	 * Any setter that is not called leaves its field null in the built service. The send methods
	 * need the list, adapter and list view, and the photo methods also need the activity.
	 */
	public static class Builder{
		private Activity activity;
		private List dataList;
		private ListView listView;
		private ChatAdapter adapter;
		private OfflineView offlineView;
		public Builder setActivity(Activity inActivity){
			activity=inActivity;return this;
		}
		public Builder setDataList(List data){
			dataList=data;return this;
		}
		public Builder setListView(ListView listview){
			listView=listview;return this;
		}
		public Builder setAdapter(ChatAdapter adapter2){
			adapter=adapter2;return this;
		}
		public Builder setOfflineView(OfflineView offlineview){
			offlineView=offlineview;return this;
		}
		public ChatRoomService build(){
			// Construction creates the RefreshHandler, so build must be called on a thread with a
			// Looper, normally the UI thread.
			ChatRoomService service=new ChatRoomService();
			service.activity=activity;
			service.dataList=dataList;
			service.listView=listView;
			service.adapter=adapter;
			service.offlineView=offlineView;
			return service;
		}
	}
}
