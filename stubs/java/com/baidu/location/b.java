// Stand-in for the Baidu location SDK's obfuscated BDLocationListener (`b`).
package com.baidu.location;

public interface b {
	void onReceiveLocation(a_2 location);

	void onReceivePoi(a_2 location);
}
