/*
 * Covers the photo stream against the stub server: browsing and liking, then upload, listing and
 * removal. grid() is the shared wait step, pumping the main looper until a grid's adapter exists
 * and holds enough photos. Both tests check the UI and then query the server through
 * AccountsAPI.getResponseFromWebservice, so a passing test proves that the request actually
 * reached the server. The upload test depends on order: the photo must be on the server before the
 * stream is built, and it must appear in "my photos" before it can be removed.
 */
package com.ralnevel.android.eventedge.photostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The photo stream of event 12 for Ana (profile 1) against the stub server: browse and upload. */
@RunWith(HttpClientRunner.class)
public class PhotoStreamScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /**
     * Unlike a plain list, the grid may have no adapter until the photos load, so a null adapter
     * counts as not ready. Waits at most about 4 seconds.
     */
    private static GridView grid(Activity activity, int count) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridView);
        for (int i = 0; i < 200 && (grid.getAdapter() == null || grid.getAdapter().getCount() < count); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return grid;
    }

    // PS.1, PS.3: all photos in a grid; a tap opens the photo pager at that photo, which can be liked
    @Test
    public void allPhotosGridOpensThePhoto() throws Exception {
        PhotoStreamActivity activity = Robolectric.buildActivity(PhotoStreamActivity.class).setup().get();
        GridView grid = grid(activity, 2);
        assertEquals(2, grid.getAdapter().getCount());
        // Taps the second photo (position 1, id 1); the detail intent must carry that index and
        // the full photo array as a JSON string.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoStreamDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("currentIndex", -1));
        assertEquals(2, new JSONArray(detail.getStringExtra("photoArray")).length());

        // PS.3: liking the shown photo counts on the server
        PhotoStreamDetailActivity photo = Robolectric.buildActivity(PhotoStreamDetailActivity.class, detail).setup().get();
        android.widget.TextView like = photo.findViewById(R.id.txtLike);
        like.performClick();
        // The like label is empty until the like round trip finishes, so the test polls for any
        // text.
        for (int i = 0; i < 200 && like.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(photo.getResources().getQuantityString(R.plurals.photo_like_plural, 1, 1), like.getText().toString());
        // Sums likes over all photos of type 0, so one like in total proves that exactly one was
        // recorded, whichever photo received it.
        JSONArray photos = AccountsAPI.getResponseFromWebservice("getAllPhotos", AccountsAPI.getEERequestJSONObject().put("type", 0))
                .getJSONArray("photos");
        int likes = 0;
        for (int i = 0; i < photos.length(); i++) {
            likes += photos.getJSONObject(i).getInt("likes");
        }
        assertEquals(1, likes);
    }

    // PS.4, MB.4, PS.2: a photo picked from the gallery is uploaded with its caption and joins the stream; then removed
    @Test
    public void pickedPhotoIsUploadedWithItsCaption() throws Exception {
        // Writes a real 64×48 PNG to the cache dir so the upload has decodable image data behind
        // the returned Uri.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "market.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granted up front so picking from storage is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoStreamUploadActivity upload = Robolectric.buildActivity(PhotoStreamUploadActivity.class).setup().get();
        // Tapping the image opens a chooser dialog; its gallery button starts an
        // ACTION_GET_CONTENT request for a result.
        upload.findViewById(R.id.img).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.buttonChooseFromGL).performClick();
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the gallery request with the file Uri of the PNG written above.
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ((EditText) upload.findViewById(R.id.editTitle)).setText("Market stalls");
        // Submits; the activity finishes only after the upload completes, so isFinishing serves as
        // the completion signal.
        upload.onRightActionButton2Click();
        for (int i = 0; i < 200 && !upload.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(upload.isFinishing());

        EventPreferenceUtil.savePreference("logged_in", true, "12");
        // turned once: the tabs shown are the restored ones, and a removal reloads them
        PhotoStreamActivity stream = Robolectric.buildActivity(PhotoStreamActivity.class).setup().recreate().get();
        // Three photos means the two seeded ones plus the upload.
        GridView grid = grid(stream, 3);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The tapped item's photoArray extra exposes the stream's order, which is read instead of
        // the grid rows.
        JSONArray photos = new JSONArray(shadowOf(stream).getNextStartedActivity().getStringExtra("photoArray"));
        assertEquals("Market stalls", photos.getJSONObject(0).getString("caption")); // newest first
        // Profile 1 is the signed-in user, so the upload is attributed to them.
        assertEquals("1", photos.getJSONObject(0).getString("profile_id"));

        // PS.2: my photos offer removing it; confirmed, it is gone from the server
        stream.<android.support.v4.view.ViewPager>findViewById(R.id.tabviewpager).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        GridView mine = null;
        // Takes a fragment that has a view and is not the first one in the manager's list; that
        // fragment is taken to be the own-photos tab.
        for (android.support.v4.app.Fragment f : stream.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f != stream.getSupportFragmentManager().getFragments().get(0)) {
                mine = f.getView().findViewById(R.id.gridView);
            }
        }
        for (int i = 0; i < 200 && (mine.getAdapter() == null || mine.getAdapter().getCount() < 1); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The cancel icon on a row asks for confirmation; the positive button of that AlertDialog
        // confirms the removal.
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.imageCancel).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        JSONArray left = null;
        // Polls the server until only the two seeded photos remain, or until about 200 rounds have
        // passed.
        for (int i = 0; i < 200 && (left == null || left.length() > 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            left = AccountsAPI.getResponseFromWebservice("getAllPhotos", AccountsAPI.getEERequestJSONObject().put("type", 0)).getJSONArray("photos");
        }
        assertEquals(2, left.length());
        // mine is reassigned above, so it is not effectively final; this copy lets the lambda
        // capture it.
        final GridView shown = mine;
        await(() -> shown.getAdapter().getCount() == 0); // the shown tab reloaded without it
    }
}
