/*
 * Shows download tasks in a two-group expandable list, "downloading" and "completed", and lets the
 * user pause, resume, install, delete or locate each package. Stored tasks are read from
 * DownloadInfoDao on a ThreadPools thread, and the results are handed to the main-thread handler,
 * which fills completedList and downloadingList. After that, DownloadProgressReceiver turns
 * download broadcasts into handler messages (10 progress, 11 complete, 12 suspend, 13 start, 14
 * delete). Those messages update the task objects and the visible rows, which downloadViews looks
 * up by task URL. Both lists and the row map are only changed inside handler callbacks, so the
 * adapter always reads them on the UI thread.
 */
package com.zl.bulogame.ui;

import android.app.ExpandableListActivity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadInfoDao;
import com.zl.bulogame.download.DownloadTask;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.task.ThreadPools;
import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.widget.PullToRefreshExpandableListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: DownloadManagerUi
 * @Description:  下载管理界面
 */
public class DownloadManagerUi extends ExpandableListActivity implements OnClickListener, OnLongClickListener{

	
	//下载进度广播接收器
	private DownloadProgressReceiver progressReceiver ;
	/**
	 * Index 0 is the downloading group and index 1 the completed group; the adapter relies on this
	 * order, and its group count is this array's length.
	 */
	private String[] groupTitles = {"下载中", "已下载"};
	/**
	 * Created in a field initializer while the activity is being built on the main thread, so
	 * every message and posted Runnable runs on the UI thread, where the lists and views may be
	 * touched.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//本地缓存加载
			case 1:
				// Message 1 arrives after the database load; with both lists empty the placeholder
				// replaces the list.
				if(completedList.size() == 0 && downloadingList.size() == 0) {
					//无下载任务
					emptyLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
				} else {
					//有下载任务
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					expandableAdapter.notifyDataSetChanged();
				}
				break;
			//下载进度
			case 10:
				// A progress broadcast also marks the task as running (status 10).
				updateDownloadProgress(msg, 10);
				break;
			//下载完成
			case 11:
				updateCompleteStatus(msg);
				break;
			//任务暂停
			case 12: {
				// A suspend broadcast reuses the progress update with status 11, which also
				// switches the row button to the "continue" image.
				updateDownloadProgress(msg, 11);
				break;
			}
			//开始任务
			case 13:	
				// Here msg.obj is the DownloadInfo that the receiver looked up by URL; a task
				// already in the downloading list is not added a second time.
				if(!exist(((DownloadInfo) msg.obj).getTaskUrl())) {
					//对于队列中没有的任务，将其加入下载队列
					downloadingList.add(((DownloadInfo) msg.obj));
					if(emptyLayout.getVisibility() == View.VISIBLE) {
						//当前list为空时，没有显示，有任务了，显示出来
						listView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.GONE);
					}
					expandableAdapter.notifyDataSetChanged();
				}
				break;
			//任务删除
			case 14:
				// The list removal posted by deleteTask was queued before this message on the same
				// handler, so it has already run when the adapter refreshes.
				expandableAdapter.notifyDataSetChanged();
				if(completedList.size() == 0 && downloadingList.size() == 0) {
					//无下载任务
					emptyLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} 
				break;
			default:
				break;
			}
		};
	};

	PullToRefreshExpandableListView listView;		//可展开列表

	ExpandableAdapter expandableAdapter;			//适配器
	/**
	 * Maps a task URL to the row view currently showing it, for downloading tasks only, so
	 * progress can be drawn without rebuilding the list.
	 */
	private Map downloadViews;								//下载view
	/**
	 * Holds DownloadInfo objects; changed only on the main thread.
	 */
	List completedList;										//已下载
	List downloadingList;									//下载中




