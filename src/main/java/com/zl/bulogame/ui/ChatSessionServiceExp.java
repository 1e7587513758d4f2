/*
 * Service object for the chat screen; its constructor and destory take no action.
 */
package com.zl.bulogame.ui;

/**
 * 私信好友面板服务类
 * 
 */
public class ChatSessionServiceExp {
	

	public ChatSessionServiceExp(){

	}
	
	public void destory() {
	}
	
}
