package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Profile photo view. A tap asks the listener to choose a photo (request 1). Only a photo set
 * through setPhotoBitmap counts as chosen; setImageBitmap just shows one.
 */
public class PhotoEditorView extends ImageView {

	/**
	 * Request sent on a tap: choose a new photo.
	 */
	private static final int REQUEST_PICK_PHOTO = 1;

	public interface EditorListener {
		public void onRequest(int request);
	}

	private EditorListener editorListener = null;
	private boolean hasSetPhoto = false;

	public PhotoEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editorListener != null) {
					editorListener.onRequest(REQUEST_PICK_PHOTO);
				}
			}
		});
	}

	public void setEditorListener(EditorListener editorListener) {
		this.editorListener = editorListener;
	}

	/**
	 * Shows the photo the user chose, which makes hasSetPhoto true.
	 */
	public void setPhotoBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
		hasSetPhoto = true;
	}

	public boolean hasSetPhoto() {
		return hasSetPhoto;
	}
}
