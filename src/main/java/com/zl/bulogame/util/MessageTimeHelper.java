/*
 * Marks which messages in a list display a timestamp. A message shows its time when it comes more
 * than gap after the last message that showed one, and ensureTimeShown rechecks a single entry
 * after the list changes.
 */
package com.zl.bulogame.util;

import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.IMessage;

import java.util.List;

public class MessageTimeHelper {
	public static void markChatMessageTimes(List mList , int gap){
		if(mList == null || mList.size() == 0)
			return;
		long prevTime = 0;
		for(int i=0,j=mList.size();i<j;i++){
			ChatMessage temp = (ChatMessage) mList.get(i);
			// prevTime 0 means no anchor yet, so the first message always shows its time. Example
			// with gap 300: datelines 1000, 1100 and 1400 give shown, hidden, shown, and 1400
			// becomes the new anchor.
			if(prevTime == 0){
				temp.inShowTime = true;
				prevTime = temp.getDateline();
			}else{
				if(temp.getDateline() - prevTime <= gap){
					temp.inShowTime = false;
				}else{
					temp.inShowTime = true;
					prevTime = temp.getDateline();
				}
			}
		}
	}
	
	public static void markMessageTimes(List mList , int gap){
		if(mList == null || mList.size() == 0)
			return;
		long prevTime = 0;
		for(int i=0,j=mList.size();i<j;i++){
			IMessage temp = (IMessage) mList.get(i);
			if(prevTime == 0){
				temp.inShowTime = true;
				prevTime = temp.getDateline();
			}else{
				if(temp.getDateline() - prevTime <= gap){
					temp.inShowTime = false;
				}else{
					temp.inShowTime = true;
					prevTime = temp.getDateline();
				}
			}
		}
	}
	
	public static void ensureTimeShown(List mList, int tailPosition,int gap){
		if(mList == null || mList.size() == 0)
			return;
		if(((ChatMessage) mList.get(tailPosition)).inShowTime) 
			return;
		if(mList.size() == 1){
			((ChatMessage) mList.get(tailPosition)).inShowTime = true;
			return;
		}
		ChatMessage temp = (ChatMessage) mList.get(tailPosition);
		ChatMessage head = null;
		// The tail itself is not shown at this point, so the nearest shown message found lies
		// before it. With gap 300, anchor 1000 and tail 1300, the tail gets shown.
		for(int i=tailPosition;i>=0;i--){
			if(((ChatMessage) mList.get(i)).inShowTime){
				head = (ChatMessage) mList.get(i);
				break;
			}
		}
		
		if(head == null || temp.getDateline() - head.getDateline()>= gap){
			temp.inShowTime = true;
		}
	}
}
