/*
 * Lets the user send identity photos for real-name approval and shows the approval status fetched
 * from the server. Five buttons share one click listener that offers camera or gallery. The
 * button's request code (0 to 4) goes through startActivityForResult and back into
 * onActivityResult, which stores a file path in the matching field and previews it. mOutputFileUri
 * is the shared state that tells a camera result from a gallery one, and it is kept in the saved
 * state across recreation. On submit the front and back photos are required, and all chosen photos
 * are decoded and encoded to strings on a worker thread, then posted in one request.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;
import com.weldemex.kuozhi.v3.view.dialog.LoadDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UserApprovalActivity extends ActionBarBaseActivity {
	/**
	 * Request codes double as image slots. onActivityResult accepts only codes 0 to 4, so a new
	 * slot needs a code inside that range or a wider bound there.
	 */
	public static final int REQUEST_FRONT_IMAGE = 0;
	public static final int REQUEST_BACK_IMAGE = 1;
	public static final int REQUEST_SENIORITY_IMAGE = 2;
	public static final int REQUEST_LICENSE_IMAGE = 3;
	public static final int REQUEST_OTHER_IMAGE = 4;

	private TextView tvApprovalStatus;
	private LinearLayout llPhotoInfo;
	private Button btnFrontImage;
	private Button btnBackImage;
	private Button btnSeniorityImage;
	private Button btnLicenseImage;
	private Button btnOtherImage;
	private ImageView ivFrontImage;
	private ImageView ivBackmage;
	private ImageView ivSeniorityImage;
	private ImageView ivLicenseImage;
	private ImageView ivOtherImage;
	private WeldeMexLoadingButton btnSubmitApproval;

	/**
	 * Paths of the chosen photos, null until picked. Submit checks each one together with the
	 * drawable of the matching ImageView.
	 */
	private String mFrontImagePath;
	private String mBackImagePath;
	private String mSeniorityImagePath;
	private String mLicenseImagePath;
	private String mOtherImagePath;

	/**
	 * Set to the camera output file before the camera starts, and cleared before the gallery
	 * starts and after each preview. A non-null value when a result arrives means the result came
	 * from the camera.
	 */
	private Uri mOutputFileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_approval);

		setBackMode("返回", "实名认证");
		// Restores the pending camera file, so a result that arrives after the activity was
		// recreated still finds where the photo was written.
		if (savedInstanceState != null) {
			mOutputFileUri = savedInstanceState.getParcelable("outputFileUri");
		}

		initView();
		initData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("outputFileUri", mOutputFileUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Posts the lesson_back message with no payload on every destroy, including the finish
		// that follows a successful submit.
		app.sendMessage("lesson_back", null);
	}

	private void initView() {
		tvApprovalStatus = findViewById(R.id.tv_approval_status);
		llPhotoInfo = findViewById(R.id.ll_photo_info);
		btnFrontImage = findViewById(R.id.btn_card_front);
		btnFrontImage.setOnClickListener(mChooseImageClickListener);
		btnBackImage = findViewById(R.id.btn_card_back);
		btnBackImage.setOnClickListener(mChooseImageClickListener);
		btnSeniorityImage = findViewById(R.id.btn_job_seniority);
		btnSeniorityImage.setOnClickListener(mChooseImageClickListener);
		btnLicenseImage = findViewById(R.id.btn_driver_license);
		btnLicenseImage.setOnClickListener(mChooseImageClickListener);
		btnOtherImage = findViewById(R.id.btn_other);
		btnOtherImage.setOnClickListener(mChooseImageClickListener);

		ivFrontImage = findViewById(R.id.iv_card_front);
		ivBackmage = findViewById(R.id.iv_card_back);
		ivSeniorityImage = findViewById(R.id.iv_job_seniority);
		ivLicenseImage = findViewById(R.id.iv_driver_license);
		ivOtherImage = findViewById(R.id.iv_other);

		btnSubmitApproval = findViewById(R.id.btn_submit_approval);
		btnSubmitApproval.setOnClickListener(mSubmitApprovalClickListener);
	}

	/**
	 * Posts the status request. A failed request only shows a toast and leaves the status view as
	 * laid out.
	 */
	private void initData() {
		RequestUrl requestUrl = app.bindUrl("User/getUserApprovalStatus", true);

		mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Substrings of the raw body are tested in order and the first hit wins. unapprove
				// is tested before approved, so a body such as unapproved is not read as success.
				// A body matching none changes nothing.
				if (response.contains("unapprove")) {
					// 未实名认证
					tvApprovalStatus.setText("未实名认证");
					tvApprovalStatus.setTextColor(0xFF5BC0DE);
					// The photo panel is shown only in the not-approved and failed states, so only
					// then can photos be picked and submitted.
					llPhotoInfo.setVisibility(View.VISIBLE);
				} else if (response.contains("approving")) {
					// 认证中
					tvApprovalStatus.setText("实名认证中");
					tvApprovalStatus.setTextColor(0xFF5BC0DE);
					llPhotoInfo.setVisibility(View.GONE);
				} else if (response.contains("approved")) {
					// 认证通过
					tvApprovalStatus.setText("实名认证成功");
					tvApprovalStatus.setTextColor(0xFF5CB85C);
					llPhotoInfo.setVisibility(View.GONE);
				} else if (response.contains("approve_fail")) {
					// 认证失败
					tvApprovalStatus.setText("实名认证失败");
					tvApprovalStatus.setTextColor(0xFFD9534F);
					llPhotoInfo.setVisibility(View.VISIBLE);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
			}
		});
	}

	/**
	 * True when at least one activity handles the image-capture intent under default matching. A
	 * list of size 1 gives true and an empty list gives false.
	 */
	private boolean hasCamera() {
		PackageManager packageManager = mActivity.getPackageManager();
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Compares the clicked view by identity with the first four buttons. Any other view falls
	 * through to REQUEST_OTHER_IMAGE.
	 */
	private int whichImage(View view) {
		if (view == btnFrontImage) {
			return REQUEST_FRONT_IMAGE;
		} else if (view == btnBackImage) {
			return REQUEST_BACK_IMAGE;
		} else if (view == btnSeniorityImage) {
			return REQUEST_SENIORITY_IMAGE;
		} else if (view == btnLicenseImage) {
			return REQUEST_LICENSE_IMAGE;
		} else {
			return REQUEST_OTHER_IMAGE;
		}
	}

	/**
	 * Previews the stored path for the slot, then clears mOutputFileUri so the next result is not
	 * taken for a camera shot with a stale file.
	 */
	private void setImage(int requestCode) {
		switch (requestCode) {
			case REQUEST_FRONT_IMAGE:
				ivFrontImage.setImageBitmap(BitmapUtil.getSmallBitmap(mFrontImagePath));
				break;
			case REQUEST_BACK_IMAGE:
				ivBackmage.setImageBitmap(BitmapUtil.getSmallBitmap(mBackImagePath));
				break;
			case REQUEST_SENIORITY_IMAGE:
				ivSeniorityImage.setImageBitmap(BitmapUtil.getSmallBitmap(mSeniorityImagePath));
				break;
			case REQUEST_LICENSE_IMAGE:
				ivLicenseImage.setImageBitmap(BitmapUtil.getSmallBitmap(mLicenseImagePath));
				break;
			case REQUEST_OTHER_IMAGE:
				ivOtherImage.setImageBitmap(BitmapUtil.getSmallBitmap(mOtherImagePath));
				break;
			default:
				break;
		}
		mOutputFileUri = null;
	}

	private void setImagePath(int requestCode, String data) {
		switch (requestCode) {
			case REQUEST_FRONT_IMAGE:
				mFrontImagePath = data;
				break;
			case REQUEST_BACK_IMAGE:
				mBackImagePath = data;
				break;
			case REQUEST_SENIORITY_IMAGE:
				mSeniorityImagePath = data;
				break;
			case REQUEST_LICENSE_IMAGE:
				mLicenseImagePath = data;
				break;
			case REQUEST_OTHER_IMAGE:
				mOtherImagePath = data;
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and codes outside 0 to 4 are ignored, leaving the existing paths and
		// previews as they are.
		if (resultCode == Activity.RESULT_OK && requestCode >= 0 && requestCode < 5) {
			// A null mOutputFileUri together with an intent means a gallery result. The picked
			// content URI is stored here and resolved to a file path. In every other case the path
			// of the file handed to the camera is used.
			if (mOutputFileUri == null && data != null) {
				//相册的返回值
				mOutputFileUri = data.getData();
				setImagePath(requestCode, getRealPathFromURI(mOutputFileUri));
				setImage(requestCode);
			} else {
				//相机的返回值
				setImagePath(requestCode, mOutputFileUri.getPath());
				setImage(requestCode);
			}
		}
	}

	View.OnClickListener mChooseImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			String select[] = new String[]{"拍摄", "从相册选择"};
			AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle("选择图片")
					.setItems(select, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								if (hasCamera()) {
									// createImageFile returns null when no file could be made. The
									// shot is then refused, so the camera never starts without an
									// output target.
									File imageFile = createImageFile();
									if (imageFile == null) {
										CommonUtil.longToast(mContext, "无法拍摄");
										return;
									}
									// Stored before launch because onActivityResult takes the
									// photo location from this field, not from the camera's result
									// intent.
									mOutputFileUri = Uri.fromFile(imageFile);
									Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
									if (intentCamera.resolveActivity(getPackageManager()) != null) {
										// The button's request code routes the result back to the
										// slot of the button that was tapped.
										startActivityForResult(intentCamera, whichImage(view));
									}
								} else {
									CommonUtil.longToast(mContext, "无法拍摄");
								}
							}
							if (which == 1) {
								// a cancelled camera shot must not leave its file uri behind
								mOutputFileUri = null;
								Intent intentPic = new Intent(Intent.ACTION_PICK);
								intentPic.setType("image/*");
								startActivityForResult(intentPic, whichImage(view));
							}
						}
					}).create();
			dialog.show();
		}
	};

	/**
	 * Creates an empty file in the zhonghuan folder of external storage, named JPEG_ plus a
	 * yyyyMMddHHmmss stamp plus _ and ending in .jpg. File.createTempFile adds digits to the name,
	 * so two shots in the same second still get separate files. Returns null if creation throws an
	 * IOException.
	 */
	public File createImageFile() {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Environment.getExternalStorageDirectory().toString() + "/zhonghuan");
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		File image = null;
		try {
			image = File.createTempFile(imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);
		} catch (IOException e) {
			// Error occurred while creating the File
		}

		return image;
	}

	/**
	 * Resolves a content URI to a file path through the DATA column of the first row. When the
	 * resolver gives no cursor, or has no such column, the URI's own path is used.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
		if (cursor == null) {
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			if (idx >= 0) {
				result = cursor.getString(idx);
			} else {
				result = contentURI.getPath();
			}
			cursor.close();
		}
		return result;
	}

	View.OnClickListener mSubmitApprovalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Front, then back, are required, and each needs both a path and a preview drawable.
			// The toast names the first one that is missing.
			if (mFrontImagePath != null && ivFrontImage.getDrawable() != null) {
				if (mBackImagePath != null && ivBackmage.getDrawable() != null) {
					final LoadDialog loadDialog = LoadDialog.create(mContext);
					loadDialog.setMessage("上传图片中...");
					loadDialog.show();

					final RequestUrl requestUrl = app.bindUrl("User/submitUserApproval", true);
					final HashMap<String, String> params = requestUrl.getParams();
					// Decoding and encoding full-size photos take long, so they run off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// RGB_565 uses 2 bytes per pixel instead of 4, so a 4000 x 3000 photo
							// decodes to about 24 MB rather than 48 MB. The same options serve
							// every decode.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							params.put("faceImg", BitmapUtil.bitmaptoString(BitmapFactory.decodeFile(mFrontImagePath, options)));
							params.put("backImg", BitmapUtil.bitmaptoString(BitmapFactory.decodeFile(mBackImagePath, options)));
							// Optional slots are added only when they have both a path and a
							// preview. Slots without them are left out of the request.
							if (mSeniorityImagePath != null && ivSeniorityImage.getDrawable() != null) {
								params.put("jobsSeniorityCardImg", BitmapUtil.bitmaptoString(BitmapFactory.decodeFile(mSeniorityImagePath, options)));
							}
							if (mLicenseImagePath != null && ivLicenseImage.getDrawable() != null) {
								params.put("driverLicenseImg", BitmapUtil.bitmaptoString(BitmapFactory.decodeFile(mLicenseImagePath, options)));
							}
							if (mOtherImagePath != null && ivOtherImage.getDrawable() != null) {
								params.put("otherImg", BitmapUtil.bitmaptoString(BitmapFactory.decodeFile(mOtherImagePath, options)));
							}

							// The request is posted on the UI thread only after every image is in
							// params, because its callbacks touch views.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											// Success is any body containing "true". The dialog is closed either
											// way; on failure the button is reset so the user can retry.
											loadDialog.dismiss();
											if (response.contains("true")) {
												CommonUtil.longToast(mContext, "提交成功");
												mActivity.finish();
											} else {
												CommonUtil.shortToast(mContext, "上传失败");
												btnSubmitApproval.setInitState();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError volleyError) {
											btnSubmitApproval.setInitState();
											loadDialog.dismiss();
											CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
										}
									});
								}
							});
						}
					}).start();
				} else {
					CommonUtil.shortToast(mContext, "请上传手持身份证照片");
				}
			} else {
				CommonUtil.shortToast(mContext, "请上传身份证正面图片");
			}
		}
	};
}
