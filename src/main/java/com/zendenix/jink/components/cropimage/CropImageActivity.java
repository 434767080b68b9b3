package com.zendenix.jink.components.cropimage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.zendenix.jink.R;
import com.zendenix.jink.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a photo from the camera ("from_photo" true) or the gallery, lets the user place a crop
 * frame of aspectX:aspectY on it, scales the crop to outputX x outputY and saves it to a file.
 * The result is RESULT_OK with the file's path in "image-path", or RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /** Longest side of the image held for cropping, to bound memory. */
    private static final int MAX_IMAGE_SIZE = 2048;
    private static final String CROPPED_FILE_NAME = "cropped_image.png";
    private static final String STATE_CAPTURE_URI = "capture_uri";
    private static final String STATE_IMAGE_URI = "image_uri";
    private static final String STATE_SMALL_PICTURE = "small_picture";

    private CropImageView mCropView;
    /** Where the camera writes its photo; null when the camera returns only a small picture. */
    private Uri mCaptureUri;
    /** The picked or taken photo, once there is one. */
    private Uri mImageUri;
    /** The small picture the camera returned in "data", when there is no media entry. */
    private Bitmap mSmallPicture;
    private boolean mScale;
    private int mOutputX;
    private int mOutputY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Intent intent = getIntent();
        mScale = intent.getBooleanExtra("scale", true);
        mOutputX = intent.getIntExtra("outputX", 0);
        mOutputY = intent.getIntExtra("outputY", 0);
        mCropView = (CropImageView) findViewById(R.id.crop_image_view);
        mCropView.setAspect(intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1));

        findViewById(R.id.crop_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCroppedImage();
            }
        });
        findViewById(R.id.crop_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        if (savedInstanceState != null) {
            mCaptureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
            mImageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
            mSmallPicture = savedInstanceState.getParcelable(STATE_SMALL_PICTURE);
            if (mImageUri != null) {
                showImage(decodeImage(mImageUri));
            } else if (mSmallPicture != null) {
                showImage(mSmallPicture);
            }
        } else if (intent.getBooleanExtra("from_photo", false)) {
            startCamera();
        } else {
            startGallery();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAPTURE_URI, mCaptureUri);
        outState.putParcelable(STATE_IMAGE_URI, mImageUri);
        outState.putParcelable(STATE_SMALL_PICTURE, mSmallPicture);
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo into a new media entry; without one it returns only a
        // small picture in the "data" extra.
        try {
            mCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
        } catch (RuntimeException e) {
            mCaptureUri = null;
        }
        if (mCaptureUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startSource(intent, REQUEST_CAMERA);
    }

    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startSource(intent, REQUEST_GALLERY);
    }

    private void startSource(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            cancel();
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            if (mCaptureUri != null) {
                mImageUri = mCaptureUri;
                bitmap = decodeImage(mImageUri);
            }
            // A camera that left the media entry empty returns its picture in "data".
            if (bitmap == null && data != null) {
                mImageUri = null;
                bitmap = data.getParcelableExtra("data");
                mSmallPicture = bitmap;
            }
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            mImageUri = data.getData();
            bitmap = decodeImage(mImageUri);
        }
        showImage(bitmap);
    }

    private void showImage(Bitmap bitmap) {
        if (bitmap == null) {
            cancel();
            return;
        }
        mCropView.setImageBitmap(bitmap);
    }

    /**
     * Decodes the image, sampled down so that its longest side is at most MAX_IMAGE_SIZE; null if
     * it can't be read.
     */
    private Bitmap decodeImage(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            StorageUtils.closeQuietly(in);
            return null;
        }
    }

    private void saveCroppedImage() {
        Bitmap cropped = mCropView.getCroppedBitmap();
        if (cropped == null) {
            cancel();
            return;
        }
        // Scaled to the requested size; without "scale" a smaller crop is not enlarged.
        if (mOutputX > 0 && mOutputY > 0
                && (mScale || cropped.getWidth() > mOutputX || cropped.getHeight() > mOutputY)) {
            cropped = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
        }
        File file = StorageUtils.getInternalFile(CROPPED_FILE_NAME);
        if (!StorageUtils.save(file, cropped)) {
            cancel();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", file.getAbsolutePath()));
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera's photo was only needed for cropping; it does not stay in the gallery.
        if (isFinishing() && mCaptureUri != null) {
            try {
                getContentResolver().delete(mCaptureUri, null, null);
            } catch (RuntimeException e) {
                // The entry is already gone or can't be removed.
            }
        }
    }
}
