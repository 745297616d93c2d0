/*
 * Lets the user pick an image from the camera or a content picker, shrinks it, saves it, and hands
 * a preview bitmap and the saved path to the host activity. chooseNewPhoto shows a dialog whose
 * two buttons first check runtime permissions. If a permission is missing, the action resumes
 * later from onRequestPermissionsResult, which calls takePhoto or getImageGallary. Both launch an
 * activity for result, and onActivityResult routes each result by request code into
 * setAndSaveBitmap. Size limits come from the arguments written by getInstance and read in
 * onActivityCreated. The dialog field should already have been created by chooseNewPhoto, because
 * the denial paths dismiss it directly.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeleteFileTask;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoFragment extends Fragment {
    public static final String TAG = "ChoosePhotoFragment";

    private static final String ARG_MAX_WIDTH = "arg_max_width";
    private static final String ARG_MAX_HEIGHT = "arg_max_height";
    private static final String ARG_MAX_PREVIEW_WIDTH = "arg_max_preview_width";
    private static final String ARG_MAX_PREVIEW_HEIGHT = "arg_max_preview_height";
    /**
     * Used for both preview width and preview height by the two-argument getInstance.
     */
    private static final int DEFAULT_PREVIEW_SIZE = 400;
    /**
     * Appended directly to the external storage root to form the camera capture directory, so it
     * carries slashes on both sides.
     */
    private static final String imagesDir = "/tmpImages/";
    /**
     * Bundle key that keeps the camera target URI across fragment recreation, so the capture
     * result can still find its file.
     */
    private static final String STATE_IMAGE_CAPTURE_URI = "state_image_capture_uri";

    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight) {
        return getInstance(maxWidth, maxHeight, DEFAULT_PREVIEW_SIZE, DEFAULT_PREVIEW_SIZE);
    }

    /**
     * Limits go into the arguments Bundle rather than fields, because Android restores fragment
     * arguments when it recreates a fragment.
     */
    public static ChoosePhotoFragment getInstance(int maxWidth, int maxHeight, int maxPreviewWidth, int maxPreviewHeight) {
        ChoosePhotoFragment choosePhotoFragment = new ChoosePhotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX_WIDTH, maxWidth);
        args.putInt(ARG_MAX_HEIGHT, maxHeight);
        args.putInt(ARG_MAX_PREVIEW_WIDTH, maxPreviewWidth);
        args.putInt(ARG_MAX_PREVIEW_HEIGHT, maxPreviewHeight);
        choosePhotoFragment.setArguments(args);
        return choosePhotoFragment;
    }

    /**
     * Full-size limits: a bitmap wider than maxWidth or taller than maxHeight is scaled with FIT
     * before saving.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Preview limits: a saved bitmap larger than these in either dimension gets a separate
     * CROP-scaled preview.
     */
    private int maxPreviewWidth;
    private int maxPreviewHeight;

    /**
     * Set only when the host activity implements OnPhotoChooseListener; while null, chosen images
     * are saved but nobody is told.
     */
    private OnPhotoChooseListener listner;

    public interface OnPhotoChooseListener {
        /**
         * The bitmap may be the very object that was saved when it already fits the preview
         * limits; uri is the path returned by saveImageInSdCard.
         */
        public void onImageSelect(Bitmap bitmap, String uri);
    }

    /**
     * Request codes that tell onActivityResult which of the two launched activities is answering.
     */
    private static final int PICK_FROM_CAMERA = 100;
    private static final int PICK_FROM_GALLARY = 400;

    /**
     * Picker dialog, dismissed once an action launches or a permission is finally denied.
     */
    private Dialog dialog;

    /**
     * Each button goes on at once only when its permissions are already held; otherwise the same
     * action is started later from onRequestPermissionsResult. Inflating through getActivity()
     * requires the fragment to be attached.
     */
    public void chooseNewPhoto(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.upload_photo);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_image, null);
        builder.setView(view);
        Button btnTakePic = (Button) view.findViewById(R.id.buttonTakePic);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (assertCameraPermission()) {
                    takePhoto();
                }
            }
        });
        Button btnGlPic = (Button) view.findViewById(R.id.buttonChooseFromGL);
        btnGlPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (assertStoragePermission()) {
                    getImageGallary();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }


    public void getImageGallary() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent,
                PICK_FROM_GALLARY);

        // Any failure to dismiss, for example when the dialog was never built, is swallowed so the
        // picker already launched is unaffected.
        try {
            dialog.dismiss();
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera URI so a capture result delivered after recreation can still
        // be loaded and deleted.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable(STATE_IMAGE_CAPTURE_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_CAPTURE_URI, mImageCaptureUri);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must have been created through getInstance, or getArguments has no Bundle
        // to read; until this runs, all four limits are zero.
        Bundle args = getArguments();
        maxWidth = args.getInt(ARG_MAX_WIDTH);
        maxHeight = args.getInt(ARG_MAX_HEIGHT);
        maxPreviewWidth = args.getInt(ARG_MAX_PREVIEW_WIDTH);
        maxPreviewHeight = args.getInt(ARG_MAX_PREVIEW_HEIGHT);

        if (getActivity() instanceof OnPhotoChooseListener) {
            listner = (OnPhotoChooseListener) getActivity();
        }
    }

    /**
     * File URI the camera is asked to write into; set by takePhoto and cleared once its result is
     * handled.
     */
    private Uri mImageCaptureUri;
    private Bitmap previewBitmap;
    /**
     * Saved file path of the last chosen image, written only by setAndSaveBitmap.
     */
    private String path;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick does nothing. Otherwise the content URI is resolved to a file path,
        // which must be absolute and end in a known image extension: "/sdcard/DCIM/a.JPG" passes
        // once lower-cased, while a path not starting with the separator is rejected as non-local.
        if (requestCode == PICK_FROM_GALLARY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    final Uri selectedImage = data.getData();
                    // This local shadows the path field; the field changes only when
                    // setAndSaveBitmap saves the image.
                    String path = FileUtils.getPath(getActivity(), selectedImage);
                    if (!TextUtils.isEmpty(path)) {
                        if (!path.startsWith(File.separator)) {
                            showMessage(R.string.err_select_image_not_local_file);
                        } else if (!(path.toLowerCase().endsWith(".jpg")
                                || path.toLowerCase().endsWith(".png")
                                || path.toLowerCase().endsWith(".jpeg")
                                || path.toLowerCase().endsWith(".bmp"))) {
                            showMessage(R.string.err_select_image_invalid_file_selection);
                        } else {
                            // A null decode result becomes the "can't load" message rather than a
                            // silent no-op.
                            Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), path);
                            if (bitmap != null) {
                                setAndSaveBitmap(bitmap);
                            } else {
                                showMessage(R.string.err_select_image_cant_load);
                            }
                        }
                    } else {
                        showMessage(R.string.err_select_image_unknown_path);
                    }

                } catch (Exception e) {
                    // Any failure while resolving or decoding collapses into one generic error
                    // message.
                    e.printStackTrace();
                    showMessage(R.string.err_select_image_unknown_error);
                }
            }
        } else if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK && mImageCaptureUri != null) {
            try {
                // Reads the captured file by the file path of its URI; a null bitmap is passed on,
                // and setAndSaveBitmap then does nothing and shows no message.
                Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), mImageCaptureUri.getPath());
                setAndSaveBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                showMessage(R.string.err_select_image_unknown_error);
            } finally {
                // the captured temp file is no longer needed
                EventEdgeApplication.threadPool.execute(new DeleteFileTask(mImageCaptureUri.getPath()));
                // Cleared so saved state no longer carries a path whose file is being deleted.
                mImageCaptureUri = null;
            }

        }
    }

    /**
     * Two stages: fit the image within the full-size limits, save it, then derive the preview.
     * With max 1024x1024 and preview 400x400, an 800x1200 image is scaled because its height
     * exceeds 1024, while an 800x600 image is saved as-is; it then exceeds 400, so the preview is
     * a new CROP bitmap and the 800x600 one is recycled. A 300x200 image is both the saved image
     * and the preview.
     */
    private void setAndSaveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {

                if (EventEdgeApplication.isInDebug)
                    Log.d(TAG, "setAndSaveBitmap:" +
                            "Original Bitmap-->" + bitmap.getWidth() + "-" + bitmap.getHeight());

                // Keeps the original so it can be recycled after the scaled copy exists.
                Bitmap _bitmap = bitmap;
                bitmap = ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);

                if (EventEdgeApplication.isInDebug)
                    Log.d(TAG, "setAndSaveBitmap:" +
                            "Scaled   Bitmap-->" + bitmap.getWidth() + "-" + bitmap.getHeight());

                _bitmap.recycle();
            }

            // Saved before the preview step because that step may recycle this bitmap.
            path = CommonUtil.saveImageInSdCard(bitmap);
            if (bitmap.getWidth() > maxPreviewWidth || bitmap.getHeight() > maxPreviewHeight) {
                previewBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxPreviewWidth, maxPreviewHeight, ScalingUtilities.ScalingLogic.CROP);

                // Once the preview exists, only the preview is kept in memory; the full image
                // lives on only in the saved file.
                bitmap.recycle();
            } else {
                // Small enough already, so the preview is the same bitmap that was just saved.
                previewBitmap = bitmap;
            }

            if (listner != null) {
                listner.onImageSelect(previewBitmap, path);
            }
        }
    }

    /**
     * Uses the activity as context, so it needs the fragment to be attached.
     */
    private void showMessage(int messageResId) {
        Context context = getActivity();
        Toast.makeText(context, context.getString(messageResId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the camera app to write into a timestamped file under imagesDir, and keeps the URI so
     * onActivityResult can load the file and then delete it. mkdir creates only the last directory
     * level.
     */
    public void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + imagesDir);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        // The name takes the form img_<current millis>.jpg, so two captures in the same
        // millisecond would share a file.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + imagesDir, "img_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));


        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        cameraIntent.putExtra("return-data", true);
        startActivityForResult(cameraIntent, PICK_FROM_CAMERA);

        try {
            dialog.dismiss();
        } catch (Exception e) {

        }
    }


    /**
     * Request codes matched in onRequestPermissionsResult to decide which action to resume.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1501;
    private static final int REQUEST_STORAGE_PERMISSION = 1502;

    /**
     * Returns true only when CAMERA and READ_EXTERNAL_STORAGE are both already granted. Otherwise
     * it requests just the missing ones, first showing a rationale dialog if either warrants it,
     * and returns false; the photo is then taken from onRequestPermissionsResult.
     */
    private boolean assertCameraPermission() {
        boolean permissionGranted = false;
        final List<String> permissionsNeeded = new ArrayList<String>();

        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionsNeeded.size() > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_multiple_title)
                        .setMessage(R.string.permission_camera_storage_message_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // The captured list holds only the permissions found missing
                                // above, so granted ones are not asked again.
                                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            } else {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
            }
        } else {
            permissionGranted = true;
        }
        return permissionGranted;
    }


    /**
     * Same pattern for READ_EXTERNAL_STORAGE alone: true means the gallery may open now, and false
     * means a request is in flight under REQUEST_STORAGE_PERMISSION.
     */
    private boolean assertStoragePermission() {
        boolean permissionGranted = false;
        Activity activity = getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_storage_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                                requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create();

                alertDialog.show();
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;

                requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
            }
        } else {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                boolean permissionGranted = false;
                // Counts as granted only when results are non-empty and every entry is granted; an
                // empty array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                        }
                    }
                }
                if (permissionGranted) {
                    takePhoto();
                } else {
                    // If both permissions still warrant a rationale, the user can be asked again
                    // later, so a short toast is enough. Otherwise at least one returns false
                    // after a denial, meaning the system will not prompt again, so a dialog
                    // explains how to grant it manually.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                            && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(getActivity(), R.string.permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permission_denied_title)
                                .setMessage(getString(R.string.permission_denied_camera_storage_message)
                                        + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alertDialog.show();
                    }
                }
            }
            break;

            case REQUEST_STORAGE_PERMISSION: {
                // Only the first result is checked because this request carries a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageGallary();
                } else {
                    // Same split as the camera case: a toast when asking again is still possible,
                    // and a how-to-grant dialog when it is not.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(getActivity(), R.string.social_share_read_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.social_share_read_permission_denied_title)
                                .setMessage(getString(R.string.social_share_read_permission_denied_message)
                                        + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create();
                        alertDialog.show();
                    }
                }
            }
            break;
        }
    }

}
