/*
 * Sets up process-wide services when the application starts: crash handling first, then push, the
 * image loader, the preference and bundle helpers, and Global. Setup of the downloads database is
 * deferred to a pool task, and the result of the messaging-platform app registration is only
 * logged.
 */
package com.zl.bulogame;

import android.app.Application;
import android.graphics.Bitmap;

import cn.jpush.android.api.d;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.CrashHandler;

import java.io.File;

public class App extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler.logDebug("App", "App调用onCreate方法");
		CrashHandler.getInstance().init(this);
		// JPUSH
		d.a(this);

		// UIL
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_picture_bg)
				.showImageOnFail(R.drawable.default_picture_bg)
				.showImageForEmptyUri(R.drawable.default_picture_bg)
				.resetViewBeforeLoading().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// The directory the image library picks for this context; it is also the disk cache root
		// below.
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		// One low-priority loader thread that takes the newest request first (LIFO), a 2 MB LRU
		// memory cache, and disk files that expire after 86400 seconds, one day.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(1)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.discCache(
						new LimitedAgeDiscCache(cacheDir,
								86400L))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext()))
				.imageDecoder(new BaseImageDecoder())
				.defaultDisplayImageOptions(options).enableLogging().build();

		// Must run before any ImageLoader display call, which is why it happens at application
		// start.
		ImageLoader.getInstance().init(config);

		// PrefsHelper
		PrefsHelper.init(getApplicationContext());
		BundleHolder.init(getApplicationContext());

		// 耗时的操作放出异步处理.
		Global.init(getApplicationContext());
		// DownloadInfoDao is initialized on a pool thread rather than inline; the delay of 2 is in
		// ThreadPools.schedule's own unit.
		ThreadPools.getInstance().schedule(new DownloadStartTask(this), 2L);

		// registerApp's boolean is only logged; startup carries on whether it succeeded or not.
		boolean result = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).registerApp("YOUR_WECHAT_APP_ID");
		CrashHandler.logDebug("App", "注册成功吗" + result);
		CrashHandler.logDebug("App", "image config" + config);
		CrashHandler.logDebug("App", "cacheDir" + cacheDir);
	}

}
