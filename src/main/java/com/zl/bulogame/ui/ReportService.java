/*
 * Uploads the locally stored crash log and behaviour log once the service is created, then stops
 * itself. onCreate hands reportError to a pool thread. reportError sends err.log with device
 * details appended; when that request finishes it deletes the file and calls reportBehaviour, or
 * it calls reportBehaviour at once if the file is missing or empty. reportBehaviour sends
 * behavious.log, or a single line on the first launch, then empties the file and calls stopSelf
 * when its request finishes or when there is nothing to send.
 */
package com.zl.bulogame.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.Tools;


import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * <p>
 * 上报服务.用于本地log和error log
 * </p>
 */
public class ReportService extends Service {

    String tag = "ReportService";

    /**
     * One client serves both uploads, and each post is asynchronous, so each method returns before
     * the server answers and the chain continues in the handlers.
     */
    AsyncHttpClient httpClient = new AsyncHttpClient();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reading the files must not block the main thread, so the chain starts on a pool thread;
        // any exception, including an IOException from reportError, is printed and the chain stops
        // there.
        ThreadPools.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    reportError();
                } catch (Exception e) {
                    CrashHandler.printError(e);
                }
            }
        });
    }

    /**
     * 上传用户行为数据
     */
    final void reportBehaviour() {
        FileReader fr = null;
        FileWriter fw = null;

        try {
            String data;
            // The flag defaults to true, so a fresh install with no stored value takes the
            // first-run branch once and then clears the flag.
            boolean firstRun = PrefsHelper.getBoolean("first_running", true);
            // 从文件读取
            String path = Tools.getStorageDirectory(getApplicationContext(), "report");
            final File f = new File(path + "/behavious.log");
            if (!firstRun) {
                if (!f.exists()) {
                    CrashHandler.logDebug(tag, "不存在用户行为log文件");
                    stopSelf();
                    return;
                }
                fr = new FileReader(f);

                StringBuilder sb = new StringBuilder();

                int len;
                char[] buffer = new char[1024];

                // Reads in 1024-char chunks and appends only the len chars actually read, so a
                // 2500-char file is built from 1024 + 1024 + 452 chars with no stale buffer
                // content.
                while ((len = fr.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                data = sb.toString();
                if (data == null || "".equals(data)) {
                    CrashHandler.logDebug(tag, "无用户行为log");
                    stopSelf();
                    return;
                }
            } else {
                // 第一次运行
                PrefsHelper.putBoolean("first_running", false);
                // On the first run the file is not read; a single log line built by Tools is sent
                // instead.
                data = Tools.buildLogLine(getApplicationContext(), tag, "firstRun", System.currentTimeMillis());
            }
            CrashHandler.logDebug(tag, "上报用户行为数据" + data);

            // 上报行为数据
            RequestParams params = new RequestParams("data", data);
            httpClient.post("http://www.app-backend.example:9999/android_traffic_analysis.php", params, new InlineJsonHandler() {

                @Override
                public void onFinish() {
                    f.exists();
                    stopSelf();
                }
            });

            // 清空数据
            fw = new FileWriter(f);
            fw.write("");
            fw.flush();

        } catch (Exception e) {
            CrashHandler.printError(e);
        } finally {
            // The finally block also runs on the early returns, so a reader opened before finding
            // empty data is still closed.
            try {
                if (fr != null) {
                    fr.close();
                }

                if (fw != null) {
                    fw.close();
                }

            } catch (IOException e) {
                CrashHandler.printError(e);
            }
        }
    }

    /**
     * 上报错误日志
     * 
     * @throws IOException
     */
    final void reportError() throws IOException {
        // The same device details are logged here and later appended to the crash text, so the
        // server receives them with each report.
        CrashHandler.logDebug(tag, "IMEI = " + Tools.getDeviceId2(getApplicationContext()));
        CrashHandler.logDebug(tag, "MAC = " + Tools.getMacAddress(getApplicationContext()));
        CrashHandler.logDebug(tag, "厂商 = " + Tools.getManufacturer());
        CrashHandler.logDebug(tag, "型号 = " + Tools.getModel());
        CrashHandler.logDebug(tag, "系统 = " + Tools.getOsVersion());
        CrashHandler.logDebug(tag, "设备ID = " + Tools.getAndroidId(getApplicationContext()));
        CrashHandler.logDebug(tag, "当前程序名 = " + Tools.getVersionName(getApplicationContext()));

        // 从文件读取
        FileReader fr = null;
        try {
            String path = Tools.getStorageDirectory(getApplicationContext(), "report");
            final File f = new File(path + "/err.log");
            if (!f.exists()) {
                // With no crash log the behaviour upload still runs, so it happens on every start
                // of the service.
                reportBehaviour();
                return;
            }
            fr = new FileReader(f);

            StringBuilder sb = new StringBuilder();

            int len;
            char[] buffer = new char[1024];

            while ((len = fr.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }

            if (sb.toString() == null || "".equals(sb.toString())) {
                reportBehaviour();
                return;
            }
            sb.append("\nIMEI = " + Tools.getDeviceId2(getApplicationContext())).append("\nMAC = " + Tools.getMacAddress(getApplicationContext()))
                    .append("\n厂商 = " + Tools.getManufacturer()).append("\n型号 = " + Tools.getModel()).append("\n系统 = " + Tools.getOsVersion())
                    .append("\n设备ID = " + Tools.getAndroidId(getApplicationContext()))
                    .append("\n当前版本号 = " + Tools.getVersionName(getApplicationContext()));
            CrashHandler.logDebug(tag, "上报异常数据");
            // 上报错误信息
            RequestParams params = new RequestParams("data", sb.toString());
            httpClient.post("http://www.app-backend.example:9999/android_collapse.php", params, new InlineJsonHandler() {

                @Override
                public void onFinish() {
                    // The crash log is removed once the request finishes, and the behaviour upload
                    // then continues the chain.
                    if (f.exists()) {
                        f.delete();
                    }

                    reportBehaviour();
                    CrashHandler.logDebug(tag, "上报异常数据完毕,开始行为数据上报");
                }
            });
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Only the base behaviour runs here; the uploads start in onCreate, so later start
        // requests do not trigger new reports while the service is alive.
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CrashHandler.logDebug(tag, "上报服务销毁");
    }
}
