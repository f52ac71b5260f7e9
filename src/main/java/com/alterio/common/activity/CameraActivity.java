package com.alterio.common.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Started by BaseActivity.captureTexture: the player takes a picture or picks one, and it is saved
 * at savePath in bigWidth x bigHeight, and beside it (name + "_small") in smallWidth x smallHeight.
 * Sizes that are not given (0) keep the picture's own size and skip the small copy. The picture is
 * cropped to the asked aspect ratio around its centre before scaling. The format follows savePath's
 * extension (.jpg/.jpeg: JPEG, else PNG). Unity reads the files at the paths it passed.
 */
public class CameraActivity extends Activity {
	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PICK = 2;
	/** Longest side decoded, to keep memory low for large camera pictures. */
	private static final int MAX_DECODE_SIDE = 2048;

	private String savePath;
	private int bigWidth, bigHeight, smallWidth, smallHeight;
	private Uri captureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		savePath = intent.getStringExtra("savePath");
		bigWidth = intent.getIntExtra("bigWidth", 0);
		bigHeight = intent.getIntExtra("bigHeight", 0);
		smallWidth = intent.getIntExtra("smallWidth", 0);
		smallHeight = intent.getIntExtra("smallHeight", 0);
		Log.d("Unity", "CameraActivity type=" + intent.getByteExtra("type", (byte) 0) + " roleId="
				+ intent.getStringExtra("roleId") + " savePath=" + savePath);
		// Restores the capture entry if the activity was recreated while the camera app ran.
		// Without it the photo could not be found in onActivityResult.
		if (savedInstanceState != null) {
			captureUri = savedInstanceState.getParcelable("captureUri");
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		Button take = new Button(this);
		take.setText("Chụp ảnh");
		take.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		Button pick = new Button(this);
		pick.setText("Chọn ảnh có sẵn");
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, REQUEST_PICK);
			}
		});
		layout.addView(take);
		layout.addView(pick);
		setContentView(layout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept across recreation for the camera result; see onCreate.
		outState.putParcelable("captureUri", captureUri);
	}

	private void takePicture() {
		// The camera writes into a media-store entry, which needs no file provider; it is removed
		// once the picture is read.
		captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		startActivityForResult(i, REQUEST_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri source = null;
		// For a capture the result intent is not used. The picture is in the media-store entry
		// made before the camera started.
		if (requestCode == REQUEST_CAPTURE) {
			source = captureUri;
		} else if (requestCode == REQUEST_PICK && data != null) {
			source = data.getData();
		}
		// A cancelled or failed request saves nothing, and a save error is only logged.
		if (resultCode == RESULT_OK && source != null) {
			try {
				save(source);
			} catch (IOException e) {
				Log.e("Unity", "CameraActivity save failed", e);
			}
		}
		// The temporary entry is removed whether or not the picture was saved, so none is left in
		// the media store.
		if (requestCode == REQUEST_CAPTURE && captureUri != null) {
			getContentResolver().delete(captureUri, null, null);
			captureUri = null;
		}
		// Always closes. Unity learns the outcome only from the files at the paths it passed.
		finish();
	}

	private void save(Uri source) throws IOException {
		Bitmap picture = decode(source);
		if (picture == null) {
			throw new IOException("not a picture: " + source);
		}
		write(scale(picture, bigWidth, bigHeight), savePath);
		if (smallWidth > 0 && smallHeight > 0) {
			// Scaled from the decoded picture, not from the big copy.
			write(scale(picture, smallWidth, smallHeight), smallPath(savePath));
		}
	}

	private Bitmap decode(Uri source) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first pass reads only the size. The stream is then used up, so the picture is
		// opened again for the real decode.
		bounds.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Halves while half the current decoded size is still at least MAX_DECODE_SIDE. For 8000 x
		// 6000: 8000/2 = 4000, so 2; then 8000/4 = 2000 stops, decoding 4000 x 3000. Unreadable
		// bounds (-1) leave 1.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_DECODE_SIDE) {
			options.inSampleSize *= 2;
		}
		in = getContentResolver().openInputStream(source);
		try {
			// Returns null for data that is not an image; save() turns that into an IOException.
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** Crops the centre to the aspect ratio of width x height, then scales to that size. */
	static Bitmap scale(Bitmap src, int width, int height) {
		// Non-positive sizes keep the picture as decoded.
		if (width <= 0 || height <= 0) {
			return src;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int cropW = w;
		int cropH = h;
		// Compares the aspect ratios by cross-multiplying in long, which avoids overflow and
		// rounding. For 4000 x 3000 to 100 x 100 the source is wider, so cropW = 3000 and the crop
		// starts at x = 500.
		if ((long) w * height > (long) h * width) {
			cropW = (int) ((long) h * width / height);
		} else {
			cropH = (int) ((long) w * height / width);
		}
		// At least one pixel, because createBitmap rejects zero sizes at extreme ratios.
		Bitmap cropped = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, Math.max(cropW, 1), Math.max(cropH, 1));
		return Bitmap.createScaledBitmap(cropped, width, height, true);
	}

	static String smallPath(String path) {
		int dot = path.lastIndexOf('.');
		// A dot counts only after the last slash: "/a/pic.png" gives "/a/pic_small.png", and
		// "/a.b/pic" gives "/a.b/pic_small".
		if (dot > path.lastIndexOf('/')) {
			return path.substring(0, dot) + "_small" + path.substring(dot);
		}
		return path + "_small";
	}

	private static void write(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		String lower = path.toLowerCase();
		// The extension check ignores case. Quality 90 applies only to JPEG, since PNG is
		// lossless.
		Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(format, 90, out);
		} finally {
			out.close();
		}
	}
}
