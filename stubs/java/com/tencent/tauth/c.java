// Stand-in for the QQ Connect SDK's obfuscated IUiListener (`c`): the result of a sign-in or share.
package com.tencent.tauth;

import org.json.JSONObject;

public interface c {
	void onComplete(JSONObject response);

	void onError(f error);

	void onCancel();
}
