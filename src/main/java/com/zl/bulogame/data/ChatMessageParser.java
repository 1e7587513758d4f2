/*
 * Builds ChatMessage objects from server JSON, either from the long-key form (one object or a
 * whole array) or from the single-letter-key room form. Each message is marked as the current
 * user's when its uid equals the logged-in user's uid from Global.
 */
package com.zl.bulogame.data;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**消息解析器
 */
public class ChatMessageParser {
	/**
	 * 解析消息
	 *@param json
	 * @return
	 */
	public ChatMessage parseMessage(JSONObject json){
		ChatMessage msg=null;
		// Every key is required; on a missing key the exception is swallowed and the message
		// filled up to that point is returned, not null.
		try {
			msg=new ChatMessage();
			msg.setLastid(json.getInt("lastid"));
			msg.setUid(json.getInt("uid"));
			msg.setGender(json.getInt("gender"));
			msg.setNickname(json.getString("nickname"));
			msg.setFace(json.getString("face"));
			msg.setContent(json.getString("content"));
			msg.setPicture(json.getString("picture"));
			msg.setWidth(json.getInt("width"));
			msg.setHeight(json.getInt("height"));
			msg.setAudio(json.getString("audio"));
			msg.setDateline(json.getLong("dateline"));
			msg.setShowType(json.getInt("type"));
		}catch (JSONException e) {
		}
		return msg;
		
	}
	
	public List parseMessages(JSONArray json){
		
		int len = json.length();
		// The user is fetched once before the loop; with no logged-in user, every message is
		// marked as not the current user's.
		Userinfo user=Global.get().getUserinfo();
		List msgs=new ArrayList(len);
		for(int i=0;i<len;i++){
			try {
				ChatMessage msg=parseMessage(json.getJSONObject(i));
				if(msg==null){
					continue;
				}
				if(user!=null&&msg.getUid()==user.getUid()){//是当前用户的消息
					msg.setComMsg(true);
				}else{//非当前用户的信息
					msg.setComMsg(false);
				}
				msgs.add(msg);
			} catch (JSONException e) {
				continue;
			}
		}
		
		return msgs;
		
	}
	/**
	 * 解析房间消息
	 * @param json
	 * @return
	 */
	public static ChatMessage parseRoomMessage(JSONObject json){
		ChatMessage msg=null;
		try {
			msg=new ChatMessage();
			msg.setRoomid(json.getInt("r"));
			msg.setLastid(json.getInt("i"));
			msg.setUid(json.getInt("u"));
			msg.setGender(json.getInt("g"));
			msg.setNickname(json.getString("n"));
			msg.setFace(json.getString("f"));
			msg.setContent(json.getString("c"));
			msg.setPicture(json.getString("p"));
			msg.setWidth(json.getInt("w"));
			msg.setHeight(json.getInt("h"));
			msg.setAudio(json.getString("a"));
			msg.setDateline(json.getLong("d"));
			msg.setShowType(json.getInt("t"));
			msg.inMsgState=0;
			Userinfo user=Global.get().getUserinfo();
			if(user!=null&&msg.getUid()==user.getUid()){//是当前用户的消息
				msg.setComMsg(true);
			}else{//非当前用户的信息
				msg.setComMsg(false);
			}
		}catch (JSONException e) {
			// Unlike parseMessage, a missing key here yields null.
			msg=null;
				
		}
		return msg;
	}
}
