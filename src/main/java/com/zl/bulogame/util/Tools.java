/*
 * Static helpers for device and app identity, soft keyboard control, bitmap sampling and JPEG
 * recompression, date formatting, value conversion, storage folders, file cleanup and behaviour
 * logging. The identity getters feed both buildLogLine and BehaviourLogTask, which
 * submitBehaviourLog queues on TaskExecutor. The image methods share one flow: a bounds-only
 * decode, then a power-of-two sample size from the calculate methods, then the real decode and a
 * JPEG write. getStorageDirectory relies on ensureDirectory to make the folders that callers such
 * as BehaviourLogTask write into.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zl.bulogame.task.TaskExecutor;
import com.zl.bulogame.ui.FileModifiedComparator;
import com.zl.bulogame.ui.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class Tools {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private static SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());

	/**
	 * 判断网络是否有效
	 * 
	 * @param context
	 * @return true 有效 false 无效
	 */
	public static boolean isNetworkAvailable(Context context) {
		// The network counts as usable only when there is an active network that reports both
		// available and connected; having no active network gives false.
		ConnectivityManager m = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return m != null && m.getActiveNetworkInfo() != null && m.getActiveNetworkInfo().isAvailable()
				&& m.getActiveNetworkInfo().isConnected();
	}

	public static String getDeviceId2(Context context) {
		// use deprecated method.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The result goes straight into the log lines, so whatever the telephony service returns,
		// including null, shows up there as text.
		return tm.getDeviceId();
	}
	
	/**
     * 取得MAC地址，权限要求：
     * android.permission.ACCESS_WIFI_STATE
     * @param context
     * @return null or mac(mc:ac:....)
     */
    public static String getMacAddress(Context context) {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager or missing connection info gives null instead of throwing.
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    /**
     * 取得版本名称
     * @param context
     * @return versionName（默认为空字符串）
     */
    public static String getVersionName(Context context){
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // A null or empty versionName becomes the empty string, and so does a failed lookup,
            // so callers never get null.
            if(versionName != null && versionName.length() > 0){
                return versionName;
            }else{
                versionName = "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
    
    /**
     * 取得设备制造商
     * @return Build.MANUFACTURER
     */
    public static String getManufacturer(){
        return Build.MANUFACTURER;
    }
    
    /**
     * 取得设备型号
     * @return Build.MODEL
     */
    public static String getModel(){
        return Build.MODEL;
    }
    
    /**
     * 取得设备操作系统版本
     * @return Build.VERSION.RELEASE
     */
    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 取得 Android ID
     * @param context
     * @return
     */
    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * 隐藏键盘
     * @param activity
     */
    public static void hideSoftInput(Activity activity){
        // Nothing happens when activity is null or no view has focus, because the window token
        // comes from the focused view.
        IBinder binder = null;
        if(activity!=null){
        	final View v = activity.getCurrentFocus();
			if(v!=null){
				binder = v.getWindowToken();
			}
        }
        if (binder != null) {
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
    
    /**
     * 取得Top Activity名称
     * @param context
     * @return
     */
    public static String getTopActivityName(Context context){
        ActivityManager network = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tsk = network.getRunningTasks(1);
        // Asks for at most one running task and returns its top activity's class name, or null
        // when the list is null or empty.
        return tsk != null && tsk.size() > 0 ? tsk.get(0).topActivity.getClassName() : null;
    }
    
    /**
     * 取得应用程序包名
     * @param context
     * @return
     */
    public static String getAppPackageName(Context context){
        return context.getPackageName();
    }
    
    /**
     * 显示键盘
     * @param activity
     */
    public static void showSoftInput2(Activity activity)
    {
    	IBinder binder = null;
    	View v = null;
        if(activity!=null){
        	v = activity.getCurrentFocus();
			if(v!=null){
				binder = v.getWindowToken();
			}
        }
        if (binder != null) {
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The token is only a check that a focused view exists; the keyboard is shown for that
			// view with SHOW_FORCED.
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
    }
    
    /**
     * 检测Email
     * @param email
     * @return
     */
    public static boolean isValidEmail(String email) {
        Pattern p=Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        return p.matcher(email).matches();
    }
    
    /**
     * 解码图像
     * @param path
     * @param reqWidth
     * @return
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth){
    	File scaledImageFile = new File(path);
    	Bitmap result = null;
    	
    	// A missing file returns null. Otherwise the first decode fills only outWidth and
    	// outHeight, and the second decode uses a sample picked from width alone.
    	if (scaledImageFile.exists()) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(path, options);
    		// Example: outWidth 3000 and reqWidth 800 give a sample of 4 (3000→1500→750), so the
    		// decoded width is about 750.
    		options.inSampleSize = calculatePowerOfTwoSample(options.outWidth, reqWidth);
    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		options.inJustDecodeBounds = false;
    		result = BitmapFactory.decodeFile(path, options);
    	}
    	
    	return result;
    }
    
    /**
     * 计算适合的采样尺寸（粗糙压缩时）
     * @param width
     * @param height
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth,
    		int reqHeight) {    		
		// While the side being checked exceeds its target by at least 200, both sides are halved
		// and the sample doubled. The width loop runs first and also shrinks height. For example,
		// 4000x3000 with a 1024 target goes 2000, then 1000 (sample 4); height is then 750, so the
		// result is 4. A 1200-wide image stays at 1 because 1224 > 1200.
		int inSampleSize = 1;

		while (width > reqWidth) {
			if (reqWidth + 200 > width) {
				break;
			}
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}

		while (height > reqHeight) {
			if (reqHeight + 200 > height) {
				break;
			}
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}
		
		return inSampleSize;
    }
    
    /**
     * 计算适合的采样尺寸（精细压缩时）
     * @param width
     * @param height
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSizeFine(int width, int height, int reqWidth,
    		int reqHeight) {    		
		// Same scheme with a 50-pixel margin, so sampling starts sooner: width 1200 with target
		// 1024 gives 2 here (1074 < 1200), but 1 in the coarse version.
		int inSampleSize = 1;

		while (width > reqWidth) {
			if (reqWidth + 50 > width) {
				break;
			}
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}

		while (height > reqHeight) {
			if (reqHeight + 50 > height) {
				break;
			}
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}
		
		return inSampleSize;
    }
    
    
    /**
     * Doubles until the halved width is at or below reqWidth, so the final width can end well
     * under reqWidth; a width already at or below it gives 1.
     */
    public static int calculatePowerOfTwoSample(int width, int reqWidth) {
		int ret = 1;
		
		while(width > reqWidth){
			ret *= 2;		
			width /= 2;
		}
		
		return ret;
	}
    
    /**
     * 压缩URI
     * @param context
     * @param filePath
     * @param srcRui
     * @return
     */
    public static String compressUriToPath(Context context, String filePath, Uri srcRui) {
		// Returns filePath on success and null when the URI can't be opened or any IO step fails.
		String desPath = filePath;
		try {
			Bitmap bitmap = null;
			// The bounds pass reads through the stream, so it is closed and the URI reopened for
			// the real decode.
			InputStream in = context.getContentResolver().openInputStream(srcRui);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, and the sample size aims for
			// about 1024 per side.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(outWidth, outHeight, 1024, 1024);
			in = context.getContentResolver().openInputStream(srcRui);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(filePath);
				if (out != null) {
					// Writes JPEG at quality 80 to filePath; the finally block then recycles the
					// bitmap, so it can't be reused after this call.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							out);
					out.flush();
					out.close();
				}
			} finally {
				if (out != null) {
					out.close();
				}
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			desPath = null;
		} catch (IOException e) {
			e.printStackTrace();
			desPath = null;
		}
		return desPath;
	}
    
    /**
     * 保存压缩后的URI
     * @param context
     * @param file
     * @param srcRui
     */
    public static void saveCompressedUri(Context context, File file, Uri srcRui) {
		// Same two-pass flow as compressUriToPath, but it keeps ARGB_8888, aims for 720 per side
		// and writes into the given file. Any exception only goes to printStackTrace, so the
		// caller gets no result or failure signal.
		try {
			Bitmap bitmap = null;
			InputStream in = context.getContentResolver().openInputStream(srcRui);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(outWidth, outHeight, 720, 720);
			in = context.getContentResolver().openInputStream(srcRui);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
				if (out != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							out);
					out.flush();
					out.close();
				}
			} finally {
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * 保存位图到文件
     * @param context
     * @param imageFile
     * @param bitmap
     */
    public static void saveBitmapToUri(Context context, Uri imageFile, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			// Only the URI's path component is used as a file path. The bitmap is written at full
			// JPEG quality and is not recycled, so it stays the caller's to manage.
			out = new FileOutputStream(imageFile.getPath());
			if (out != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * 压缩路径所指向的图片文件
     * @param context
     * @param filePath
     * @return
     */
    public static String compressImageFile(Context context, String filePath) {
		// Recompresses the image in place at about 1024 per side and JPEG quality 80. Returns
		// filePath on success, or null when decoding or writing fails.
		String desPath = filePath;
		try {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(outWidth, outHeight, 1024, 1024);
			bitmap = BitmapFactory.decodeFile(filePath, options);
			// A null bitmap means the file could not be decoded; returning here leaves the
			// original file untouched.
			if (bitmap == null) {
				return null;
			}
			FileOutputStream out;
			try {
				// The output is opened only after the decode has finished, because opening it
				// truncates the very file that was being read.
				out = new FileOutputStream(filePath);
				if (out != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
							out);
					out.flush();
					out.close();
				}
			} finally {
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			desPath = null;
		} catch (IOException e) {
			e.printStackTrace();
			desPath = null;
		}
		return desPath;
	}
    
    /**
     * 格式化时间戳
     * @param time
     * @return
     */
    public static String formatTimestamp(long time) {
	    // time is in seconds and is multiplied by 1000 for Date; for example, 0 formats as
	    // 1970年01月01日 in a UTC time zone.
	    Date theTime = new Date(time * 1000);
	    String displayTime = dateFormat3.format(theTime);
	    return displayTime;
    }
    
    /**
	 * 格式化时间（getDay() 取的是星期几）
	 * @param time
	 * @param forceYear
	 * @return
	 */
	public static String formatRelativeTime(Context context, long time, boolean forceYear){
	    // time is in seconds. forceYear gives the full date with minutes, and a different year
	    // gives yy/MM/dd. Otherwise recent days get a 今天, 昨天 or 前天 prefix with HH:mm, and anything
	    // else gets MM/dd HH:mm.
	    Date date = new Date(time * 1000);
	    Date now = new Date();
	    if (forceYear) return (new SimpleDateFormat("yyyy/MM/dd HH:mm")).format(date);
	    if (date.getYear()!=now.getYear()){  
		    return (new SimpleDateFormat("yy/MM/dd")).format(date);
	    } else {
	    	if (date.getMonth()!=now.getMonth()){
	    		// getDay is the weekday (0–6), so "one day back" means the weekday just before
	    		// today's, within the last seven days. The % 7 wraps Saturday onto Sunday: a date
	    		// on Saturday (6) viewed on Sunday (0) gives (6+1)%7 = 0. In this different-month
	    		// branch there is no 今天 case.
	    		if (((date.getDay()+1)%7==now.getDay())&&(now.getTime()-date.getTime()<1000*60*60*24*7)){
	    			return "昨天 "+(new SimpleDateFormat("HH:mm")).format(date);
	    		} else if (((date.getDay()+2)%7==now.getDay())&&(now.getTime()-date.getTime()<1000*60*60*24*7)){
	    			return "前天 "+(new SimpleDateFormat("HH:mm")).format(date);
	    		} else {
	    			return (new SimpleDateFormat("MM/dd HH:mm")).format(date);
	    		}
	    	} else {
	    		// A matching weekday counts as today only if less than 24 hours have passed, so
	    		// the same weekday a week earlier in this month falls through to MM/dd HH:mm.
	    		if ((date.getDay()==now.getDay())){
	    			if (now.getTime()-date.getTime()<1000*60*60*24){
	    				return "今天 "+(new SimpleDateFormat("HH:mm")).format(date);
	    			} else {
	    				return (new SimpleDateFormat("MM/dd HH:mm")).format(date);
	    		    }
	    	    } else if (((date.getDay()+1)%7==now.getDay())&&(now.getTime()-date.getTime()<1000*60*60*24*7)){
	    	    	return "昨天 "+(new SimpleDateFormat("HH:mm")).format(date);
	    	    } else if (((date.getDay()+2)%7==now.getDay())&&(now.getTime()-date.getTime()<1000*60*60*24*7)){
	    	    	return "前天 "+(new SimpleDateFormat("HH:mm")).format(date);
	    	    } else {
	    	    	return (new SimpleDateFormat("MM/dd HH:mm")).format(date);
	    		}
	    	}
	    } 
	}
	
	/**
	 * dp to px
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Context context, float dp){
		// Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3 dp at density
		// 1.5 gives 4.5 + 0.5, which becomes 5.
		float scale=context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * 排序并去除重复项
	 * @param list
	 * @param com 比较器
	 */
	@SuppressWarnings("unchecked")
	public static void sortUnique(List list, Comparator com) {
		// Elements that com treats as equal are duplicates, and only the first one added is kept.
		// The list is rewritten in comparator order, so it must support clear and addAll. A null
		// or empty list is left as is.
		if(list == null || list.size()==0) {
			return;
		}
		TreeSet set = new TreeSet(com);
		int size = list.size();
		for(int i=0; i<size; i++) {
			set.add(list.get(i));
		}	
		list.clear();
		list.addAll(set);
		set.clear();
	}
	
	/**
	 * 到Long
	 * @param value
	 * @param def
	 * @return
	 */
	public static long toLong(Object value, long def) {
		// A Long is used directly; anything else goes through its toString and ValueConverter. def
		// is returned for null input, for a null conversion result, and for any exception thrown.
		long ret = def;
		if(value == null) {
			return ret;
		}
		try {
			if(value instanceof Long) {
				ret = (Long)value;
			} else {
				Long iv = (Long)ValueConverter.convert(value.toString(), Long.class);
				if(iv != null) {
					ret = iv;
				}
			}
		} catch (Exception e) {
			
		}
		return ret;
	}
	
	/**
	 * 到Integer
	 * @param value
	 * @param def
	 * @return
	 */
	public static int toInt(Object value, int def) {
		// Same rules as toLong: for example, a Long 5L is not an Integer, so it is converted
		// through the text "5".
		int ret = def;
		if(value == null) {
			return ret;
		}
		try {
			if(value instanceof Integer) {
				ret = (Integer)value;
			} else {
				Integer iv = (Integer)ValueConverter.convert(value.toString(), Integer.class);
				if(iv != null) {
					ret = iv;
				}
			}
		} catch (Exception e) {
			
		}
		return ret;
	}
	
	/**
	 * 到String
	 * @param value
	 * @return
	 */
	public static String toStr(Object value) {
		// null becomes the empty string rather than the text "null".
		if (null == value) {
			return "";
		} else if (value instanceof String) {
			return (String)value;
		}
		return value.toString();
	}
	
	/**
	 * 确保目录
	 * @param dir
	 * @return
	 */
	public static boolean ensureDirectory(String dir) {
		// Returns true when the path already exists, even if it is a regular file, or when mkdirs
		// creates it together with any missing parents.
		File f = new File(dir);
		boolean ret = true;
		if(!f.exists()) {
			ret = f.mkdirs();
		}
		return ret;
	}
	
	/**
	 * 取得存储目录
	 * @return
	 */
	public static String getStorageDirectory(Context context, String subdir){
		// With external storage mounted, an empty subdir gives the storage root and any other
		// value gives root/bulogame/subdir, created if needed. Otherwise it uses the app-private
		// folder from Context.getDir. null means the folder could not be made.
		String dir = null;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 确保已插入SD卡
			if("".equals(subdir)) {
				dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				dir = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/bulogame/" + subdir;
				if(ensureDirectory(dir) == false) {
					dir = null;
				}
			}
		} else {
			// 无SD卡下使用内部存储目录
			File temp = context.getDir(subdir, Context.MODE_PRIVATE);
			if(ensureDirectory(temp.getAbsolutePath()) == true) {
				 dir = temp.getAbsolutePath();
			}
        }
		return dir;
	}
	
	
	/**
	 * 安装应用
	 * @param sDir
	 * @param context
	 */
	public static void installApk(String sDir, Context context) {
		CrashHandler.logDebug("Tools", "install path : " + sDir);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + sDir),"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * 返回两个坐标之间的距离（公里）
	 * */
	public static double distanceKm(double lat1,double lng1,double lat2,double lng2){				
         // This is the haversine formula. a and b are the latitude and longitude differences after
         // the same factor is applied to every degree value, s is the central angle, and
         // multiplying by 6371.004 gives kilometres as documented.
         double radLat1 = (0.01745329252 * lat1);
         double radLat2 = (0.01745329252 * lat2);
         double a = radLat1- radLat2;
         double b = (0.01745329252 * lng1)-(0.01745329252 * lng2);
         double s = 2*Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2)+ Math.cos(radLat1)*Math.cos(
radLat2)* Math.pow(Math.sin(b/2),2)));
         s =  s* 6371.004;
         // Rounds to 15 decimal places before logging and returning.
         s = Math.rint(s * 1000000000000000L)/ 1000000000000000L;
         CrashHandler.logDebug("Tools", "距离 " + s);
         return s;
	}

	public static void submitBehaviourLog(final Context context, final String event, final String descr, final long time) {
		// Note the order change: BehaviourLogTask's constructor takes time before descr.
		TaskExecutor.getInstance().execute(new BehaviourLogTask(context, event, time, descr));
	}
	
	
	public static String buildLogLine(Context context, String event, String descr, long time) {
		StringBuilder log = new StringBuilder();
		// Builds the same fields in the same order as BehaviourLogTask writes, without the
		// newline. A null value, such as a null getMacAddress result, appears as the text null.
		log.append(event + "|").append(time + "|")
			.append(descr + "|")
			.append( getDeviceId2(context)+ "|")
			.append( getMacAddress(context) + "|")
			.append( getManufacturer() + "|")
			.append( getModel() + "|")
			.append( getOsVersion() + "|")
			.append( getAndroidId(context) + "|")
			.append( getVersionName(context) + "|")
			.append( context.getPackageName() + "|")
			.append((Global.get().getUserinfo() == null ? 0 : Global.get().getUserinfo().getUid())+ "|");
		
		return log.toString();
	}
	
	/**
	 * 统计目录大小
	 * @param path
	 * @return
	 */
	public static long getDirectorySize(String path){
		// Adds up the lengths of direct children only, without recursing; a path that is not a
		// directory gives 0.
		long size = 0;
		File folder = new File(path);
		if(folder.isDirectory()){
			File files[] = folder.listFiles();
			for(File file : files)
				size += file.length();
		}
		return size;
	}
	
	/**
	 * 删除旧文件
	 * @param dir
	 * @param newFile
	 */
	public static void deleteOldFiles(String dir, String newFile) {
		// Files are ordered by FileModifiedComparator. Files it ranks as equal collapse into one
		// set entry, so only one of them is ever visited.
		TreeSet<File> set = new TreeSet<File>(new FileModifiedComparator());
		File folder = new File(dir);
		if(folder.isDirectory()){
			File files[] = folder.listFiles();
			for(File file : files){
				set.add(file);
			}
		}
		
		// Only the first ten entries in comparator order are visited. newFile is matched by name,
		// is skipped, and still uses up one of the ten slots.
		int index = 1;
		for(File file : set) {
			if(index > 10) {
				break;
			}
			if(!file.getName().equals(newFile)) {
				file.delete();
				CrashHandler.logDebug("Tools", "删除文件" + file.getName());
			}
			index++;
		}
	}
}
