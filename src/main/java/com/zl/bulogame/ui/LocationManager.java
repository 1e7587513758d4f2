/*
 * Refreshes the device location cached in PrefsHelper when it is missing or older than half an
 * hour. updateLocation checks the cached values on a pool thread. When a refresh is needed, it
 * registers the listener, applies options and calls c() on the Baidu client d. On
 * onReceiveLocation the listener calls d() on the client, stores latitude, longitude and time,
 * resets location_status, and broadcasts LOCATION_COMPLETE.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.a_2;
import com.baidu.location.d;
import com.baidu.location.g;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;

public class LocationManager {
	
	d locationClient;
	private Context context;
	LocationListener locationListener;

	public LocationManager(Context context) {
		this.context = context;
		locationClient = new d(context);
    	locationListener = new LocationListener();
	}
	
	public void updateLocation(){
		ThreadPools.getInstance().execute(new Runnable() {
			public void run() {
				// The string form of Double.MIN_VALUE is the default for an absent key, so a match
				// means no coordinate has been stored yet.
				String latitude = PrefsHelper.getString("latitude", String.valueOf(Double.MIN_VALUE));
		    	String longitude = PrefsHelper.getString("longitude", String.valueOf(Double.MIN_VALUE));
		    	long last_location_time = PrefsHelper.getLong("last_location_time", 0);
		    	long curr_time = System.currentTimeMillis();
		    	// Age in seconds. With no stored time it is measured from 0 and always exceeds the
		    	// limit. A fix 40 minutes old gives 2400 > 1800 and starts a request; one 20
		    	// minutes old gives 1200 and is kept.
		    	long diff = (curr_time - last_location_time) / 1000;
		    	if(String.valueOf(Double.MIN_VALUE).equals(latitude) || String.valueOf(Double.MIN_VALUE).equals(longitude) || diff > 3600 / 2){
		    		CrashHandler.logDebug("LocationManager", "定位为脏数据或者超时30分钟");
		    		// location_status stays 1 from here until onReceiveLocation sets it back to 0.
		    		PrefsHelper.putInt("location_status", 1);
		    		// Listener registration and options come before the c() call on the client.
		    		locationClient.b(locationListener);
			    	setLocationOption();
			    	locationClient.c();
		    	}else{
		    		CrashHandler.logDebug("LocationManager", "本地定位数据存在，不需要启动获取");
		    	}
			}
		});
	}
    
    final void setLocationOption(){
	    g option = new g();
	    option.a(true);
	    option.a("gcj02");
	    option.b("com.baidu.location.service_v2.9");
	    option.b(true);
	    option.a(10);
	    locationClient.a(option);
    }
    
    class LocationListener implements com.baidu.location.b{
		
		public void onReceiveLocation(a_2 location) {
			CrashHandler.logDebug("LocationManager", "定位结束");
	    	CrashHandler.logDebug("LocationManager", "纬度" + location.a() + "经度" + location.b());
	    	locationClient.d();
	    	// Preferences are written before the broadcast, so receivers that read them see the
	    	// new values.
	    	PrefsHelper.putString("latitude", String.valueOf(location.a()));
	    	PrefsHelper.putString("longitude", String.valueOf(location.b()));
	    	PrefsHelper.putLong("last_location_time", System.currentTimeMillis());
	    	PrefsHelper.putInt("location_status", 0);
			context.sendBroadcast(new Intent("com.zl.bulogame.action.LOCATION_COMPLETE"));
		}

		public void onReceivePoi(a_2 location) {
			CrashHandler.logDebug("LocationManager", "获取PIO");
			// Null results are ignored; otherwise f(), g() and e() are only logged, under city,
			// street and POI labels.
			if (location == null) {  
				return;  
		    }
			CrashHandler.logDebug("LocationManager", "城市信息"+ location.f());
			CrashHandler.logDebug("LocationManager", "街道信息"+ location.g());
			CrashHandler.logDebug("LocationManager", "PIO = "+ location.e());
			
		}
		
	}
}
