/*
 * Drives the photo flow on a signed-in app: capture through the shadow camera, the share screens,
 * the gallery grid with its tabs and paging, and the picture detail with its likes. Cameras are
 * registered before each test. capture reaches the fragment's camera by reflection and feeds a
 * JPEG to the callback the shadow camera kept. shareOwnPhoto chains take photo, use and share,
 * then returns the id of the picture the server store gained. Server data is read and seeded
 * through server.store(), and gestures are built as MotionEvents sent straight to the views.
 */
package com.dorledor.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.fragments.GalleryDetailFragment;
import com.dorledor.global.fragments.ShareFragment;
import com.dorledor.global.fragments.ShareSocialSitesFragment;
import com.dorledor.global.fragments.TakePhotoFragment;
import com.dorledor.global.utils.SharedPreferenceHelper;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take a photo, share it, browse the catwalk gallery, picture detail and like. */
public class PhotoJobsTest extends JobTestBase {

    /**
     * Runs before each test, so the take-photo screen always finds cameras 0 and 1.
     */
    @Before
    public void cameras() {
        addCameras();
    }

    /** The device's back (0) and front (1) cameras */
    static void addCameras() {
        // Camera id 0 is the back camera and id 1 the front one; iv_camera_type later switches to
        // id 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void takePhotoGivesSquarePictureAndUseOpensShare() {
        MenuActivity activity = signedIn();
        openTakePhoto(activity);
        // A 640 by 480 frame comes out as a 480 square, the size of its shorter side.
        Bitmap taken = capture(activity, 640, 480);
        assertEquals(480, taken.getWidth());
        assertEquals(480, taken.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout2).getVisibility());

