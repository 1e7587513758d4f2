/*
 * Downloads one byte range of a URL into a local file that several threads may share, and reports
 * to its DownloadCallback listeners. run sends a GET, with a Range header when resume is true. On
 * a 206, or on a 200 when the range starts at zero, it copies the body into the file from
 * startPosition in chunks of up to 1024 bytes. Each chunk is reported through onSuccess, the end
 * through onProgress, and any failure through onError. cancel may be called from another thread to
 * stop the request.
 */
package com.zl.bulogame.download;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.zl.bulogame.util.CrashHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载线程
 * 
 */
public class DownloadThread extends Thread
{

	/**
	 * 线程id
	 */
	private int id;

	/**
	 * 下载地址
	 */
	private String url;

	/**
	 * 起始位置
	 */
	private long startPosition;
	
	/**
	 * 结束位置
	 */
	private long endPosition;

	/**
	 * 本地文件
	 */
	private File file;
	
	/**
	 * Null until run starts, so an early cancel does nothing.
	 */
	private HttpGet request;
	
	private ThreadProgress progress;
	
	
	/**
	 * When false no Range header is sent and the server sends the whole file, which run accepts
	 * only as a 200 with startPosition 0.
	 */
	private boolean resume=true;

	/**
	 * Raw list that holds DownloadCallback objects; each loop casts it back.
	 */
	private ArrayList listeners = new ArrayList();

	public DownloadThread(String url, long startPosition, long endPosition,
                          File file)
	{
		this(url, startPosition, endPosition, file, true);
	}
	
	
	


	public DownloadThread(String url, long startPosition, long endPosition,
                          File file, boolean resume)
	{
		
		init(url,startPosition,endPosition,file,resume);

	}
	
	private void init(String url, long startPosition, long endPosition,
            File file, boolean resume){
		this.url = url;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.file = file;
		this.resume = resume;
		this.progress = new ThreadProgress();
		
		CrashHandler.logDebug("DownloadThread","startPosition"+startPosition);
		CrashHandler.logDebug("DownloadThread","endPosition"+endPosition);
	}


	@Override
	public void run()
	{
		// Only logged; the listeners count bytes through each chunk instead.
		int receivedCount=0;
		
		HttpClient client = DownloadTask.getHttpClient();
		try
		{
			//发送请求
			request = new HttpGet(this.url);
			//使用get下载<断点续传>
			if(resume)
				request.addHeader("Range", "bytes=" + this.startPosition + "-" + this.endPosition);
			// Range ends are inclusive, so a startPosition of 0 and an endPosition of 1023 ask for
			// the first 1024 bytes.
			HttpResponse res = client.execute(request);
			int statusCode = res.getStatusLine().getStatusCode();
			
			Header[] hs = res.getAllHeaders();
			for (Header h : hs) {
				CrashHandler.logDebug("DownloadThread", h.getName() + ":" + h.getValue());
			}
			
			
			CrashHandler.logDebug("DownloadThread","statusCode:"+statusCode);
			CrashHandler.logDebug("DownloadThread","Start:"+startPosition+"-"+endPosition);
			
			//206（部分内容）; a 200 is the whole file, which fits only a range from its start
			if (statusCode == 206 || statusCode==200 && this.startPosition == 0)
			{
				HttpEntity entity = res.getEntity();
				InputStream in =  entity.getContent();
				CrashHandler.logDebug("DownloadThread","流长度"+in.available());
				RandomAccessFile ras = new RandomAccessFile(this.file, "rw");
				try {
				// 设置指针开始位置
				ras.seek(this.startPosition);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ( (len = in.read(buffer, 0, buffer.length)) > 0)
				{
					// Writes follow one another from the seek, so each byte lands at startPosition
					// plus the count read before it.
					ras.write(buffer, 0, len);
					receivedCount+=len;
					//notify
					progress.setThread(this);
					// chunk holds only this read's length, which ThreadCallback.onSuccess adds to
					// the task total. The same ThreadProgress object is reused for every chunk.
					progress.setChunk(len);
					progress.addDownloaded(len);
					this.notifyProgress(progress);
				}
				} finally {
					ras.close();
				}
				CrashHandler.logDebug("DownloadThread","receivedCount"+" -->> "+receivedCount);
			}
			else
			{
				// Any other status, such as a 200 for a range past zero, reaches the catch and is
				// reported as an error.
				throw new Exception("statusCode:" + statusCode);
			}
			//Completed!
			request.abort();
			progress.setThread(this);
			// chunk now carries endPosition, not a byte count. ThreadCallback.onProgress reads
			// only the thread.
			progress.setChunk(endPosition);
			this.notifyFinished(progress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			for(DownloadCallback listener : (ArrayList<DownloadCallback>)listeners){
				listener.onError(e);
			}
		}
		finally{
			try {
				// The thread shuts down the client it took, whether it ended normally or not.
				client.getConnectionManager().shutdown();
			} catch (Exception e2) {
				CrashHandler.logDebug("DownloadThread", "关闭connectionManager失败");
				e2.printStackTrace();
			}
		}
	}

	private void notifyProgress(ThreadProgress progress){
		if(!listeners.isEmpty()){
			for(DownloadCallback listener : (ArrayList<DownloadCallback>)listeners){
				listener.onSuccess(progress);
			}
		}
	}
	
	private void notifyFinished(ThreadProgress progress){
		if(!listeners.isEmpty()){
			for(DownloadCallback listener : (ArrayList<DownloadCallback>)listeners){
				listener.onProgress(progress);
			}
		}
	}
	
	
	public void addListener(DownloadCallback listener){
		listeners.add(listener);
	}
	
	public void cancel(){
		try{
			if(request!=null){
				// The listeners are cleared before the abort, so an exception the abort causes in
				// run finds no listener to report to.
				this.listeners.clear();
				this.request.abort();
			}	
		}catch(Exception e){
			CrashHandler.logDebug("DownloadThread", "终止httpGet失败");
			e.printStackTrace();
		}

	}

	public int getThreadId()
	{
		// Neither constructor sets id, so this returns 0.
		return id;
	}
}
