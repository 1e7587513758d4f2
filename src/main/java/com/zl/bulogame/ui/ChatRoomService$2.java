package com.zl.bulogame.ui;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.auth.PhotoUploader;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.Photo;

class ChatRoomService$2 implements PhotoUploader.UploadCallback {
	final ChatRoomService service;
	private final ChatMessage message;
	private final String discuzId;
	
	ChatRoomService$2(ChatRoomService service, String discuzId,
			ChatMessage message) {
		super();
		this.service = service;
		this.discuzId = discuzId;
		this.message = message;
	}

	@Override
	public void start() {
	}
	@Override
	public void success(Photo photo) {
		message.setWidth(photo.getWidth());
		message.setHeight(photo.getHeight());
		RequestParams params=new RequestParams();
		params.put("roomid", discuzId);
		params.put("image", photo.getUrl());
		params.put("width", photo.getWidth()+"");
		params.put("height", photo.getHeight()+"");
		params.put("discuz_id", service.discuzId);
		params.put("jutt", "4");
		service.client.setCookieStore(Global.get().getCookie());
		service.client.post("http://u.chathost.example:5172/chatroom/sendmsg", params,service.new MessageResponseHandler(message.inUUID));
		
	}
	@Override
	public void failure(int statusCode, String error) {
		int index=service.findIndexByUUID(message.inUUID);
		if(index!=-1){
			message.inMsgState=2;
			service.refreshHandler.obtainMessage(0,index,0).sendToTarget();
		}
	}
}