        activity.findViewById(R.id.btn_retake).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout1).getVisibility());
        // Switching cameras must open the front one, id 1, before the next capture.
        activity.findViewById(R.id.iv_camera_type).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        capture(activity, 800, 600);

        activity.findViewById(R.id.btn_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ShareFragment);
        // The 800 by 600 capture reaches Share as a 600-wide square, again the size of the shorter
        // side.
        assertEquals(600, shownBitmap(activity, R.id.iv_share_picture).getWidth());

        // opened again, the take photo screen shows the stored photo
        String stored = SharedPreferenceHelper.loadStringFromPreference(activity, "TAKEN_PHOTO");
        openTakePhoto(activity);
        // A shadow bitmap decoded from a file describes itself as "Bitmap for" followed by the
        // path. This match shows the screen loaded the stored path.
        assertEquals("Bitmap for " + stored, shadowOf(shownBitmap(activity, R.id.iv_taken_photo)).getDescription());

        // a wide photo picked from the camera roll is cropped to its centred square
        String wide = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), "wide", "");
        activity.findViewById(R.id.camera_roll).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(wide)));
        Bitmap picked = shownBitmap(activity, R.id.iv_taken_photo);
        // The expected 200 square taken from x 100 matches the centred square of the 800 by 400
        // picture at half size: 400 by 200, and (400 − 200) / 2 = 100.
        assertEquals(200, picked.getWidth());
        assertEquals(200, picked.getHeight());
        assertEquals(100, shadowOf(picked).getCreatedFromX());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout2).getVisibility());

        // left without use: the screen's orientation sensor is let go
        SensorEventListener sensor = ReflectionHelpers.getField(activity.getCurrentFragment(), "sensorEventListener");
        activity.findViewById(R.id.iv_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(sensor));
    }

    @Test
    public void shareUploadsPictureWithDescriptionAndPostsIt() throws Exception {
        MenuActivity activity = signedIn();
        String id = shareOwnPhoto(activity, "Walk on the pier");
        ServerStore.Picture uploaded = server.store().picture(id);
        assertEquals("Walk on the pier", uploaded.description);
        // The picture belongs to the signed-in seeded user, and the bytes sent must not be empty.
        assertEquals("user-seed-1", uploaded._user);
        assertTrue(uploaded.bytes.length > 0);

        activity.findViewById(R.id.btn_facebook).performClick();
        // The feed dialog's picture link is API_URL plus "/picture/" plus the uploaded id.
        assertEquals(activity.getString(R.string.API_URL) + "/picture/" + id, WebDialog.getLastFeedParams().getString("picture"));
        assertEquals("Walk on the pier", WebDialog.getLastFeedParams().getString("description"));

        activity.findViewById(R.id.btn_instagram).performClick();
        // Without the package installed, the button only shows an alert. After installPackage, the
        // same button starts an ACTION_SEND aimed at that package, with a non-empty file as the
        // stream.
        assertEquals("You have not Instagram app in device.", text(activity, R.id.alert_description));
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        activity.findViewById(R.id.btn_instagram).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        gomcMenu(activity, R.string.catwalk_gallery);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The count is the three seeded pictures plus the one just uploaded.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
    }

    @Test
    public void galleryListsAllAndMyPicturesPageByPage() {
        // Twelve pictures come from the second seeded user. Only the last one, kept in olaId, gets
        // that user's like.
        ServerStore.User ola = server.store().users().get(1);
        String olaId = null;
        for (int i = 0; i < 12; i++) {
            olaId = server.store().addPicture(ola, "Ola " + i, new byte[]{1}, "image/jpeg", "ola.jpg").get("_id").getAsString();
        }
        server.store().like(ola, olaId, true);
        MenuActivity activity = signedIn();
        gomcMenu(activity, R.string.catwalk_gallery);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The first page holds 12 pictures, newest first. Position 0 is the liked last picture and
        // position 1 has no likes.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);
        assertEquals("1", likes(grid, 0));
        assertEquals("0", likes(grid, 1));

        drag(grid);
        // Dragging to the end loads the next page, the 3 seeded pictures, for 15 in all. Position
        // 12 is the first of those and has one like.
        waitUntil(() -> grid.getAdapter().getCount() == 15);
        assertEquals("1", likes(grid, 12));

        activity.findViewById(R.id.tv_my_catwalks).performClick();
        // My catwalks lists only the signed-in user's 3 pictures.
        waitUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals("1", likes(grid, 0));

        // tabs switched before the first tab's answer came: the tab shown gets only its own pictures
        activity.findViewById(R.id.tv_all_catwalks).performClick();
        activity.findViewById(R.id.tv_my_catwalks).performClick();
        // waitForAnswers lets both tab requests answer; the count must still be 3, not a mix of
        // the two tabs.
        waitForAnswers();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void detailShowsPictureAndLikesAndShares() throws Exception {
        MenuActivity activity = signedIn();
        gomcMenu(activity, R.string.catwalk_gallery);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // getView with no convertView builds a fresh row for item 0; clicking it opens the detail
        // of pic-gallery-3.
        grid.getAdapter().getView(0, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof GalleryDetailFragment);
        assertEquals("Fjord view", text(activity, R.id.tv_desc));
        assertEquals("Test User", text(activity, R.id.tv_username));
        assertEquals("1", text(activity, R.id.tv_linke_count));

        // A tap on ll_like adds a like, taking the count from 1 to 2 on screen and on the server.
        // A double tap on the photo then brings it back to 1.
        activity.findViewById(R.id.ll_like).performClick();
        waitUntil(() -> text(activity, R.id.tv_linke_count).equals("2"));
        assertEquals(2, server.store().picture("pic-gallery-3").likes.size());
        doubleTap(activity.findViewById(R.id.iv_photo));
        waitUntil(() -> text(activity, R.id.tv_linke_count).equals("1"));
        assertEquals(1, server.store().picture("pic-gallery-3").likes.size());

        activity.findViewById(R.id.ll_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fjord view", text(activity, R.id.tv_share_desc));
        activity.findViewById(R.id.btn_single_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The share picture loads asynchronously, so the Facebook button is pressed only once the
        // view has a drawable.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.niv_share_picture)).getDrawable() != null);
        activity.findViewById(R.id.btn_facebook).performClick();
        assertEquals(activity.getString(R.string.API_URL) + "/picture/pic-gallery-3", WebDialog.getLastFeedParams().getString("picture"));

        // a photo of one's own shared afterwards is uploaded, not taken for the gallery picture
        String id = shareOwnPhoto(activity, "After the fjord");
        assertEquals("After the fjord", server.store().picture(id).description);
    }

    private MenuActivity signedIn() {
        MenuActivity activity = launchApp();
        signIn(activity);
        return activity;
    }

    static void openTakePhoto(MenuActivity activity) {
        gomcMenu(activity, R.string.start_activity);
        activity.findViewById(R.id.btn_share_catwalk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof TakePhotoFragment);
    }

    /** Taps a GOMC entry of the drawer, opening the group first when it is closed. */
    static void gomcMenu(MenuActivity activity, int entry) {
        // An ExpandableListView's adapter lists only the rows now shown. An entry inside a closed
        // group is therefore not found, and the group is tapped before the entry.
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (activity.getString(entry).equals(((TextView) row.findViewById(R.id.item_text_view)).getText().toString())) {
                tapDrawer(activity, entry);
                return;
            }
        }
        tapDrawer(activity, R.string.gomc, entry);
    }

    /** Presses capture; the camera hands the app a JPEG of the given size. Answers the picture shown. */
    static Bitmap capture(MenuActivity activity, int width, int height) {
        // The click must come first: it starts the fragment's capture, which leaves the JPEG
        // callback in the shadow camera.
        activity.findViewById(R.id.btn_take_picture).performClick();
        Camera camera = ReflectionHelpers.getField(activity.getCurrentFragment(), "camera");
        // A solid red frame compressed at quality 90 gives valid JPEG bytes of the requested size.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The callback is read from the shadow camera's private field and called directly with the
        // bytes, as a real camera would.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg.toByteArray(), camera);
        return shownBitmap(activity, R.id.iv_taken_photo);
    }

    private static Bitmap shownBitmap(MenuActivity activity, int imageViewId) {
        // Throws if the view shows no drawable, or one that is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(imageViewId)).getDrawable()).getBitmap();
    }

    /** Takes a photo from Start activity, types the description and shares it; answers the uploaded picture's id. */
    @Test
    public void failedUploadHidesTheProgressBar() {
        // The server is stopped after Use and before Share, so the upload fails. The same 600 ms
        // idle that shareOwnPhoto uses follows, and the progress bar must end up hidden.
        MenuActivity activity = signedIn();
        openTakePhoto(activity);
        capture(activity, 640, 480);
        activity.findViewById(R.id.btn_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        activity.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(() -> activity.findViewById(R.id.ll_progress_bar).getVisibility() != View.VISIBLE);
    }

    private String shareOwnPhoto(MenuActivity activity, String description) {
        // A snapshot taken first lets the new picture be found by the count going up by one.
        List<ServerStore.Picture> before = server.store().pictures();
        openTakePhoto(activity);
        capture(activity, 640, 480);
        activity.findViewById(R.id.btn_use).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText field = (EditText) activity.findViewById(R.id.et_share_desc);
        // The field takes focus before the text is set, as it would when a user types.
        field.requestFocus();
        field.setText(description);
        activity.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ShareSocialSitesFragment);
        assertEquals(description, text(activity, R.id.tv_share_desc));
        // Runs 600 ms of delayed main-looper work, then waits for the upload and for the bar to go
        // away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(() -> server.store().pictures().size() == before.size() + 1);
        waitUntil(() -> activity.findViewById(R.id.ll_progress_bar).getVisibility() != View.VISIBLE);
        List<ServerStore.Picture> after = server.store().pictures();
        // The last entry of the store's list is taken as the new picture.
        return after.get(after.size() - 1)._id;
    }

    private static String likes(GridView grid, int position) {
        // Each call builds a new row, so the text reflects the adapter's data at that moment.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_like_count)).getText().toString();
    }

    /** A finger drags the grid upwards and lets go. */
    private static void drag(View view) {
        // The drag starts 10 px above the bottom at the horizontal centre. It makes ten moves of
        // 30 px, one every 10 ms, and releases 300 px higher at 110 ms. The 2 s idle lets the
        // scroll and any request it starts run.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y - k * 30, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void doubleTap(View view) {
        // Two 50 ms taps at the view's centre, the second starting 150 ms after the first, which
        // is within the platform's double-tap timeout.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }
}
