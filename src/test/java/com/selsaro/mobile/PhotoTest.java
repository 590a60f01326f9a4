/*
 * Checks how the bridge takes photos with a camera app, scales them to a requested box, and hands
 * them to the page as base64 JPEG. It also checks that gallery pictures are saved, found, picked
 * and deleted through a MediaStore provider. Each test registers HostMediaStore and a camera
 * activity that resolves ACTION_IMAGE_CAPTURE before launching MainActivity. cameraTakes plays the
 * camera app by writing a JPEG to the output URI the app chose, and decode and size turn the
 * page's base64 back into a width x height string.
 */
package com.selsaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.selsaro.mobile.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/** Jobs 10 to 14: camera and gallery photos handed to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class PhotoTest {
    private MainActivity activity;
    private JavascriptAppInterface bridge;
    private HostMediaStore mediaStore;

    @Before
    public void start() throws Exception {
        AppHost.grantAll();
        // The provider is registered before launch so the app's MediaStore calls land in this
        // table, which tests then count directly.
        mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera app that answers ACTION_IMAGE_CAPTURE, so the capture intent has
        // somewhere to resolve.
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity = AppHost.launch().get();
        bridge = AppHost.bridge(activity);
    }

    /** The camera app writes a width x height photo where the app asked and answers OK. */
    private void cameraTakes(int width, int height) throws Exception {
        // Reads the capture intent the bridge just started. Its output URI must belong to the
        // app's own provider authority.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selsaro.mobile.provider", output.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // Encodes a blank bitmap of the requested size at quality 90; the assertions check
            // only its dimensions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent carries no data, so the photo can reach the page only through the file
        // written above.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /**
     * If the bytes are not an image, decodeByteArray returns null and size would then throw.
     */
    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void takePictureHandsTheScaledPhotoOverOnce() throws Exception {
        // A 400x300 photo in a 128x72 box is limited by height: 72/300 = 0.24 and 400*0.24 = 96,
        // which gives 96x72.
        bridge.takePicture("128x72");
        cameraTakes(400, 300);
        assertEquals("javascript:_onAndroidPictureData();", AppHost.scripts().get(AppHost.scripts().size() - 1));
        assertEquals("96x72", size(decode(bridge.fetchPictureData())));
        // A second fetch returns the empty string, so each photo is handed over only once.
        assertEquals("", bridge.fetchPictureData());
    }

    @Test
    public void photoIsScaledIntoTheBoxOnlyWhenLarger() throws Exception {
        // Each row holds box, photo and expected size. For 800x200 the width limits: 128/800 =
        // 0.16 and 200*0.16 = 32. For 300x400 the height limits: 72/400 = 0.18 and 300*0.18 = 54.
        // 100x300 gives 0.24, so 24x72. A 64x48 photo already fits and keeps its size, and so does
        // any photo when the box is not WxH text or is null.
        String[][] cases = {
                {"128x72", "800x200", "128x32"},
                {"128x72", "300x400", "54x72"},
                {"128x72", "100x300", "24x72"},
                {"128x72", "64x48", "64x48"},
                {"wide", "400x300", "400x300"},
                {null, "400x300", "400x300"},
        };
        for (String[] box : cases) {
            bridge.takePicture(box[0]);
            String[] photo = box[1].split("x");
            cameraTakes(Integer.parseInt(photo[0]), Integer.parseInt(photo[1]));
            // The message names the box and photo, so a failing row can be identified.
            assertEquals(box[0] + " " + box[1], box[2], size(decode(bridge.fetchPictureData())));
        }
    }

    @Test
    public void galleryPhotoIsSavedFoundAndDeleted() throws Exception {
        // The id comes back at once, and the page later learns the photo is saved through
        // _onAndroidGalleryPictureData called with that id.
        String uuid = bridge.takeGalleryPicture("128x72");
        assertNotNull(uuid);
        cameraTakes(400, 300);
        assertEquals("javascript:_onAndroidGalleryPictureData('" + uuid + "');",
                AppHost.scripts().get(AppHost.scripts().size() - 1));
        assertEquals(1, mediaStore.count());

        // The gallery copy reads back scaled to the same box, and an unknown id gives the empty
        // string.
        assertEquals("96x72", size(decode(bridge.getGalleryPicture(uuid))));
        assertEquals("", bridge.getGalleryPicture("no-such"));

        // Deleting an unknown id leaves the row in place; only deleting the real id removes it.
        bridge.deleteGalleryPicture("no-such");
        assertEquals(1, mediaStore.count());
        bridge.deleteGalleryPicture(uuid);
        assertEquals(0, mediaStore.count());
    }

    @Test
    public void chosenGalleryPictureGoesToThePage() throws Exception {
        // The picked photo must be a real file, because HostMediaStore.openFile opens the path
        // stored in _data.
        File photo = new File(activity.getExternalFilesDir(null), "dovolena.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        // The insert goes to HostMediaStore, which fills in the display name dovolena.jpg and
        // returns the row URI used as the pick result.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        bridge.chooseGalleryPicture();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        List<String> scripts = AppHost.scripts();
        // The page gets the display name instead of a generated id. chooseGalleryPicture takes no
        // box, so the 40x30 photo comes back unscaled.
        assertEquals("javascript:_onAndroidGalleryPictureData('dovolena.jpg');", scripts.get(scripts.size() - 1));
        assertEquals("40x30", size(decode(bridge.fetchPictureData())));
        // The picked URI carries a positive row id, because HostMediaStore's AUTOINCREMENT ids
        // start at 1.
        assertTrue(ContentUris.parseId(picked) > 0);
    }
}
