/*
 * Shows a live camera preview in a square frame, lets the user shoot a photo or pick one from the
 * gallery, then review it and either retake it or keep it. The lifecycle drives the camera:
 * onResume opens the camera chosen by cameraId and starts the preview after orientation and size
 * setup, while onPause, switching cameras and getting a result stop the preview and release the
 * camera, with cameraReleased tracking which state holds. An accelerometer listener keeps
 * deviceOrientation current, and the capture callback turns it into a rotation before cropping the
 * JPEG to a square. Keeping the photo saves savedBitmap to the media store, records its URI in
 * preferences and moves to the share screen.
 */
package com.dorledor.global.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorledor.global.R;
import com.dorledor.global.customviews.CameraPreview;
import com.dorledor.global.customviews.CatwalkButton;
import com.dorledor.global.utils.BitmapUtils;
import com.dorledor.global.utils.CatwalkApplication;
import com.dorledor.global.utils.DisplayMetricUtils;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.dorledor.global.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Serves as the click listener for the shutter, retake, use and camera-switch controls, and
 * onClick dispatches on the view id.
 */
public class TakePhotoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two bars are always toggled in opposite directions: llTakePhoto is visible while
     * shooting, and llSaveDiscard is visible while a captured or picked photo is under review.
     */
    private LinearLayout llTakePhoto;
    private LinearLayout llSaveDiscard;
    private ImageView ivTakenPhoto;
    private ImageView ivCameraType;

    private CatwalkButton btnRetake;

    private CatwalkButton btnUse;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the gallery frame below is given
        // match-parent sizing explicitly.
        View view = inflater.inflate(R.layout.take_capture_screen, null);

        FrameLayout llGalleryDetail = (FrameLayout) view.findViewById(R.id.ll_gallery_detail);
        llGalleryDetail.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ivTakenPhoto = (ImageView) view.findViewById(R.id.iv_taken_photo);
        ivCameraType = (ImageView) view.findViewById(R.id.iv_camera_type);
        llTakePhoto = (LinearLayout) view.findViewById(R.id.linearlayout1);
        llSaveDiscard = (LinearLayout) view.findViewById(R.id.linearlayout2);
        btnRetake = (CatwalkButton) view.findViewById(R.id.btn_retake);
        btnUse = (CatwalkButton) view.findViewById(R.id.btn_use);
        Button btnTakePicture = (Button) view.findViewById(R.id.btn_take_picture);
        btnTakePicture.setOnClickListener(this);
        btnRetake.setOnClickListener(this);
        btnUse.setOnClickListener(this);
        ivCameraType.setOnClickListener(this);
        final FrameLayout flBottomBlack = (FrameLayout) view.findViewById(R.id.fl_bottom_black_view);

        // TAKEN_PHOTO holds the media-store URI written when a photo is kept; an empty value means
        // none has been saved, otherwise that image is loaded back into the preview slot.
        String takenPhoto = SharedPreferenceHelper.loadStringFromPreference(getActivity(), "TAKEN_PHOTO");
        if (!takenPhoto.equals("")) {
            try {
                Bitmap btm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(takenPhoto));
                @SuppressWarnings("deprecation")
                BitmapDrawable bmp = new BitmapDrawable(getResources(), btm);
                ivTakenPhoto.setImageBitmap(btm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        surfaceView = (CameraPreview) view.findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // A touch-down on the preview asks for a one-shot autofocus, which is skipped while the
        // camera is released; returning false leaves the touch unconsumed.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    if (!cameraReleased) {
                        try {
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });

        // Attaching the preview in surfaceCreated covers the case where startCameraPreview ran
        // before the surface existed; if the camera is null or released the exception is caught
        // and logged.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    safeToTakePicture = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });

        if(getActivity() != null){
            screenWidth = DisplayMetricUtils.getDisplayWidth(getActivity());
            screenHeight = DisplayMetricUtils.countScreenRealHeight(getActivity());
            int actionBarHeight = SharedPreferenceHelper.loadIntFromPreference(getActivity(), "ACTION_BAR_HEIGHT");

            // The usable height excludes the action bar, and the top black strip gets 20/176 of
            // it: for example 1920 minus 160 gives 1760, and 1760 * 20 / 176 gives 200.
            screenHeight -= actionBarHeight;
            blackPartHeight = screenHeight * 20 / 176;
        }

        final RelativeLayout rlTitle = (RelativeLayout) view.findViewById(R.id.rl_title);

        final LinearLayout llCameraview = (LinearLayout) view.findViewById(R.id.ll_cameraview);
        // The listener runs once and removes itself, because real heights are only known after the
        // first layout pass.
        llCameraview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (llCameraview.getViewTreeObserver().isAlive()) {
                    llCameraview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // cameraViewHeight is recorded here for the crop offset in capture, which reads it
                // after this layout pass has run.
                cameraViewHeight = llCameraview.getHeight();
                rlTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blackPartHeight));
                ivTakenPhoto.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth));
                // Title strip, square photo area and bottom strip stack to the full usable height:
                // with 1760, 200 and a width of 1080, the bottom strip gets 480.
                flBottomBlack.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight - blackPartHeight - screenWidth));
            }
        });

        sensorManager = (SensorManager) view.getContext().getSystemService(Activity.SENSOR_SERVICE);
        sensorEventListener = new SensorEventListener() {
            int xc;
            int yc;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Accelerometer values are truncated to ints, so an axis under 1 reads as 0;
                // upright readings of 0.3 and 9.8 give 0 and 9, which sets orientation 0.
                xc = (int) event.values[0];
                yc = (int) event.values[1];
                // Each code needs one axis at exactly 0 after truncation; tilted readings such as
                // 4.5 and 8.6 match no branch and keep the previous value.
                if (xc == 0 && yc > 0) {
                    deviceOrientation = 0;
                }
                if (xc > 0 && yc == 0) {
                    deviceOrientation = 1;
                }
                if (xc == 0 && yc < 0) {
                    deviceOrientation = 2;
                }
                if (xc < 0 && yc == 0) {
                    deviceOrientation = 3;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // This registration is undone in onDestroyView and when the photo is kept.
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        return view;
    }

    /** STUFF for handling the thumbnail for the gallery */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Images are sorted by DATE_TAKEN descending so the first row is the newest photo, which
        // becomes the gallery-button thumbnail.
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE};
        final Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if (cursor.moveToFirst()) {
            ImageView imageView = (ImageView) getActivity().findViewById(R.id.camera_roll);
            // Index 1 refers to DATA because of its position in the projection above; changing the
            // projection order changes this index.
            String imageLocation = cursor.getString(1); // 1 is the data column

            File imageFile = new File(imageLocation);
            if (imageFile.exists()) {
                // Load images

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inPurgeable = true;
                // A sample size of 2 halves each dimension, so a 4000x3000 image decodes at
                // 2000x1500, a quarter of the pixels.
                bounds.inSampleSize = 2;

                // Decode with inSampleSize
                Bitmap bm = BitmapFactory.decodeFile(imageLocation, bounds);
                imageView.setImageBitmap(bm);
            }
        }
        cursor.close();

        getActivity().findViewById(R.id.camera_roll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 opens the system picker; its result comes back through
                // onActivityResult.
                startActivityForResult(photoPickerIntent, 1);
            }
        });

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-null result intent is treated as a picked image, whatever the request or result
        // code.
        if (data != null) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inPurgeable = true;
                bounds.inSampleSize = 2;
                InputStream stream = getActivity().getContentResolver().openInputStream(data.getData());
                savedBitmap = BitmapFactory.decodeStream(stream, null, bounds);
                stream.close();
                int smallerSide = savedBitmap.getWidth() > savedBitmap.getHeight() ? savedBitmap.getHeight() : savedBitmap.getWidth();
                final int widthX = smallerSide;
                final int heightY = smallerSide;
                final int startWidthX = savedBitmap.getWidth() - widthX;
                final int startHeightY = savedBitmap.getHeight() - heightY;
                // The decoded image is cropped to a centred square so it matches the square review
                // area.
                savedBitmap = BitmapUtils.centerCropBitmap(savedBitmap);
                llTakePhoto.setVisibility(View.GONE);
                llSaveDiscard.setVisibility(View.VISIBLE);
                ivTakenPhoto.setVisibility(View.VISIBLE);

                if (savedBitmap != null) {
                    ivTakenPhoto.setImageBitmap(savedBitmap);
                    // The preview is stopped and the camera released so the picked image stays on
                    // screen, and cameraReleased makes touches skip autofocus.
                    stopCameraPreview();
                    if (camera != null) {
                        camera.release();
                        cameraReleased = true;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /** ***Taking Pic **** */

    private void capture() {
        if (safeToTakePicture) {
        	// Only the JPEG callback is passed, so data holds the compressed image; the callback
        	// runs later, after this method has returned.
        	camera.takePicture(null, null, null, new Camera.PictureCallback() {
        		@Override
        		public void onPictureTaken(byte[] data, Camera camera) {
                    Utils.log("__or " + deviceOrientation);
                    int rotation = 0;
        			// Maps the sensor codes 0 to 3 to rotations of 90, 0, -90 and 180 degrees.
        			switch (deviceOrientation) {
        				case 0:
        					rotation = 90;
        					break;
        				case 1:
        					rotation = 0;
        					break;
        				case 2:
        					rotation = -90;
        					break;
        				case 3:
        					rotation = 180;
        					break;
        			}

                    savedBitmap = BitmapUtils.toBitmap(data);
                    Utils.log("bbbb   " + savedBitmap.getHeight() + "  df  " + blackPartHeight);
        			savedBitmap = BitmapUtils.compressBitmap(savedBitmap);
        			System.gc();
        			final int widthX = savedBitmap.getWidth();
        			final int heightY = savedBitmap.getHeight();
        			Log.w("", "cameraInfo.facing " + cameraInfo.facing);
        			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // The front camera rotates the other way, so the angle is negated;
                        // cameraInfo comes from determineDisplayOrientation, which must have run
                        // first.
                        rotation = -rotation;
        			}
        			Matrix mat = new Matrix();
        			mat.postRotate(rotation);
        			int smallerSide = countPictureSizes(savedBitmap.getWidth(), savedBitmap.getHeight());
        			// The x offset scales the black strip from view pixels to bitmap pixels:
        			// widthX 1600, cameraViewHeight 1760 and blackPartHeight 200 give 181, and
        			// with a 1600x1200 bitmap the 1200 side spans columns 181 to 1381.
        			savedBitmap = Bitmap.createBitmap(savedBitmap, (int) (widthX / (float) cameraViewHeight * blackPartHeight), 0, smallerSide, smallerSide, mat, false);

        			llTakePhoto.setVisibility(View.GONE);
        			llSaveDiscard.setVisibility(View.VISIBLE);
        			ivTakenPhoto.setVisibility(View.VISIBLE);
        			if (savedBitmap != null) {
        				ivTakenPhoto.setImageBitmap(savedBitmap);
        				stopCameraPreview();
        				// The camera is released so the review image replaces the live view, and
        				// retake reopens it.
        				camera.release();
        				cameraReleased = true;

        			}
        			// Re-enables capture once this shot has been handled.
        			safeToTakePicture = true;
        		}
        	});
            // Set right after takePicture so repeated shutter taps are ignored until the callback
            // sets it back to true.
            safeToTakePicture = false;
        }

    }

    /**
     * Returns the square crop side: 2448 when both sides exceed it, otherwise the smaller side, so
     * 3264x2448 gives 2448; equal sides of at most 2448 leave it at 0.
     */
    private static int countPictureSizes(int originalWidth, int originalHeight) {
        int side = 0;
        if (originalWidth > 2448 && originalHeight > 2448) {
            side = 2448;
        } else if (originalWidth > originalHeight) {
            side = originalHeight;
        } else if (originalWidth < originalHeight) {
            side = originalWidth;
        }
        return side;
    }

    /** STUFF ABOUT CAMERA */
    @Override
    public void onResume() {
        super.onResume();
        // The camera is opened before the preview is started, because startCameraPreview returns
        // early on a null camera.
        openCamera();
        startCameraPreview();

        Tracker t = ((CatwalkApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Catwalk take photo screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * True whenever no open camera is held; touch autofocus checks it before calling the camera.
     */
    boolean cameraReleased = true;

    @Override
    public void onPause() {
        super.onPause();

        stopCameraPreview();
        // Releasing in onPause frees the camera for other apps, and onResume opens it again.
        if (camera != null) {
            camera.release();
        }
        cameraReleased = true;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sensorManager.unregisterListener(sensorEventListener);
    }

    private void openCamera() {
        try {
            // Camera.open throws if the camera is busy or missing; camera is then set to null so
            // the preview start is skipped.
            camera = Camera.open(cameraId);
            cameraReleased = false;
        } catch (Exception exception) {
            camera = null;
            exception.printStackTrace();
        }
    }

    private synchronized void startCameraPreview() {
        if (camera == null) {
            return;
        }
        // Orientation and parameters are set before startPreview, which also fills cameraInfo for
        // later use in capture.
        determineDisplayOrientation();
        setupCamera();
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            safeToTakePicture = true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Exceptions, such as from a camera that was already released, are logged and not rethrown.
     */
    private synchronized void stopCameraPreview() {
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Camera setup */
    public void setupCamera() {
        // Never keep a global parameters
        Camera.Parameters parameters = camera.getParameters();
        // Parameters are read fresh from the camera each time and written back at the end, after
        // the sizes and focus mode are set.
        Size bestPreviewSize = determineBestPreviewSize(parameters);
        Size bestPictureSize = determineBestPictureSize(parameters);

        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
        boolean isAutoFocusSupported = supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

        // Auto focus is the baseline, and continuous-picture focus replaces it when supported; if
        // auto focus is unsupported, the focus mode is left unchanged.
        if (isAutoFocusSupported) {
            // default
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // prefer continuous focus when it is supported
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

        }
        camera.setParameters(parameters);

    }

    private Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPreviewSizes();

        return determineBestSize(sizes);
    }

    private Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPictureSizes();

        return determineBestSize(sizes);
    }

    protected Size determineBestSize(List<Size> sizes) {
        Size bestSize = null;

        for (Size currentSize : sizes) {
            // The ratio check uses integer division: 1024x768 gives 256 and 256 and passes, while
            // 1280x720 gives 320 and 240 and fails.
            boolean isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
            // Using >= means a later size of equal width replaces an earlier one.
            boolean isBetterSize = (bestSize == null) || currentSize.width >= bestSize.width;
            boolean isInBounds = PICTURE_SIZE_MIN_WIDTH <= currentSize.width && currentSize.width <= PICTURE_SIZE_MAX_WIDTH;
            // Among 640x480, 960x720 and 1280x960, the last is over 1120 wide, so 960x720 wins.
            if (isDesiredRatio && isInBounds && isBetterSize) {
                bestSize = currentSize;
            }
        }

        if (bestSize == null) {
            // If no 4:3 size fits the width bounds, the first size the camera lists is used.
            return sizes.get(0);
        }
        return bestSize;
    }

    protected void determineLargerHeight(Camera.Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPictureSizes();
        for (Size currentSize : sizes) {
            // The strict comparison keeps the first size found among equal heights, and the width
            // stored is the one paired with that height.
            if (currentSize.height > pictureMaxHeight) {
                pictureMaxHeight = currentSize.height;
                pictureMaxWidth = currentSize.width;
            }
        }
    }

    /***************** STUFF FOR THE ORIENTATION OF THE PICTURE TAKEN AND VIEW ******************************/

    /** Global declaration part */
    int screenWidth;
    /**
     * Screen height after subtracting the action bar height in onCreateView.
     */
    int screenHeight;
    int blackPartHeight;

    int pictureMaxHeight = 0;
    int pictureMaxWidth = 0;

    /**
     * Width bounds used by determineBestSize for both preview and picture sizes.
     */
    private static final int PICTURE_SIZE_MAX_WIDTH = 1120;
    private static final int PICTURE_SIZE_MIN_WIDTH = 280;
    /**
     * Orientation code from 0 to 3 written by the accelerometer listener and read by the capture
     * callback.
     */
    int deviceOrientation;
    SensorEventListener sensorEventListener;
    SurfaceHolder surfaceHolder;
    CameraPreview surfaceView;
    Camera camera;
    CameraInfo cameraInfo;
    /**
     * Only 0 and 1 are used; the camera-switch button toggles between them.
     */
    int cameraId = 0;
    SensorManager sensorManager;
    int cameraViewHeight;
    LruCache<String, Bitmap> mMemoryCache;
    /**
     * Holds the latest captured or picked image; keeping the photo writes this bitmap to the media
     * store.
     */
    Bitmap savedBitmap;

    private boolean safeToTakePicture = false;

    public void determineDisplayOrientation() {

        cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // The display rotation constant is converted to degrees so it can be combined with the
        // sensor mounting angle.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera, an orientation of 270 with a 90-degree display gives (270 - 90
            // + 180) % 360 = 0.
            result = (cameraInfo.orientation - degrees + 180) % 360;
        } else {
            // For the back camera, an orientation of 90 with an upright display gives 90, the
            // usual portrait case.
            result = (cameraInfo.orientation + degrees) % 360;
        }

        if (camera != null) {
            camera.setDisplayOrientation(result);
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_take_picture:
                try {

                    // takePicture can throw if the camera is in a bad state, so the exception is
                    // caught here.
                    capture();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
            case R.id.iv_camera_type:

                // Switching cameras releases the current one, toggles cameraId between 0 and 1,
                // clears any review image and reopens the camera.
                stopCameraPreview();
                if (camera != null) {
                    camera.release();
                }
                cameraReleased = true;
                if (cameraId == 1) {
                    cameraId = 0;
                } else if (cameraId == 0) {
                    cameraId = 1;
                }
                ivTakenPhoto.setImageBitmap(null);
                ivTakenPhoto.setVisibility(View.INVISIBLE);

                openCamera();
                startCameraPreview();

                break;

            // Retake returns to the shooting layout and reopens the camera, which was released
            // when the photo was taken or picked.
            case R.id.btn_retake:
                ivTakenPhoto.setImageBitmap(null);
                llSaveDiscard.setVisibility(View.GONE);
                llTakePhoto.setVisibility(View.VISIBLE);
                ivTakenPhoto.setVisibility(View.INVISIBLE);
                openCamera();
                startCameraPreview();
                break;
            case R.id.btn_use:

                // storing the picture type(taken from camera or gallery) in the
                // preferences
                SharedPreferenceHelper.storeBooleanInPreference(getActivity(), "PICTURE_TYPE", true);
                ShareFragment.dataItem = null;
                // saving bitmap to the gallery
                String name = "catwalk_image_" + System.currentTimeMillis();
                sensorManager.unregisterListener(sensorEventListener);

                // insertImage returns the new image URI as a string; it is stored under
                // TAKEN_PHOTO so onCreateView can show the photo again.
                String newName = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), savedBitmap, name, "");
                SharedPreferenceHelper.storeStringInPreference(getActivity(), "TAKEN_PHOTO", newName);
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, MediaStore.Images.Media.getContentUri(name)));
                // Opens the share screen once the image is saved and the sensor listener is
                // removed.
                menuActivityCommunicator.setContent(ShareFragment.class, false, null, true);
                break;

            default:
                break;
        }
    }
}