	private View packageLocationLayout;									//软件包位置
	private View alertLayout;											//提示框
	private TitleBar titleBar;											//标题栏
	private LayoutInflater layoutInflater;								//界面加载器
	private Vibrator vibrator;											//震动器

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, otherwise the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_download_manager_ui);
		layoutInflater = this.getLayoutInflater();
		expandableAdapter = new ExpandableAdapter();
		completedList = new ArrayList();
		downloadingList = new ArrayList();
		downloadViews = new HashMap();
		progressReceiver = new DownloadProgressReceiver();
		vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
		// The receiver listens for the four download actions and is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_SUSPEND");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_PROGRESS");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_COMPLETE");
		filter.addAction("com.zl.bulogame.action.DOWNLOAD_START");
		registerReceiver(progressReceiver, filter);

		titleBar = (TitleBar)findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("下载管理");
		titleBar.getRightButton().setVisibility(View.INVISIBLE);
		titleBar.getLeftButton().setOnClickListener(this);
		emptyLayout = findViewById(R.id.layout_null);
		alertLayout = findViewById(R.id.layout_alert_list);
		alertLayout.setOnClickListener(this);
		operateButton1 = (TextView)findViewById(R.id.tv_operate1);
		operateButton1.setOnClickListener(this);
		operateButton2 = (TextView)findViewById(R.id.tv_operate2);
		operateButton2.setOnClickListener(this);

		operateButton3 = (TextView)findViewById(R.id.tv_operate3);
		operateButton3.setOnClickListener(this);
		operationBackground = (ImageView)findViewById(R.id.iv_alert_list_bg);
		operationBackground.setOnClickListener(this);
		packageLocationLayout = findViewById(R.id.layout_package_location);
		packageLocationText = (TextView)findViewById(R.id.tv_package_location);
		closeButton = (TextView)findViewById(R.id.tv_close);
		closeButton.setOnClickListener(this);
		// The layout's expandable list must be a PullToRefreshExpandableListView or this cast
		// fails.
		listView = (PullToRefreshExpandableListView)getExpandableListView();
		listView.setAdapter(expandableAdapter);
		// Both groups start expanded.
		for(int i = 0; i < groupTitles.length; i++) {
			listView.expandGroup(i);
		}

		// Runs last because its completion message notifies expandableAdapter, which must already
		// exist.
		loadCacheFromDB();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(progressReceiver);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed() {
		// Back first closes the long-press menu if it is open, and only then leaves the screen.
		if(alertLayout.getVisibility() == View.VISIBLE) {
			alertLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// The menu buttons and the row's download container carry the task URL as their tag; a
		// child row's own tag is its ViewHolder.
		switch (v.getId()) {
		//时下载或是安装，二者显示文字不一
		case R.id.tv_operate1:
			alertLayout.setVisibility(View.GONE);
			// The tag was set in showOperateDialog, so this acts on the task that was
			// long-pressed.
			downloadOrInstall((String)v.getTag());
			break;

		case R.id.layout_alert_list:
			alertLayout.setVisibility(View.GONE);
			break;

		case R.id.tv_operate2:
			alertLayout.setVisibility(View.GONE);
			deleteTask((String)v.getTag());
			break;

		case R.id.tv_operate3:
			alertLayout.setVisibility(View.GONE);
			showPackageLocation((String)v.getTag());
			break;

		case R.id.iv_alert_list_bg:
			packageLocationLayout.setVisibility(View.GONE);
			break;

		case R.id.tv_close:
			packageLocationLayout.setVisibility(View.GONE);
			break;

		case R.id.btn_left:
			finish();
			break;

		case R.id.layout_root: {
			// A click on the row body behaves like a click on its download button, using the URL
			// stored on downloadContainer.
			ViewHolder holder = (ViewHolder)v.getTag();			//拿到当前view
			String url = (String)holder.downloadContainer.getTag();
			downloadOrInstall(url);
			break;
		}
		case R.id.btn_download_container: {
			String url = (String)v.getTag();
			downloadOrInstall(url);
			break;
		}
		default:
			break;
		}
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	public boolean onLongClick(View v) {
		// Long-press is only registered on child rows, so the tag here is always a ViewHolder.
		vibrator.vibrate(35L);							//长按震动
		ViewHolder holder = (ViewHolder)v.getTag();			//拿到当前view
		String url = (String)holder.downloadContainer.getTag();
		showOperateDialog(url);
		// The menu is made visible only after showOperateDialog has set its texts and tags.
		alertLayout.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * 将数据库中的已下载的数据，加载到内存中，
	 * 下载中的任务队列中以加载
	 * @param: 
	 * @return: void
	 * @throws
	 */
	private void loadCacheFromDB() {
		// The database reads run off the main thread; the results are merged back through the
		// handler.
		ThreadPools.getInstance().execute(new Runnable() {
			
			public void run() {
				final List completed = DownloadInfoDao.getInstance().findCompleted();
				final List unfinished = DownloadInfoDao.getInstance().findUnfinished();
				// Lists are filled inside a posted Runnable, and message 1, queued after the lists
				// are filled, refreshes the UI.
				handler.post(new Runnable() {
					public void run() {
						if(completed != null && completed.size() > 0) {
							completedList.addAll(completed);
						}
						if(unfinished != null && unfinished.size() > 0) {
							downloadingList.addAll(unfinished);
						}
						
						CrashHandler.logDebug("DownloadManagerUi", "完成"+completedList.size());
						CrashHandler.logDebug("DownloadManagerUi", "未完成"+downloadingList.size());
						if(downloadingList.size()>0)
							CrashHandler.logDebug("DownloadManagerUi", "未完成名字 = "+((DownloadInfo)downloadingList.get(0)).getTaskName());
						handler.sendEmptyMessage(1);
					}
				});
			}
		});
	}

	private void deleteTask(String url) {
		// The copies are taken on the main thread so the pool thread can iterate without racing
		// the live lists; removal from the live lists is posted back to the handler.
		final List completedSnapshot = new ArrayList(completedList);
		final List downloadingSnapshot = new ArrayList(downloadingList);
		ThreadPools.getInstance().execute(new Runnable() {
			public void run() {
				Iterator iterator = completedSnapshot.iterator();
				//删除已完成，需要删除数据库，内存，更新Ui，删除文件
				while(iterator.hasNext()) {
					DownloadInfo task = (DownloadInfo)iterator.next();
					// The completed list is searched first, and the first task matching the URL
					// ends the search.
					if(task.getTaskUrl().equals(url)) {
						DownloadInfoDao.getInstance().deleteByUrl(task.getTaskUrl());
						File file = new File(task.getLocalFilePath());
						file.delete();
						handler.post(new Runnable() {
							public void run() {
								completedList.remove(task);
							}
						});
						// post and sendEmptyMessage go through the same queue in order, so the
						// removal runs before the refresh in message 14.
						handler.sendEmptyMessage(14);						//更新Ui
						return;
					}
				}

				//如果在下载中，那么需要更新任务队列的状态，删除数据库，数内存，更新Ui，删除文件
				iterator = downloadingSnapshot.iterator();
				while(iterator.hasNext()) {
					DownloadInfo task = (DownloadInfo)iterator.next();
					if(task.getTaskUrl().equals(url)) {
						// Running tasks (status 10 or 13) are flagged suspended before their
						// record and file are removed.
						if(task.getStatus() == 10 || task.getStatus() == 13) {
							//设置暂停状态
							DownloadTask.setSuspended(url, true);
						}
						DownloadInfoDao.getInstance().deleteByUrl(task.getTaskUrl());
						File file = new File(task.getLocalFilePath());
						file.delete();
						handler.post(new Runnable() {
							public void run() {
								downloadingList.remove(task);
							}
						});
						handler.sendEmptyMessage(14);						//更新Ui
						return;
					}
				}
			}
		});
	}
	/**
	 * 设置软件包位置信息
	 * @param: 
	 * @return: void
	 * @throws
	 */
	private void showPackageLocation(String url) {
		// The panel is shown first; if no task matches the URL, the text keeps its previous value.
		packageLocationLayout.setVisibility(View.VISIBLE);
		Iterator iterator = completedList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				packageLocationText.setText(task.getLocalFilePath());
				return;
			}
		}

		iterator = downloadingList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				packageLocationText.setText(task.getLocalFilePath());
				return;
			}
		}
	}
	/**
	 * 显示操作对话框
	 * @param: 
	 * @return: void
	 * @throws
	 */
	private void showOperateDialog(String url) {
		// All three menu buttons carry the URL so onClick knows which task to act on.
		operateButton1.setTag(url);
		operateButton2.setTag(url);
		operateButton3.setTag(url);

		Iterator iterator = completedList.iterator();

		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				// For a completed task only the first two labels change; the third button keeps
				// its text.
				operateButton1.setText("安装应用");
				operateButton2.setText("删除软件包");
				return;
			}
		}

		iterator = downloadingList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				// Status 10 or 13 counts as running and offers pause; any other status offers
				// continue.
				if(task.getStatus() == 10 || task.getStatus() == 13) {
					operateButton1.setText("暂停下载");
				} else {
					operateButton1.setText("继续下载");
				}
				operateButton2.setText("取消下载");
				break;
			}
		}
	}

	/**
	 * Checks only the downloading list; a URL found only in the completed list returns false.
	 */
	final boolean exist(String url) {
		//任务id是否在下载队列中
		Iterator iterator = downloadingList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				//该任务在队列中
				return true;
			}
		}
		return false;
	}

	/**
	 * 下载或安装
	 * @param: 
	 * @return: void
	 * @throws
	 */
	private void downloadOrInstall(String taskUrl) {
		// For a downloading task: a running task is suspended and its row switched to "continue"
		// at once; otherwise a new DownloadTask is started and the task is marked 10.
		Iterator iterator = downloadingList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(taskUrl)) {
				View view = (View)downloadViews.get(task.getTaskUrl());
				if(task.getStatus() == 10 || task.getStatus() == 13) {
					DownloadTask.setSuspended(task.getTaskUrl(), true);
					if(view != null) {
						//获得view,对view进行更新。
						((ViewHolder)view.getTag()).downloadButton.setBackgroundResource(R.drawable.download_continue);
						((ViewHolder)view.getTag()).statusText.setText("继续");
					}
				} else {
					CrashHandler.logDebug("DownloadManagerUi", "任务未在进行，可以启动");
					String dir = Tools.getStorageDirectory(this, "apk");
					// Each restart writes to a new file named after the task plus the current time
					// in milliseconds, so earlier partial files are not reused by this path.
					String absolutePath = dir + "/" + task.getTaskName() + System.currentTimeMillis()+".apk";
					DownloadTask downloadTask = new DownloadTask(getApplicationContext(), task.getTaskUrl(), task.getTaskLogoUrl(),task.getTaskName(), absolutePath);
					downloadTask.start();
					task.setStatus(10);
					if(view != null) {
						((ViewHolder)view.getTag()).downloadButton.setBackgroundResource(R.drawable.download_pause);
						((ViewHolder)view.getTag()).statusText.setText("暂停");
					}
				}
				return;
			}
		}

		// Reached only when the URL is not in the downloading list; a completed task is installed
		// from its stored local path.
		iterator = completedList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(taskUrl)) {
				//安装apk
				Tools.installApk(task.getLocalFilePath(), this);
				return;
			}
		}
	}
	/**
	 * 格式化大小（字节为单位转换为MB为单位）
	 * @param: 
	 * @return: String 格式化后的字符串内容
	 * @throws
	 */
	private String format(long size) {
		// Zero gives "0MB"; otherwise bytes are divided by 1024 twice and shown with two decimals,
		// for example 5242880 gives "5.00MB" and 1572864 gives "1.50MB".
		String strSize = "0MB";
		if(size != 0) {
			DecimalFormat df = new DecimalFormat("0.00");
			// Dividing by 1024f turns the long into a float before the second division, so the
			// fraction is kept.
			strSize = df.format(size/1024f/1024) + "MB";
		}
		return strSize;
	}
	/**
	 * 下载任务完成
	 * @param: 
	 * @return: void
	 * @throws
	 */
	final void updateCompleteStatus(Message msg) {
		// The row first gets its final progress with status 13; msg.obj is the task URL.
		updateDownloadProgress(msg, 13);
		final String url = (String)msg.obj;
		Iterator iterator = downloadingList.iterator();
		DownloadInfo resultTask = null;
		//将此下载任务从下载队列中删除并计入已下载队列中,更新ui
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(url)) {
				resultTask = task;
				break;
			}
		}

		// If the URL is not in the downloading list, nothing moves, but the adapter still
		// refreshes.
		if(resultTask != null) {
			downloadingList.remove(resultTask);
			completedList.add(resultTask);
		}
		expandableAdapter.notifyDataSetChanged();
	}

	/**
	 * 更新下载进度
	 * @param: 
	 * @return: void
	 * @throws
	 */
	final void updateDownloadProgress(Message msg, int status) {
		//注册接收器接收到下载进度 ，更新总大小，已下载，进度
		int total = msg.arg1;
		// arg1 and arg2 hold total and received bytes, already cast from long to int by the
		// receiver.
		int receive = msg.arg2;
		CrashHandler.logDebug("DownloadManagerUi", "总大小："+total);
		CrashHandler.logDebug("DownloadManagerUi", "已下载："+receive);
		CrashHandler.logDebug("DownloadManagerUi", "已下载："+(receive*1f/total)*100+"%");
		// msg.obj is the task URL, the key of downloadViews; a task with no visible row only gets
		// its data updated.
		View view = (View)downloadViews.get(msg.obj);
		if(view != null) {
			((ViewHolder)view.getTag()).progressBar.setMax(total);
			((ViewHolder)view.getTag()).progressBar.setProgress(receive);
			((ViewHolder)view.getTag()).progressText.setText(format(receive) + " / " + format(total));
		}
		// Every entry with this URL is updated, since the loop does not stop at the first match.
		Iterator iterator = downloadingList.iterator();
		while(iterator.hasNext()) {
			DownloadInfo task = (DownloadInfo)iterator.next();
			if(task.getTaskUrl().equals(msg.obj)) {
				task.setReceivedCount((long)receive);
				task.setStatus(status);
				CrashHandler.logDebug("DownloadManagerUi", "更改下载任务状态"+status);
			}
		}

		// For a pause only the button image changes here; the status text is left as it was.
		if(11 == status) {
			//任务暂停
			view = (View)downloadViews.get(msg.obj);
			if(view != null) {
				((ViewHolder)view.getTag()).downloadButton.setBackgroundResource(R.drawable.download_continue);
			}
		}
	}

	/**
	 * Group 0 reads downloadingList and group 1 reads completedList; child positions index
	 * directly into those lists.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		private ExpandableAdapter(){}

		public int getGroupCount() {
			return groupTitles.length;
		}

		public int getChildrenCount(int groupPosition) {
			if(groupPosition == 0) {
				return downloadingList.size();
			}
			return completedList.size();
		}

		public Object getGroup(int groupPosition) {
			return groupTitles[groupPosition];
		}

		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition == 0) {
				return downloadingList.get(childPosition);
			}
			return completedList.get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group headers are inflated fresh on each call and show the child count, for example
			// "下载中(3)" for three downloading tasks.
			convertView = layoutInflater.inflate(R.layout.download_group_indicator, null);
			TextView tv = (TextView)convertView.findViewById(R.id.tv_category_name);
			tv.setText(groupTitles[groupPosition] + "(" + getChildrenCount(groupPosition) + ")");
			convertView.setOnClickListener(DownloadManagerUi.this);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows get a ViewHolder stored as their tag, and recycled rows reuse it.
			if(convertView == null) {
				convertView = layoutInflater.inflate(R.layout.game_download_list_item, null);
				holder = new ViewHolder();
				holder.developerView = (TextView)convertView.findViewById(R.id.tv_developer);
				holder.iconView = (ImageView)convertView.findViewById(R.id.iv_icon);
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.sizeView = (TextView)convertView.findViewById(R.id.tv_size);
				holder.downloadButton = (ImageView)convertView.findViewById(R.id.btn_download);
				holder.downloadContainer = (ImageView)convertView.findViewById(R.id.btn_download_container);
				holder.progressText = (TextView)convertView.findViewById(R.id.tv_progress);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_progress);
				holder.statusText = (TextView)convertView.findViewById(R.id.tv_status_hint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// A recycled row may still be mapped to the task it showed before; removing that entry
			// stops progress for the old task from being drawn onto it.
			Iterator views = downloadViews.values().iterator();
			while(views.hasNext()) {
				if(views.next() == convertView) {
					views.remove();
				}
			}
			String logoUrl = null;
			String title = null;
			String url = null;
			// A completed row shows the install action and its stored byte counts; the longs are
			// cast to int for the ProgressBar.
			if(groupPosition == 1) {

				title = ((DownloadInfo)completedList.get(childPosition)).getTaskName();
				logoUrl = ((DownloadInfo)completedList.get(childPosition)).getTaskLogoUrl();
				url = ((DownloadInfo)completedList.get(childPosition)).getTaskUrl();
				holder.progressText.setText(format(((DownloadInfo)completedList.get(childPosition)).getTotalCount()));
				holder.downloadButton.setBackgroundResource(R.drawable.install);
				holder.statusText.setText("安装");
				holder.progressBar.setMax((int)((DownloadInfo)completedList.get(childPosition)).getTotalCount());
				holder.progressBar.setProgress((int)((DownloadInfo)completedList.get(childPosition)).getReceivedCount());
			} else {
				// Only status 10 shows the pause control; every other status shows continue.
				if(((DownloadInfo)downloadingList.get(childPosition)).getStatus() == 10) {
					holder.downloadButton.setBackgroundResource(R.drawable.download_pause);
					holder.statusText.setText("暂停");
				} else {
					holder.downloadButton.setBackgroundResource(R.drawable.download_continue);
					holder.statusText.setText("继续");
				}

				// Only downloading rows are registered, so progress broadcasts can find them.
				downloadViews.put(((DownloadInfo)downloadingList.get(childPosition)).getTaskUrl(), convertView);

				title = ((DownloadInfo)downloadingList.get(childPosition)).getTaskName();
				logoUrl = ((DownloadInfo)downloadingList.get(childPosition)).getTaskLogoUrl();
				url = ((DownloadInfo)downloadingList.get(childPosition)).getTaskUrl();
				holder.progressBar.setMax((int)((DownloadInfo)downloadingList.get(childPosition)).getTotalCount());
				holder.progressBar.setProgress((int)((DownloadInfo)downloadingList.get(childPosition)).getReceivedCount());

				holder.progressText.setText(format(((DownloadInfo)downloadingList.get(childPosition)).getReceivedCount()) + " / " + format(((DownloadInfo)downloadingList.get(childPosition)).getTotalCount()));
			}

			ImageLoader.getInstance().displayImage(logoUrl, holder.iconView);
			holder.titleView.setText(title);
			// This URL tag links the row back to its task for onClick and onLongClick.
			holder.downloadContainer.setTag(url);
			holder.downloadContainer.setOnClickListener(DownloadManagerUi.this);

			convertView.setOnClickListener(DownloadManagerUi.this);
			convertView.setOnLongClickListener(DownloadManagerUi.this);
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Caches a child row's views and is stored as that row's tag.
	 */
	static class ViewHolder {
		TextView developerView;
		TextView sizeView;
		TextView progressText;
		TextView titleView;
		TextView statusText;
		ImageView iconView;
		ImageView downloadButton;
		ImageView downloadContainer;

		ProgressBar progressBar;
	}


	/**
	 * 下载进度接收器
	 * @ClassName: DownloadProgressReceiver
	 * @Description: 下载进度接收器
	 */
	class DownloadProgressReceiver extends BroadcastReceiver {
		private DownloadProgressReceiver(){}
		public void onReceive(Context context, Intent intent) {
			// The long extras are cast to int for Message arguments; a missing extra counts as 0.
			int total = (int)intent.getLongExtra("total", 0);
			int receive = (int)intent.getLongExtra("receive", 0);
			boolean isCompleted = intent.getBooleanExtra("complete", false);
			String url = intent.getStringExtra("url");
			Message message = new Message();
			message.arg1 = total;							//总的大小
			message.arg2 = receive;							//已下载
			message.obj = url;								
			// For a start broadcast the DownloadInfo is read from the database on a pool thread,
			// then message 13 goes to the handler.
			if("com.zl.bulogame.action.DOWNLOAD_START".equals(intent.getAction())) {		//有任务开始
				//有新的任务添加
				CrashHandler.logDebug("DownloadManagerUi", "接收到任务开始广播");
				//DownloadInfo任务对象，Ui更新，添加到下载列表，如果之前列表是空的，那么应该显示，否则应该刷新
				ThreadPools.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						// obj is replaced: it held the URL and now holds the DownloadInfo that
						// case 13 expects.
						message.obj = DownloadInfoDao.getInstance().getByUrl((String)message.obj);
						message.what = 13;
						handler.sendMessage(message);
					}
				});
			} else if("com.zl.bulogame.action.DOWNLOAD_SUSPEND".equals(intent.getAction())) {	//任务暂停
				CrashHandler.logDebug("DownloadManagerUi", "接收到暂停广播");
				// Code 12 makes the handler record status 11 and switch the row to "continue".
				message.what = 12;
				handler.sendMessage(message);
			} else {
				//更新下载进度，下载完成等
				if(isCompleted) {
					message.what = 11;
				} else {
					message.what = 10;
				}
				handler.sendMessage(message);
			}
		}
	}


	/**
	 * Its tag and text are set in showOperateDialog before the menu is shown.
	 */
	private TextView operateButton1;		//下载或安装按钮
	private TextView operateButton2;		//取消下载或是删除软件包按钮
	private TextView operateButton3;		//软件包位置按钮
	private TextView packageLocationText;	//软件包位置
	private ImageView operationBackground;	//操作布局
	private TextView closeButton;			//关闭软件包位置按钮
	/**
	 * Shown instead of the list when both task lists are empty.
	 */
	View emptyLayout;				//布局空对象
}
