/*
 * Stores DownloadInfo rows in one FinalDb instance and looks them up by each task's URL. init must
 * run once with a Context before getInstance returns anything but null. Each URL query wraps the
 * URL in double quotes after escape doubles any quotes inside it. Status 13 marks a finished task,
 * which is how findCompleted and findUnfinished split the rows.
 */
package com.zl.bulogame.download;

import android.content.Context;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 任务下载信息数据访问对象
 */
public class DownloadInfoDao {
	/**
	 * Stays null until init is first called, and getInstance returns it as it is.
	 */
	private static DownloadInfoDao instance;
	
	
	private FinalDb db;
	

	private String tableName = DownloadInfoDao.class.getSimpleName();
	
	// 禁止创建对象
	private DownloadInfoDao(Context context){
		db=FinalDb.create(context);
	}
	
	/**
	 * 获取实例对象
	 * @return
	 */
	public static DownloadInfoDao getInstance(){		
		return instance;
	}
	
	public static void init(Context ctx){
		// Only the first call creates the instance, so later calls keep the first Context and
		// change nothing.
		if(instance==null){
			instance=new DownloadInfoDao(ctx);
		}
	}
	
	// 转义双引号，避免拼接的查询条件被注入
	private static String escape(String value) {
		// For example a"b becomes a""b, which keeps the quote inside the quoted literal. A null
		// value becomes the text null.
		return String.valueOf(value).replace("\"", "\"\"");
	}
	
	/**
	 * 保存
	 * @param info
	 */
	public void save(DownloadInfo info) {		
		db.save(info);
		
	}

	/**
	 * 根据taskUrl删除记录
	 * @param taskUrl
	 */
	public void deleteByUrl(String taskUrl) {
		db.deleteByWhere(DownloadInfo.class, "taskUrl=\""+escape(taskUrl)+"\"");
	}

	/**
	 * 根据taskUrl查询一条记录
	 * @param taskUrl
	 * @return
	 */
	public DownloadInfo getByUrl(String taskUrl) {
		return (DownloadInfo) db.getUnique(DownloadInfo.class, "taskUrl=\""+escape(taskUrl)+"\"");
	}

	/**
	 * 根据taskUrl查询记录条数
	 * @param taskUrl
	 * @return
	 */
	public int countByUrl(String taskUrl) {
		return db.getCount(DownloadInfo.class, "taskUrl=\""+escape(taskUrl)+"\"");
	}

	/**
	 * 查询所有已完成的记录
	 */
	public List findCompleted() {
		// 13 is the status ProgressMonitor passes to DownloadTask.updateStatus once the received
		// count reaches the total.
		return db.findAllByWhere(DownloadInfo.class, "status=13");
	}
	
	public List findUnfinished(){
		return db.findAllByWhere(DownloadInfo.class, "status!=13");
	}

	/**
	 * 更新记录
	 * @param info
	 */
	public void update(DownloadInfo info) {
		// Matches on taskUrl rather than an id, so every row with this URL gets the new values.
		db.update(info,"taskUrl=\""+escape(info.getTaskUrl())+"\"");
	}

}
