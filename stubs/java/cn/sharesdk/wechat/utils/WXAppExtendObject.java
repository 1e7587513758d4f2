// Stand-in for ShareSDK's WeChat WXAppExtendObject: an app-extend payload with its extra info.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;
}
