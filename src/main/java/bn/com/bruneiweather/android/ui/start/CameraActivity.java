package bn.com.bruneiweather.android.ui.start;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Photo helpers shared by the screens that take or pick a picture. Subclasses start the camera
 * with request 1, crop with request 2 and pick with request 3, and handle all three results in
 * their own onActivityResult. The photo's file and uri are kept across a recreate of the screen,
 * which can happen while the camera is open.
 */
public class CameraActivity extends Activity {

	/** Camera photos go here; callers create the folder before use. */
	protected static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory(), "DCIM/Camera");

	private static final int CROP_SIZE = 480;

	/** The camera's photo file, and the uri of the image to crop or decode. */
	protected File mCurrentPhotoFile;
	protected Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCurrentPhotoFile = (File) savedInstanceState.getSerializable("mCurrentPhotoFile");
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mCurrentPhotoFile", mCurrentPhotoFile);
		outState.putParcelable("imageUri", imageUri);
	}

	protected String getPhotoFileName() {
		SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS");
		return format.format(new Date()) + ".jpg";
	}

	/** Camera intent that writes the photo into f. */
	protected Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * Crops the image at uri in place and reports requestCode. Without a crop screen the uncropped
	 * image is reported as the result right away.
	 */
	protected void doCropPhoto(Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCropExtras(intent, uri);
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			onActivityResult(requestCode, RESULT_OK, new Intent().setData(uri));
		}
	}

	/** Picks an image from the gallery, cropped into uri, and reports request 3. */
	protected void doPickPhotoFromGallery(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		putCropExtras(intent, uri);
		startActivityForResult(intent, 3);
	}

	private void putCropExtras(Intent intent, Uri output) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
	}

	protected byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
