package com.zl.bulogame.data;

import com.zl.bulogame.po.FansBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 粉丝解析器
 */
public class FansParser {
	/**
	 * 解析粉丝
	 * 
	 * @param json
	 * @return
	 */
	public FansBean parseFans(JSONObject json) {
		FansBean fans = null;
		// On a missing key the trace is printed and null is returned.
		try {
			fans = new FansBean();
			fans.setUid(json.getInt("uid"));
			fans.setGender(json.getInt("gender"));
			fans.setNickname(json.getString("nickname"));
			fans.setFace(json.getString("face"));
			fans.setSignature(json.getString("signature"));
			fans.setFans_num(json.getInt("fans_num"));
			fans.setFollows_num(json.getInt("follows_num"));
			fans.setLevel(json.getInt("level"));
			fans.setAstro(json.getInt("astro"));

		} catch (JSONException e) {
			e.printStackTrace();
			fans = null;
		}
		return fans;
	}

	/**
	 * 解析粉丝列表
	 * 
	 * @param json
	 * @return
	 */
	public List parseFansList(JSONArray json) {
		int len = json.length();
		List fansList = new ArrayList(len);
		// Entries that are not JSON objects or lack an expected key are skipped, so the list
		// can be shorter than the array.
		for (int i = 0; i < len; i++) {
			try {
				FansBean fans = parseFans(json.getJSONObject(i));
				if (fans != null) {
					fansList.add(fans);
				}
			} catch (JSONException e) {
				continue;
			}
		}
		return fansList;
	}
}
