package com.zl.bulogame.auth;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 上传图片类.
 */
public class PhotoUploader {

    private Activity activity;
    private String uploadUrl = "http://p.app-server.example:5172/uploads/ablum";
    private AsyncHttpClient client;
    // async-http 1.4.4 holds a response handler only weakly while its answer waits for the main
    // thread, so the upload's handler is kept while this uploader is
    private PhotoUploadHandler pending;

    public PhotoUploader(Activity activity) {
        this.activity = activity;
        client = new AsyncHttpClient();
    }

    public void setUploadUrl(String url) {
        this.uploadUrl = url;
    }

    /**
     * 上传图片.
     */
    public void uploadImage(File cFile, final UploadCallback uploadCallback) {
        this.callback = uploadCallback;
        if (!Tools.isNetworkAvailable(activity)) {
            uploadCallback.failure(-1, "网络不给力额..");
            return;
        }
        client.setCookieStore(Global.get().getCookie());
        RequestParams params = new RequestParams();
        try {
            params.put("image", cFile);
        } catch (FileNotFoundException e) {
            uploadCallback.failure(0, "文件不存在");
            return;
        }
        client.post(uploadUrl, params, pending = new PhotoUploadHandler(this));
    }

    /**
     * 上传相册图片.
     */
    public void uploadAlbumImage(File cFile, final UploadCallback uploadCallback) {
        this.callback = uploadCallback;
        if (!Tools.isNetworkAvailable(activity)) {
            uploadCallback.failure(-1, "网络不给力额..");
            return;
        }
        client.setCookieStore(Global.get().getCookie());
        RequestParams params = new RequestParams();
        try {
            params.put("image", cFile);
        } catch (FileNotFoundException e) {
            uploadCallback.failure(0, "文件不存在");
            return;
        }
        client.post(uploadUrl, params, new AlbumUploadHandler(this));
    }

    /**
     * 保存相册图片到服务器
     */
    void uploadPhoto(final Photo photo) {
        if (!Tools.isNetworkAvailable(activity)) {
            callback.failure(-1, "网络不给力额..");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("image", photo.getUrl());
        params.put("width", String.valueOf(photo.getWidth()));
        params.put("height", String.valueOf(photo.getHeight()));
        client.post("http://u.app-server.example:5172/user/photo/upload", params, new PhotoSaveHandler(this, photo));
    }

    UploadCallback callback;

    public interface UploadCallback {
        public void success(Photo photo);

        public void start();

        public void failure(int errorType, String msg);
    }

}
