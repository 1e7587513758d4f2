/*
 * Activity that shows a bitmap under a crop highlight, then crops it, optionally scales it, and
 * writes the result to the output URI. onCreate reads the source bitmap and options from the
 * intent extras, falls back to decoding the intent's data URI, and finishes at once if no bitmap
 * can be obtained. Loading runs LoadImageJob on a new thread behind a progress dialog through
 * BackgroundTask, which posts its finisher back through the shared handler. cropAndSave runs at
 * most once, guarded by cropInProgress, which CropImageView also reads so it stops handling
 * touches.
 */
package com.zl.bulogame.crop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.zl.bulogame.util.Tools;
import com.zl.bulogame.jianhaoyly.R;

import java.io.IOException;
import java.io.InputStream;

public class CropImage extends MonitoredActivity {
	int aspectX;
	int aspectY;
	/**
	 * Created on the thread that creates the activity, so posts from BackgroundTask run there.
	 */
	final Handler handler = new Handler();
	private int outputX;
	private int outputY;
	private boolean scaleEnabled;// 缩放
	private boolean scaleUpIfNeeded = true;
	Bitmap sourceBitmap;
	CropHighlightView cropHighlight;
	boolean cropInProgress;
	boolean finishing = false;
	private Uri outputUri;
	CropImageView imageView;
	Runnable setupTask = new CropSetupTask(this);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 去除标题
		setContentView(R.layout.cropimage);
		imageView = (CropImageView) findViewById(R.id.image);
		// Lets the view cast back to this activity and read cropInProgress.
		imageView.cropActivity = this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			sourceBitmap = (Bitmap) extras.getParcelable("data");
			aspectX = extras.getInt("aspectX");
			aspectY = extras.getInt("aspectY");
			// getInt yields 0 for a missing key, and 0 in either output size means no fixed output
			// size in cropAndSave.
			outputX = extras.getInt("outputX");
			outputY = extras.getInt("outputY");
			scaleEnabled = extras.getBoolean("scale", true);
			outputUri = extras.getParcelable("output");
			scaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", true);
		}

		// A recycled bitmap is treated as missing, and the image is decoded from the intent's data
		// URI instead.
		if (sourceBitmap == null||(sourceBitmap!=null&&sourceBitmap.isRecycled())) {
			InputStream is = null;
			try {
				Uri uri = intent.getData();
				is = getContentResolver().openInputStream(uri);
				sourceBitmap = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				// decodeStream returns null for data it cannot decode, so that case also ends in
				// finish below.
				sourceBitmap = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (sourceBitmap == null) {
			finish();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.discard).setOnClickListener(new DiscardClickListener(this));
			findViewById(R.id.save).setOnClickListener(new SaveClickListener(this));
			loadImage();
		}

	}

	private void loadImage() {
		if (!isFinishing()) {
			imageView.setImageBitmapResetBase(sourceBitmap, true);
			showProgressAndRun(this, null,
					"正在载入图片", new LoadImageJob(this),
					handler);

		}
	}

	private static void showProgressAndRun(MonitoredActivity activity,
										   String title, String message, Runnable job, Handler handler) {
		// Indeterminate and not cancelable by the user; it stays up until BackgroundTask's
		// finisher runs.
		ProgressDialog dialog = ProgressDialog
				.show(activity, title, message, true, false);
		new Thread(new BackgroundTask(activity, job, dialog, handler)).start();
	}

	final void cropAndSave() {
		// Nothing to do before a highlight exists, and a second call while a crop is running is
		// ignored.
		if (cropHighlight == null || cropInProgress) {
			return;
		}
		cropInProgress = true;
		Bitmap b;
		// Without a fixed output size, or with scaling on, the crop rectangle is copied at its own
		// size, then resized only when both output sizes are set.
		if (outputX == 0 || outputY == 0 || scaleEnabled) {
			Rect r = cropHighlight.getCropRect();
			int width = r.width();
			int height = r.height();
			b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(b);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(sourceBitmap, r, dstRect, null);
			imageView.clear();
			// The source is recycled right after drawing, so it cannot be drawn again;
			// cropInProgress keeps a second call from trying.
			sourceBitmap.recycle();
			if (outputX != 0 && outputY != 0 && scaleEnabled)
				b = resizeAndCrop(new Matrix(), b, outputX, outputY,
						scaleUpIfNeeded, true);
		} else {
			b = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(b);
			Rect r = cropHighlight.getCropRect();

			Rect dstRect = new Rect(0, 0, outputX, outputY);

			// Centers without scaling: a 300x200 crop into 200x200 gives dx 50 and dy 0, so 50 px
			// are cut from each side of the source; a 100x100 crop into 200x200 gives dx -50, so
			// the destination shrinks to a centered 100x100 and the rest of b stays unpainted.
			int dx = (r.width() - dstRect.width()) / 2;
			int dy = (r.height() - dstRect.height()) / 2;
			r.inset(Math.max(0, dx), Math.max(0, dy));
			dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));

			canvas.drawBitmap(sourceBitmap, r, dstRect, null);

			imageView.clear();
			sourceBitmap.recycle();
		}

		imageView.setImageBitmapResetBase(b, true);
		imageView.center(true, true);
		imageView.highlights.clear();

		// Empty: the image goes only to outputUri, and the result intent carries no data.
		Bundle extras = new Bundle();

		Tools.saveBitmapToUri(getApplicationContext(), outputUri, b);

		setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(
				extras));
		finish();
	}

	/**
	 * Fits b to exactly desWidth x desHeight. When upscaling is off and b is smaller in a
	 * dimension, the part that fits is centered without scaling: b 100x300 into 200x200 takes
	 * source (0,50,100,250) and draws it at (50,0,150,200). Otherwise b is scaled to cover the
	 * target and cropped about its center: b 400x200 into 100x100 is wider than the target, so it
	 * scales by height to 0.5, giving 200x100, then a 100x100 crop starts at x 50.
	 */
	private static Bitmap resizeAndCrop(Matrix matrix, Bitmap b, int desWidth,
										int desHeight, boolean scaleUp, boolean recycle) {
		Bitmap newBitmap = b;
		int dx = b.getWidth() - desWidth;
		int dy = b.getHeight() - desHeight;
		boolean scaleDown = dx < 0 || dy < 0;
		if (!scaleUp && scaleDown) {
			newBitmap = Bitmap.createBitmap(desWidth, desHeight,
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(newBitmap);
			int cropLeft = Math.max(0, dx / 2);
			int cropTop = Math.max(0, dy / 2);
			Rect r = new Rect(cropLeft, cropTop, Math.min(desWidth,
					b.getWidth())
					+ cropLeft, Math.min(desHeight, b.getHeight())
					+ cropTop);
			int left = (desWidth - r.width()) / 2;
			int top = (desHeight - r.height()) / 2;
			Rect desRect = new Rect(left, top, desWidth - left, desHeight
					- top);
			canvas.drawBitmap(b, r, desRect, null);
			if (recycle) {
				b.recycle();
			}
		} else {
			float bWidth = b.getWidth();
			float bHeight = b.getHeight();
			Matrix m = null;
			if (bWidth / bHeight > (float) desWidth / desHeight) {
				float scale = desHeight / bHeight;
				// A scale between 0.9 and 1.0 is not applied; such a bitmap keeps its size and
				// only the center crop below trims it.
				if (scale < 0.9F || scale > 1.0F) {
					matrix.setScale(scale, scale);
					m = matrix;
				}
			} else {
				float scale = desWidth / bWidth;
				if (scale >= 0.9F && scale <= 1.0F)
					scale = 1.0F;
				if (scale != 1.0F) {
					matrix.setScale(scale, scale);
					m = matrix;
				}
			}

			Bitmap tb = null;
			if (m != null) {
				tb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						m, true);
			} else {
				tb = b;
			}

			if (recycle && tb != b) {
				b.recycle();
			}

			int cropLeft = (tb.getWidth() - desWidth);
			int cropTop = (tb.getHeight() - desHeight);
			if (cropLeft < 0)
				cropLeft = 0;
			if (cropTop < 0)
				cropTop = 0;
			newBitmap = Bitmap.createBitmap(tb, cropLeft / 2, cropTop / 2,
					desWidth, desHeight);
			// tb is recycled only if it is not the returned bitmap and either recycling was
			// requested or tb was created here, so the caller's b survives when recycle is false.
			if (newBitmap != tb)
				if (recycle || tb != b)
					tb.recycle();
		}
		return newBitmap;
	}

	/**
	 * Runs a job on a background thread and afterwards posts finishAction to the given handler. It
	 * registers itself for the activity's lifecycle: the dialog is hidden on stop and shown again
	 * on start, and on destroy finishAction runs at once and any copy still queued is removed.
	 */
	static class BackgroundTask extends MonitoredActivity.LifecycleListener implements Runnable {
		final MonitoredActivity activity;
		final ProgressDialog progressDialog;
		private final Runnable finishAction = new BackgroundTaskFinisher(this);
		private final Runnable task;
		private final Handler handler;

		public BackgroundTask(MonitoredActivity monitored, Runnable task,
							  ProgressDialog dialog, Handler handler) {
			activity = monitored;
			progressDialog = dialog;
			this.task = task;
			activity.addLifecycleListener(this);
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				task.run();
			} finally {
				// Posted in finally so the finisher runs even if the job throws.
				handler.post(finishAction);
			}
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			finishAction.run();
			handler.removeCallbacks(finishAction);
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			progressDialog.hide();
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			progressDialog.show();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
