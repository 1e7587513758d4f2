/*
 * Shows a user's profile header and photo grid, and lets the profile's owner add and delete
 * photos. onCreate compares the Intent's Userinfo with the logged-in user from Global to set
 * isOwner, then initUI fills the header and copies the user's photos into the photos list that
 * MyAdapter draws. For the owner, a tap on the trailing add cell opens PhotoPicker, whose callback
 * hands the chosen file to uploadPhotoWall. The right title button toggles editMode: in that mode
 * taps mark photos, and leaving it sends the marked ids to the server through deletePhoto. Upload
 * and delete results update photos, the local database and the progress overlay.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zl.bulogame.auth.PhotoUploader;
import com.zl.bulogame.data.UserDao;
import com.zl.bulogame.util.InlineJsonHandler;
import com.zl.bulogame.util.PhotoPicker;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.util.Tools;
import com.zl.bulogame.util.ViewRecycler;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;

import net.tsz.afinal.FinalDb;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the title buttons, header and face image, and as the grid's
 * item listener.
 */
public class PhotoWall extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	GridView gridView;
	private TitleBar titleBar;
	private ImageView faceImage;
	private TextView nicknameText;
	private TextView genderText;
	private TextView signText;
	private TextView emptyText;
	private OfflineView offlineDialog;
	private DisplayImageOptions photoOptions;
	private DisplayImageOptions faceOptions;
	/**
	 * Working copy of the shown user's photos; adapter positions index into it, and position
	 * photos.size() is the owner's add cell.
	 */
	List<Photo> photos;
	RelativeLayout headerLayout;
	private Userinfo user;
	/**
	 * True while photos can be marked for deletion; flipped by the right title button and reset by
	 * unedit.
	 */
	private boolean editMode;
	MyAdapter adapter;
	/**
	 * Set in onCreate when the shown user's uid matches the logged-in user's; it adds the add cell
	 * and keeps the edit button.
	 */
	private boolean isOwner;
	LinearLayout emptyLayout;
	private PhotoPicker picker;
	private PhotoPicker.PickOptions pickOptions;
	LinearLayout progressLayout;
    TextView progressText;
	// async-http 1.4.4 holds a response handler only weakly while its answer waits for the main thread: the last one is kept here
	JsonHttpResponseHandler pending;
	/**
	 * Held in a field so the uploader outlives the uploadPhotoWall call; each upload replaces it.
	 */
	PhotoUploader photoUploader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call comes first.
		super.requestWindowFeature(1);
		super.setContentView(R.layout.activity_photo_wall);
		photoOptions = buildImageOptions();
		faceOptions = buildFaceOptions();
		photos = new ArrayList<Photo>();
		picker = new PhotoPicker(this);
		// Asks the picker for a path only, uncropped; pickCallback then uploads the file at that
		// path.
		pickOptions = new PhotoPicker.PickOptions().setReturnBitmap(false)
				.setCrop(false).setCallback(pickCallback);
		titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		titleBar.getTitle().setText("照片墙");
		titleBar.getLeftButton().setText("返回");
		titleBar.getRightButton().setText("编辑");
		titleBar.getLeftButton().setOnClickListener(this);
		titleBar.getRightButton().setOnClickListener(this);
		nicknameText = (TextView) findViewById(R.id.txt_nickname);
		genderText = (TextView) findViewById(R.id.txt_gender);
		signText = (TextView) findViewById(R.id.txt_sign);
		emptyText = (TextView) findViewById(R.id.txt_empty);
		emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
		offlineDialog = (OfflineView) findViewById(R.id.alert_offline_dialog);
		gridView = (GridView) findViewById(R.id.gv_photo_wall);
		gridView.setOnItemClickListener(this);
		faceImage = (ImageView) findViewById(R.id.iv_face);
		headerLayout = (RelativeLayout) findViewById(R.id.layout_photowall_header);
		faceImage.setOnClickListener(this);
		progressLayout = (LinearLayout) this.findViewById(R.id.progress_ll);
        progressText = (TextView) progressLayout.findViewById(R.id.show_tv);
        // 为了屏蔽进度条底部的一些事件
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
		
		// A missing extra or a missing logged-in user both fall into the viewer branch.
		user = getIntent().getParcelableExtra("Userinfo");
		Userinfo local = Global.get().getUserinfo();
		if (user != null && local != null && user.getUid() == local.getUid()) {
			isOwner = true;
			headerLayout.setOnClickListener(this);
			emptyText.setText("你还没有添加任何照片");
			initUI();
		} else {
			isOwner = false;
			// With the right button hidden, a viewer can never enter edit mode.
			titleBar.getRightButton().setVisibility(View.INVISIBLE);
			emptyText.setText("TA还没有添加任何照片");
			initUI();
		}
	}
	 /**
	  * Receives the picker's result; only the path is used, since pickOptions turns off the
	  * returned bitmap.
	  */
	 PhotoPicker.PickCallback pickCallback = new PhotoPicker.PickCallback() {

		    @Override
		    public void onBack(Bitmap bitmap, String imagePath) {
		    	uploadPhotoWall(new File(imagePath));
		    }
		};

	/**
	 * Leaves edit mode and clears every selection flag, then redraws so the delete buttons
	 * disappear.
	 */
	final void unedit() {
		editMode = false;
		List<Photo> local = photos;
		for (Photo p : local) {
			p.setSelected(false);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		if (view == titleBar.getLeftButton()) {
			finish();
		} else if (view == titleBar.getRightButton()) {
			// One press enters edit mode and the next leaves it; leaving is what sends the marked
			// photos to deletePhoto.
			editMode = (editMode == true ? false : true);
			if (editMode) {
				titleBar.getRightButton().setText("删除");
				adapter.notifyDataSetChanged();
			} else {
				titleBar.getRightButton().setText("编辑");
				// editMode is already false here, so the redraw that deletePhoto later triggers
				// shows no delete buttons.
				deletePhoto();
			}
		} else if (view == headerLayout) {
			// The header is made clickable only for the owner, so only the owner can open the skin
			// image full screen.
			if (!TextUtils.isEmpty(user.getSkin())) {
				String[] imagesUrls = new String[] { user.getSkin() };
				Intent intent = new Intent();
				intent.setClass(PhotoWall.this, HDImagePreview.class);
				intent.putExtra("images", imagesUrls);
				intent.putExtra("position", 0);
				startActivity(intent);
			}
		} else if (view == faceImage) {
			if (user != null && !TextUtils.isEmpty(user.getFace())) {
				String[] imagesUrls = new String[] { user.getFace() };
				Intent intent = new Intent();
				intent.setClass(PhotoWall.this, HDImagePreview.class);
				intent.putExtra("images", imagesUrls);
				intent.putExtra("position", 0);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id) {
		if (!editMode) {
			// Position photos.size() is the add cell, which exists only for the owner, so only the
			// owner reaches the picker.
			if (photos.size() == position) {
				picker.setTitle("添加照片");
				picker.show(pickOptions);
			} else {
				if (photos.size() > 0) {
					// All photo URLs are passed so the preview can page through them, starting at
					// the tapped one.
					String[] imagesUrls = new String[photos.size()];
					for (int i = 0; i < photos.size(); i++)
						imagesUrls[i] = photos.get(i).getUrl();
					Intent intent = new Intent();
					intent.setClass(PhotoWall.this, HDImagePreview.class);
					intent.putExtra("images",
							imagesUrls);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			}
		} else {
			// In edit mode the add cell ignores taps; a photo tap toggles its selected flag and
			// swaps only this cell's icon instead of redrawing the grid.
			if (photos.size() != position) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				Photo photo = photos.get(position);
				if (photo.isSelected()) {
					viewHolder.deleteButton
							.setImageResource(com.zl.bulogame.jianhaoyly.R.drawable.refresh_success);
				} else {
					viewHolder.deleteButton
							.setImageResource(com.zl.bulogame.jianhaoyly.R.drawable.unfollow_enable);
				}
				photo.setSelected(photo.isSelected() ? false : true);
			}
		}
	}

	void initUI() {
		if (user != null) {
			nicknameText.setText(user.getNickname());
			signText.setText(user.getSignature());
			// The text is the age; gender decides only the icon and background below.
			genderText.setText("" + user.getAge());
			// Gender 1 gets the ic_user_male styling; any other value gets the other icon and
			// background.
			if (user.getGender() == 1) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_user_male);
				// setCompoundDrawables draws nothing without bounds, so the drawable is given its
				// intrinsic size.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				genderText.setCompoundDrawablePadding(6);
				genderText.setCompoundDrawables(drawable, null, null, null);
				genderText.setBackgroundResource(R.drawable.bg_user_info_male);
				genderText.setPadding(10, 2, 10, 2);
			} else {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_user_famale);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				genderText.setCompoundDrawablePadding(6);
				genderText.setCompoundDrawables(drawable, null, null, null);
				genderText
						.setBackgroundResource(R.drawable.bg_user_info_famale);
				genderText.setPadding(10, 2, 10, 2);
			}
			if (!TextUtils.isEmpty(user.getFace())) {
				ImageLoader.getInstance().displayImage(user.getFace(),
						faceImage, faceOptions);
			}
			if (!TextUtils.isEmpty(user.getSkin())) {
				// The skin is decoded at the header's current width on both sides and set as the
				// header background once loaded.
				ImageSize imageSize = new ImageSize(headerLayout.getWidth(),
						headerLayout.getWidth());
				ImageLoader.getInstance().loadImage(user.getSkin(), imageSize,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								headerLayout
										.setBackgroundDrawable(new BitmapDrawable(
												loadedImage));
							}
						});
			}
			if (photos.size() > 0) {
				photos.clear();
			}
			// The user's photos are copied into this activity's own list, so later clears and
			// removals on photos leave user.getPhotos() as it was.
			photos.addAll(user.getPhotos());
			adapter = new MyAdapter();
			gridView.setAdapter(adapter);
			// The owner always sees the grid, even when it is empty, so the add cell stays
			// reachable; a viewer with no photos sees the empty message instead.
			if (isOwner) {
				emptyLayout.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			} else {
				if (photos.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					emptyLayout.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	private DisplayImageOptions buildImageOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	private DisplayImageOptions buildFaceOptions() {
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheOnDisc()
				.showStubImage(R.drawable.btn_default_face_selector)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The picker gets each key first; if it consumes the key, nothing else sees it.
		if (picker.onKeyDown(keyCode, event)) {
			return true;
		}
		// While the offline view is shown, its answer alone decides whether the key is consumed.
		if (offlineDialog.getVisibility() == View.VISIBLE) {
			return offlineDialog.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(picker != null){
			// Passes each result on to the picker, which handles the picks started by picker.show.
			picker.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photos != null) {
			photos.clear();
		}
		// Releases the grid's views through ViewRecycler after the list is emptied, then requests
		// a garbage collection.
		ViewRecycler.recycle(gridView);
		System.gc();
	}

	/**
	 * Caches a cell's three child views; it is stored as the cell's tag so onItemClick can reach
	 * the tapped cell's delete button.
	 */
	class ViewHolder {
		ImageView photoImage;
		ImageView deleteButton;
		LinearLayout addLayout;

		public ViewHolder(View view) {
			photoImage = (ImageView) view.findViewById(R.id.iv_photo);
			deleteButton = (ImageView) view.findViewById(R.id.btn_del);
			addLayout = (LinearLayout) view.findViewById(R.id.layout_add);
		}
	}

	/**
	 * Last nonzero width measured for any thumbnail view, shared by all cells; it stays 0 until
	 * one has been laid out.
	 */
	int thumbWidth;

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The owner gets one extra trailing cell for adding photos: for example, 3 photos give
			// 4 cells, and position 3 is the add cell.
			return isOwner ? photos.size() + 1 : photos.size();
		}

		@Override
		public Object getItem(int position) {
			// The add cell's item is a fresh, empty Photo.
			return isOwner ? (position == photos.size() ? new Photo()
					: photos.get(position)) : photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A new cell view is inflated on every call, and its holder is attached as the tag.
			convertView = LayoutInflater.from(PhotoWall.this).inflate(
					R.layout.photo_wall_item, null);
			ViewHolder viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
			// Every part is reset first, then the add-cell branch or the photo branch turns on
			// what it needs.
			viewHolder.addLayout.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.photoImage.setVisibility(View.VISIBLE);
			if (position == photos.size()) {
				viewHolder.addLayout.setVisibility(View.VISIBLE);
				viewHolder.photoImage.setImageBitmap(null);
			} else {
				Photo photo = photos.get(position);
				ImageLoader.getInstance().displayImage(photo.getUrl(),
						viewHolder.photoImage, photoOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								ImageView imageView = (ImageView) view;
								if (imageView.getWidth() > 0) {
									thumbWidth = imageView.getWidth();
								}
								// Bitmaps at least as wide as the cell are cropped to fill it, and
								// narrower ones are shown unscaled in the middle. With thumbWidth
								// 240, an 800-wide bitmap is cropped and a 180-wide one is
								// centered. While thumbWidth is still 0, every bitmap is cropped.
								if (loadedImage.getWidth() >= thumbWidth) {
									imageView
											.setScaleType(ImageView.ScaleType.CENTER_CROP);
								} else {
									imageView.setScaleType(ImageView.ScaleType.CENTER);
								}
								imageView.setImageBitmap(loadedImage);
							}
						});
				// A redraw shows the photo's own selection, as a tap on it set it.
				viewHolder.deleteButton.setImageResource(photo.isSelected()
						? com.zl.bulogame.jianhaoyly.R.drawable.unfollow_enable
						: com.zl.bulogame.jianhaoyly.R.drawable.refresh_success);
				// Delete marks are shown only in edit mode.
				if (editMode) {
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.deleteButton.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Uploads a picked image file; the callbacks drive the progress overlay and delete the file
	 * whether the upload succeeds or fails.
	 */
	public void uploadPhotoWall(final File faceFile) {
		photoUploader = new PhotoUploader(this);
		photoUploader.uploadAlbumImage(faceFile, new PhotoUploader.UploadCallback() {

			@Override
			public void start() {
				progressText.setText("正在上传...");
                progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(Photo photo) {
				// The new photo is added to the shown list, to the logged-in user's list in Global
				// and to the local store via UserDao.
				photos.add(photo);
				Global.get().getUserinfo().getPhotos().add(photo);
				new UserDao(PhotoWall.this).savePhoto(photo);
				// Only initUI hides the grid, for a viewer with no photos; this shows it again
				// once there is a photo.
				if (gridView.getVisibility() == View.GONE) {
					gridView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				ToastUtil.show(PhotoWall.this, "上传成功");
                progressLayout.setVisibility(View.GONE);
				if (faceFile != null && faceFile.exists()) {
					faceFile.delete();
				}
			}

			@Override
			public void failure(int statusCode, String result) {
				if (faceFile != null && faceFile.exists()) {
					faceFile.delete();
				}
				// Only statusCode -1 gets a toast; any other failure just hides the overlay.
				if (statusCode == -1) {
					ToastUtil.show(PhotoWall.this, "网络不给力额..");
				}
                progressLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Deletes every selected photo in one request; with no network, or with nothing selected, it
	 * shows a toast and clears the selection via unedit.
	 */
	public void deletePhoto() {
		if (Tools.isNetworkAvailable((Context) this)) {
			StringBuilder builder = new StringBuilder();
			List<Photo> local = photos;
			for (Photo photo : local) {
				if (photo.isSelected()) {
					// Ids are joined with a trailing bar, so selecting photos 12 and 37 gives
					// "12|37|".
					builder.append(photo.getPhotoId()).append("|");
				}
			}
			if (builder.length() == 0) {
				unedit();
				ToastUtil.show(PhotoWall.this, "删除失败,您还没有选中一张图片");
			} else {
				AsyncHttpClient client = new AsyncHttpClient();
				client.setCookieStore(Global.get().getCookie());
				RequestParams params = new RequestParams();
				params.put("id", builder.toString());
				client.setCookieStore(Global.get().getCookie());
				client.get("http://api.example:5172/user/photo/delphotow", params,
						pending = new InlineJsonHandler() {
							
							// Stays -1 unless the server answers ret 0; onFinish reads it to
							// choose between a plain redraw and unedit.
							int status = -1;

							@Override
							public void onStart() {
								progressText.setText("正在删除...");
                                progressLayout.setVisibility(View.VISIBLE);
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
								try {
									int ret = json.getInt("ret");
									if (ret == 0) {
										int i;
										// Selected photos are keyed by photoId so the removal loop
										// can test membership; that loop runs backwards so
										// removing index i doesn't shift the entries still to be
										// checked.
										SparseArray<Photo> dels = new SparseArray<Photo>();
										for (i = 0; i < photos.size(); i++) {
											if (photos.get(i).isSelected()) {
												dels.put(photos.get(i).getPhotoId(), photos.get(i));
											}
										}
										for (i = photos.size() - 1; i >= 0; i--) {
											if (dels.indexOfKey(photos.get(i).getPhotoId()) >= 0) {
												photos.remove(i);
											}
										}
										// Each removed photo's row is deleted from the FinalDb
										// store by its photoId.
										FinalDb db = FinalDb.create(getApplicationContext());
										for (int n = 0; n < dels.size(); n++) {
											db.deleteByWhere(Photo.class,"photoId ="+ dels.valueAt(n).getPhotoId());
										}
										status = 0;
									} else if (ret != 2) {
										Toast.makeText(PhotoWall.this, "图片删除失败.", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
								}
							}

							@Override
							public void onFailure(Throwable arg0, String arg1) {
								Toast.makeText(PhotoWall.this, "无法连接到网络，请检查网络配置", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFinish() {
                                progressLayout.setVisibility(View.GONE);
                                // After a successful delete only unselected photos remain, so a
                                // redraw is enough; otherwise, including after a JSON parse error,
                                // unedit clears the marks and redraws.
                                if (status == 0) {
									adapter.notifyDataSetChanged();
								} else {
									unedit();
								}
							}
						});
			}
		} else {
			ToastUtil.show(PhotoWall.this, "网络不给力额..");
			unedit();
		}
	}

}
