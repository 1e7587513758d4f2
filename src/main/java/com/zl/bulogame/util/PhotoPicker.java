/*
 * Runs a slide-up menu that lets the user take a photo or pick one from the gallery, then hands
 * the resulting file to a callback. show stores the PickOptions and slides the menu in, and a
 * button click then starts the camera or gallery activity. The host activity must forward
 * onActivityResult and onKeyDown here. Camera shots get EXIF rotation and JPEG compression, and
 * either source may go through CropImage before PickCallback.onBack receives the bitmap and path.
 * photoFile, photoUri and options carry state across these activity round trips.
 */
package com.zl.bulogame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zl.bulogame.crop.CropImage;
import com.zl.bulogame.jianhaoyly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoPicker implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	private static final int REQUEST_GALLERY = 38;
	private static final int REQUEST_CAMERA = 39;
	private static final int REQUEST_CROP = 40;

	public interface PickCallback{
		public void onBack(Bitmap bm , String path);
	}

	/**
	 * Crop frame ratio and output size in pixels, handed to CropImage as aspectX, aspectY, outputX
	 * and outputY; the defaults give a 200 by 200 square.
	 */
	public static class CropOptions {
		int aspectX = 1;
		int aspectY = 1;
		int outputWidth = 200;
		int outputHeight = 200;
		
		public CropOptions() {}		
		
		public CropOptions(int aspectX, int aspectY, int outputWidth, int outputHeight) {
			this.aspectX = aspectX;
			this.aspectY = aspectY;
			this.outputWidth = outputWidth;
			this.outputHeight = outputHeight;
		}
	}


	/**
	 * Builder-style settings for one pick. outputSize bounds the decoded image through
	 * calculateSampleSize, and scale is passed to the camera intent.
	 */
	public static class PickOptions {
		PickCallback callback;
		boolean returnBitmap = true;
		boolean crop = true;
		boolean scale = true;
		int outputSize = 720;
		CropOptions cropOptions = new CropOptions();

		public PickOptions setCallback(PickCallback callback) {
			this.callback = callback;
			return this;
		}

		public PickOptions setCrop(boolean crop) {
			this.crop = crop;
			return this;
		}

		public PickOptions setReturnBitmap(boolean returnBitmap) {
			this.returnBitmap = returnBitmap;
			return this;
		}

		public PickOptions setCropOptions(CropOptions cropOptions) {
			this.cropOptions = cropOptions;
			return this;
		}
		
		
	}

	private String TAG = "PhotoUtil";

	private Button albumButton, cameraButton, cancelButton;
	/**
	 * Package-private so MenuHideListener can hide the overlay.
	 */
	LinearLayout selectLayout;
	private LinearLayout menuLayout;
	private TextView titleView;

	private Activity activity;
	private Context context;

	/**
	 * Temp file holding the current photo; compressPhoto replaces it, and a cancelled camera,
	 * gallery or crop step deletes it.
	 */
	private File photoFile;

	private Uri photoUri;

	private PickOptions options;

	private PickOptions defaultOptions;

	/**
	 * selectLayout and the three buttons are dereferenced right away, so the activity's content
	 * must already hold them.
	 */
	public PhotoPicker(Activity act) {
		activity = act;
		context = activity.getApplicationContext();
		
		selectLayout = (LinearLayout) activity.findViewById(R.id.select_pic_ll);
		
		menuLayout = (LinearLayout) selectLayout.findViewById(R.id.layout_select_menu);
		titleView = (TextView) selectLayout.findViewById(R.id.txt_from_title);
		
		albumButton = (Button) selectLayout.findViewById(R.id.btn_pic_from_album);
		cameraButton = (Button) selectLayout.findViewById(R.id.btn_pic_from_camera);
		cancelButton = (Button) selectLayout.findViewById(R.id.btn_cancel);
		cameraButton.setOnClickListener(this);
		albumButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// onTouch consumes every touch on the overlay, so taps do not reach the views behind the
		// open menu.
		selectLayout.setOnTouchListener(this);
		defaultOptions = new PickOptions();
	}
	
	public void setTitle(String title){
		if(titleView.getVisibility() == View.GONE)
			titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		
	}
	
	public void show(PickOptions options){
		// A null argument falls back to the shared defaultOptions instance.
		if(options == null){
			this.options = defaultOptions;
		}else{
			this.options = options;
		}
		showMenu();
	}

	private void showMenu(){
		// Only animates when the overlay is hidden, so repeated show calls do not restart the
		// slide. The Y offset runs from 1 to 0 of the menu's own height over 500 ms, moving it up
		// from below.
		if (selectLayout.getVisibility() == View.GONE) {
			selectLayout.setVisibility(View.VISIBLE);
			AnimationSet menuInAnim = new AnimationSet(true);
			TranslateAnimation menuTran = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			menuTran.setDuration(500);
			menuInAnim.addAnimation(menuTran);
			menuLayout.startAnimation(menuInAnim);
			
		}
	}
	
	private void hideMenu(){
		AnimationSet menuOutAnim = new AnimationSet(true);
		// Reverse of showMenu: Y goes from 0 to 1 of the menu height, sliding it down before
		// MenuHideListener sets the overlay GONE.
		TranslateAnimation menuTran = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		menuTran.setDuration(500);

		menuOutAnim.addAnimation(menuTran);
		menuLayout.startAnimation(menuOutAnim);
		

		menuTran.setAnimationListener(new MenuHideListener(this));
	}
	
	private void startCrop(Uri intentUri,Uri outPutUri){
		// Camera shots pass the same uri as input and output, so the crop overwrites the
		// compressed file; gallery picks crop into a new temp file.
		Intent intent = new Intent(activity, CropImage.class);
		Bundle b = new Bundle();
		b.putInt("aspectX", options.cropOptions.aspectX);
		b.putInt("aspectY", options.cropOptions.aspectY);
		b.putInt("outputX", options.cropOptions.outputWidth);
		b.putInt("outputY", options.cropOptions.outputHeight);
		intent.putExtra("output", outPutUri);
		intent.setDataAndType(intentUri, "image/jpeg");
		intent.putExtras(b);
		activity.startActivityForResult(intent,REQUEST_CROP);
	}
	
	private void startCamera(Uri output){
    	   // EXTRA_OUTPUT makes the camera write the image to photoFile, so the camera branch of
    	   // onActivityResult reads that file and never the returned intent.
    	   final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
    	   intent.putExtra("scale", options.scale);
    	   intent.putExtra("noFaceDetection", true);
    	   intent.putExtra(MediaStore.EXTRA_OUTPUT,  output);
    	   activity.startActivityForResult(intent, REQUEST_CAMERA);    	         	     
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Bitmap bm = null;
		switch (requestCode) {
		case REQUEST_CAMERA:// 拍照
			if (resultCode == Activity.RESULT_OK) {
				// compressPhoto swaps photoFile and photoUri for a rotated JPEG copy before the
				// crop reads them. Without crop the callback gets a null bitmap, whatever
				// returnBitmap says.
				compressPhoto(options.outputSize);
				if(options.crop){
					startCrop(photoUri, photoUri);
				}else{			
					options.callback.onBack(null,photoFile.getPath());
				}
			} else {
				//取消了拍照，清除文件
				if(photoFile!= null && photoFile.exists()){
					photoFile.delete();
					photoFile = null;
				}
			}
			break;
		case REQUEST_GALLERY:// 相册
			if (resultCode == Activity.RESULT_OK) {
				if(!options.crop){
					// The picked image goes through Tools.saveCompressedUri into a fresh .png temp
					// file, and the callback fires only if that file then exists.
					Uri galleryUri = data.getData();
					photoFile = StorageUtils2.createTempFile(context,".png");
					Tools.saveCompressedUri(context, photoFile, galleryUri);
					if(photoFile != null && photoFile.exists()){
						if(options.returnBitmap){
							bm = decodeBitmap(photoFile, options.outputSize);
							options.callback.onBack(bm , photoFile.getPath());						
						}else{
							options.callback.onBack(null , photoFile.getPath());	
						}
							
					}else{
						photoFile = null;
					}	
				}else{
					// With crop on, the callback waits for the REQUEST_CROP result, which reads
					// the cropped image from this new temp file.
					Uri galleryUri = data.getData();
					photoFile = StorageUtils2.createTempFile(context,".png");
					startCrop(galleryUri,Uri.fromFile(photoFile));
				}								
			} else {
				//取消了选择照片，清除文件
				if(photoFile!= null && photoFile.exists()){
					photoFile.delete();
					photoFile = null;
				}
			}			
			break;
			
		case REQUEST_CROP://裁剪后的图片信息
			if(resultCode == Activity.RESULT_OK) {	
				// photoFile here is the crop output set by the camera or gallery branch;
				// returnBitmap decides whether it is also decoded, bounded by outputSize.
				if(photoFile != null && photoFile.exists()){
					if(options.returnBitmap){
						bm = decodeBitmap(photoFile, options.outputSize);					
						options.callback.onBack(bm ,photoFile.getPath());
					}else{			
						options.callback.onBack(null ,photoFile.getPath());					
					}								
				}else{
					photoFile = null;
				}	
				
			} else {
				//取消了裁剪图片，清除文件
				if(photoFile!= null && photoFile.exists()){
					photoFile.delete();
					photoFile = null;
				}
			}			
			
			break;
		default:
			break;
		}

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true tells the host that Back was consumed by closing the open menu.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (cameraButton == v) {		
			photoFile = StorageUtils2.createTempFile(context,".png");
			photoUri = Uri.fromFile(photoFile);    
	    	   startCamera(photoUri);//绑定一个uri 相机把照片存到绑定的这个位置
	    	   hideMenu();
			return;
		} else if (albumButton == v) {
			// 从相册中去获取		
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);			
			// a pick given up deletes photoFile: not the file of the photo picked before
			photoFile = null;
			activity.startActivityForResult(intent, REQUEST_GALLERY);
			hideMenu();	
		} else if (cancelButton == v) {
			hideMenu();
		}
	}
	
	private void compressPhoto(int outputSize){
		// A missing photoFile skips the whole step. The rotation is read from the original file
		// before decoding, since the decoded bitmap carries no EXIF data, and it is then baked
		// into the pixels of the new file.
		if(photoFile != null && photoFile.exists()){
			Bitmap bm = null;
			FileOutputStream fos = null;
			try {
				int exifRotate = readExifRotation(photoFile.getAbsolutePath());
				bm = decodeBitmap(photoFile, outputSize);
				if(exifRotate > 0 ){
					Bitmap rotated = rotateBitmap(exifRotate, bm);
					// createBitmap may return the source bitmap itself, which must not be recycled
					// while still in use.
					if (rotated != bm)
						bm.recycle();
					bm = rotated;
				}
				File f = StorageUtils2.createTempFile(context,".jpg");
				fos = new FileOutputStream(f);
				if(fos!= null){
					// The original is deleted only after this write, so any exception before it
					// leaves photoFile pointing at the original; the finally block then recycles
					// the working bitmap.
					bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
				}						
				photoFile.delete();					
				photoFile = f;
				photoUri = Uri.fromFile(photoFile);			
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bm != null && !bm.isRecycled())
					bm.recycle();
			}			
		}
	}
	
	private static Bitmap decodeBitmap(File file,int maxSize) {
		// Returns null for a missing file. The first decode reads only the dimensions without
		// allocating pixels, so the sample size is known before the real decode.
		if(!file.exists()){
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opt);
		int width = opt.outWidth;
		int height = opt.outHeight;
		opt.inSampleSize = calculateSampleSize(width, height, maxSize, maxSize);
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		opt.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(file.getPath(), opt);
		return bm;
	}
	
	public static int calculateSampleSize(int srcWidth, int srcHeight,
			int aimWidth, int aimHeight) {
		int sampleSize = 1;
		// Each pass doubles sampleSize and divides the sizes by the new total; a side no more than
		// 200 pixels over the target is left alone. Example, 3000 by 2000 to 720: sampleSize 2
		// gives 1500 by 1000, sampleSize 4 gives 375 by 250, so 4 is returned. A width of 800
		// stays at 1, since 800 is under 920.
		while (srcWidth > aimWidth && srcWidth >= aimWidth + 200) {
			sampleSize *= 2;
			srcWidth /= sampleSize;
			srcHeight /= sampleSize;
		}
		while (srcHeight > aimHeight && srcHeight >= aimHeight + 200) {
			sampleSize *= 2;
			srcWidth /= sampleSize;
			srcHeight /= sampleSize;
		}

		return sampleSize;
	}
	
	public static Bitmap rotateBitmap(int rotate, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		// With the matrix applied, createBitmap sizes the output to the rotated bounds, so a 90 or
		// 270 turn swaps width and height.
		Bitmap rotaBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return rotaBitmap;
	}
	
	public static int readExifRotation(String imgPath){
		// Maps EXIF orientation to 90, 180 or 270 degrees; normal, mirrored, missing or unreadable
		// orientation yields 0.
		int rotate = 0;
		ExifInterface exif;
		try {
			exif = new ExifInterface(imgPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch(orientation){
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
