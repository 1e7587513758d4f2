package com.zl.bulogame.crop;

/**
 * Ends a CropImage.BackgroundTask on the UI thread: stops following the activity and closes the
 * progress dialog if it is still attached to a window.
 */
class BackgroundTaskFinisher implements Runnable {
	private final CropImage.BackgroundTask task;

	BackgroundTaskFinisher(CropImage.BackgroundTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.removeLifecycleListener(task);
		if (task.progressDialog.getWindow() != null) {
			task.progressDialog.dismiss();
		}
	}
}
