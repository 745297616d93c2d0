/*
 * Fetches a material file or a web resource off the UI thread and then opens it with a viewer
 * picked by its file extension. doInBackground takes one of two parameter shapes. With two values
 * (a material id and "material"), it looks the material up in MaterialsDAO and builds the download
 * URL. With three values (URL, title, external flag), it learns the content type with a HEAD
 * request, cached per URL hash, and skips the download for images and HTML. Progress value 0 opens
 * an indeterminate dialog, and later percentages switch it to a bar. onPostExecute then opens the
 * result and reports it to the DownloadCallBack, while a cancel from the dialog reports failure
 * instead.
 */
package com.ralnevel.android.eventedge.materials;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Parameters are strings, progress values are percentages where 0 means "started, size unknown",
 * and the result is the file to open or null on failure.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, File> {

    private String title;
    /**
     * URL used later to open images and HTML pages; on the URL path it is the secure-URL form,
     * while probing and downloading use the raw input.
     */
    private String url;
    /**
     * When true, openFile skips every viewer and only passes the file to the callback.
     */
    private boolean isShare;
    private String materialId;
    private Context context;
    private DownloadCallBack callBack;
    private AlertDialog dialog;
    /**
     * Set once the dialog has switched to the percentage bar, so the switch happens only once per
     * task.
     */
    private boolean determinate;
    private ProgressBar progressIndeterminate;
    private ProgressBar progressDeterminate;
    /**
     * Parsed from the third parameter; sends PDFs and HTML to outside apps instead of in-app
     * viewers.
     */
    private boolean openExternal = false;
    /**
     * Only filled on the material path, then passed to the PDF viewer.
     */
    private int  featureID=0;
    private final boolean showBackButton;

    public DownloadFileTask(Context context, DownloadCallBack callBack, boolean showBackButton) {
        this.callBack = callBack;
        this.context = context;
        this.showBackButton = showBackButton;

    }

    public DownloadFileTask(Context context, DownloadCallBack callBack) {
        this(context, callBack, true);
    }

    /**
     * Sends a HEAD request and returns the raw Content-Type header, which can carry parameters
     * such as a charset. On 301, 302 or 303 it recurses on the Location header, and I/O errors
     * propagate to the caller.
     */
    private static String getContentType(String location) throws IOException {

        URL url = new URL(location);
        HttpURLConnection urConnection = (HttpURLConnection)url.openConnection();
        urConnection.setRequestProperty("Accept-Encoding","");
        urConnection.setRequestMethod("HEAD");
        String contentType;
        if (isRedirect(urConnection.getResponseCode())) {
            String newLocation = urConnection.getHeaderField("Location");
            contentType = getContentType(newLocation);

        } else {
            contentType = urConnection.getContentType();
        }
        return contentType;
    }

    /**
     * True only for 301, 302 and 303; for example 200 gives false and 302 gives true, while 307,
     * 308 and error codes all give false.
     */
    private static boolean isRedirect(int code) {
        boolean redirect = false;
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_SEE_OTHER) {
                redirect = true;
            }
        }
        return redirect;
    }

    public interface DownloadCallBack {
        public void onDownload(boolean downloaded, File file);
    }

    /**
     * Routes a dialog cancellation into the same doCancel path as the Cancel button.
     */
    private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            doCancel();
        }
    };

    /**
     * cancel(true) interrupts the background thread. Because AsyncTask skips onPostExecute for a
     * cancelled task, the failure callback has to be sent here.
     */
    private void doCancel() {
        this.cancel(true);
        dialog = null;
        if (callBack != null) {
            callBack.onDownload(false, null);
        }
    }

    /**
     * Two params select the material path and any other count selects the URL path, which reads
     * params[0..2]; the returned file may be only a name whose extension guides openFile.
     */
    @Override
    protected File doInBackground(String... params) {
        String filename;
        String urlNew;
        boolean fromOffline = false;
        if (params.length == 2) {
            // On this path params[1] is ignored; the material's file name both ends the URL and
            // names the local copy.
            MaterialsVO materialsVO = MaterialsDAO.getMaterialDetail(params[0]);
            filename = materialsVO.getFile();
            title = materialsVO.getTitle();
            materialId = String.valueOf(materialsVO.getMaterial_id());
            featureID =(int) materialsVO.fk_feature_id;
            urlNew = UrlUtil.EE_BASE_URL + context.getString(R.string.materials_url) + filename;
            // An image opens from the URL it was downloaded from.
            url = urlNew;
            // Marks the material path so the download status and analytics are updated below.
            fromOffline = true;
        } else {
            urlNew = params[0];
            title = params[1];
            openExternal = CommonUtil.toBoolean(params[2]);
            url = CommonUtil.getSecureUrl(urlNew);
            // The hash keys a DAO entry that stores the content type, so the HEAD probe runs once
            // per URL; it also becomes the local file name stem.
            String urlhash = String.valueOf(urlNew.hashCode());
            String contentType = MaterialsDAO.getLocalFileNameByUrlHash(urlhash);
            if (TextUtils.isEmpty(contentType)) {
                // Shows the indeterminate dialog while the HEAD request runs.
                publishProgress(0);
                try {
                    contentType = getContentType(urlNew);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MaterialsDAO.setLocalFileNameByUrlHash(urlhash, contentType);
            }
            // With no known type, the resource is treated as a web page: the returned relative
            // name such as "123.html" is never read, and only its extension matters.
            if (TextUtils.isEmpty(contentType)) {
                return new File(urlhash + ".html");

            }
            // Drops parameters, e.g. "text/html; charset=UTF-8" becomes "text/html".
            contentType = contentType.split(";")[0];
            // For example "application/pdf" maps to "pdf", giving "123.pdf"; an unmapped type
            // yields the suffix "null", which openFile sends to an external app.
            filename = urlhash + "." + getExtByContentType(contentType);
            // Images and HTML are opened from url, so no local copy is made.
            if (contentType.startsWith("image") || contentType.equals("text/html")) {
                return new File(filename);
            }
        }


        // An existing local copy is reused without downloading again.
        File file = new File(MaterialsDAO.getFilePath(filename));
        if (!file.exists()) {
            publishProgress(0);


            boolean downloadsuccess = downloadFile(urlNew, file);
            if (!downloadsuccess) {
                file = null;
            }
        }


        // Runs for material files whether downloaded now or earlier: marks them downloaded and
        // logs the same event to Flurry and the app analytics.
        if (file != null && fromOffline) {
            MaterialsDAO.changeDownloadStatus(materialId);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("material_id", String.valueOf(materialId));

            FlurryAgent.logEvent("MaterialDetail", map);
            AnalyticsUtil.logEvent("MaterialDetail", map);
        }
        // A null result makes onPostExecute show the no-internet toast.
        if (file == null || !file.exists()) {
            return null;
        }

        return file;
    }

    /**
     * Returns true only when the whole body was written; on an exception or cancel the partial
     * file is deleted and false is returned.
     */
    private boolean downloadFile(String urlString, File file) {
        InputStream is = null;
        FileOutputStream os = null;
        boolean result = true;
        try {
            URL url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10 * 1000);
            c.setReadTimeout(15 * 1000);
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            // A redirect is followed as getContentType does, so its body is never saved as the file.
            if (isRedirect(c.getResponseCode())) {
                return downloadFile(c.getHeaderField("Location"), file);
            }
            // Any other non-200 status becomes an IOException, so the catch block cleans up.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            int fileLength = c.getContentLength();
            // mkdir creates only the last directory level of rootDir.
            File dir = new File(EventEdgeApplication.rootDir);
            if (!dir.exists()) {
                dir.mkdir();
                Thread.sleep(100);
            }
            is = c.getInputStream();

            os = new FileOutputStream(file);
            byte buffer[] = new byte[BUFFER_SIZE];
            int length;
            long downloaded = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                downloaded += length;
                // Percentage of the Content-Length header, e.g. 4096 bytes of 8192 gives 50. A
                // first chunk of 4096 of 1,000,000 gives 0, which onProgressUpdate reads as
                // "started".
                publishProgress((int) (downloaded * 100 / fileLength));
                os.write(buffer, 0, length);
                // Checked after each chunk, so a cancel stops within one buffer and removes the
                // partial file.
                if (isCancelled()) {
                    file.delete();
                    result = false;
                    break;
                }
            }

            if (result) {
                os.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null && file.exists()) {
                file.delete();
            }
            result = false;
        } finally {

            if (os != null) {
                try {
                    os.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
        return result;
    }


    /**
     * Bytes read per loop pass, and so the step between progress updates.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * The literal second argument makes the parameter count two, which selects the material path.
     */
    public void exe(long materialId) {
        execute(String.valueOf(materialId), "material");
    }

    /**
     * With isShare true the file is fetched but not opened.
     */
    public void exe(long materialId, boolean isShare) {
        this.isShare = isShare;
        execute(String.valueOf(materialId), "material");
    }

    /**
     * The flag travels as a string and is parsed back with CommonUtil.toBoolean.
     */
    public void exe(String fullUrl, String pageTitle, boolean isExternal) {
        execute(fullUrl, pageTitle, CommonUtil.toString(isExternal));
    }

    @Override
    protected void onPostExecute(File file) {

        if (file == null) {
            Toast.makeText(context, context.getString(R.string.err_msg_no_internet), Toast.LENGTH_SHORT).show();
            if (callBack != null) {
                callBack.onDownload(false, null);
            }
        } else {
            // Guards opening if the task was cancelled after the background work finished.
            if (!isCancelled()) {
                openFile(file, title);
            }
        }

        // Dismissed after the viewer starts; a cancelled task never reaches this point, since
        // doCancel has already cleared dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Builds the non-cancelable progress dialog and keeps both bars for later switching; it does
     * nothing if the activity is finishing or the task is cancelled, so only the Cancel button can
     * end it.
     */
    private void showIndeterminateProgress() {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()) || isCancelled()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogLayout = inflater.inflate(R.layout.material_download_progress, null);
        progressIndeterminate = (ProgressBar) dialogLayout.findViewById(R.id.progressIndeterminate);
        progressDeterminate = (ProgressBar) dialogLayout.findViewById(R.id.progressDeterminate);

        dialog = new AlertDialog.Builder(context).setView(dialogLayout).setCancelable(false)
                .setMessage(context.getString(R.string.alert_message_opening_file))
                .setNegativeButton(context.getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doCancel();
                    }
                }).create();
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setOnCancelListener(dialogCancelListener);
        dialog.show();
    }

    /**
     * Switches the dialog made by showIndeterminateProgress to the percentage bar and the
     * downloading message.
     */
    private void showDeterminateProgress() {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()) || isCancelled()) {
            return;
        }
        determinate = true;
        progressIndeterminate.setVisibility(View.GONE);
        progressDeterminate.setVisibility(View.VISIBLE);
        dialog.setMessage(context.getString(R.string.alert_message_downloading_file));
    }

    /**
     * Value 0 opens the dialog if none exists; any other value makes sure the bar is visible and
     * sets it.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (isCancelled()) return;

        if (values[0] == 0) {
            if (dialog == null) {
                showIndeterminateProgress();
            }
        } else {
            if (!determinate) {
                showDeterminateProgress();
            }
            if (progressDeterminate != null) {
                progressDeterminate.setProgress(values[0]);
            }
        }
    }

    /**
     * Picks a viewer by the lowercased file name suffix, then reports success to the callback even
     * in share mode.
     */
    private void openFile(final File file, String title) {
        if (!isShare) {

            String filename = file.toString().toLowerCase();

            // Images open from the remote url, not from the returned file.
            if (filename.endsWith("png") || filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("gif")) {
                openImage(url, title);

            } else if (filename.endsWith("pdf")) {


                if (openExternal) {
                    openGeneralFileExternal(file);
                } else {
                    openPdfInInternalViewer(file, title);
                }

            } else if (filename.endsWith("html") || filename.endsWith("htm")) {

                if (openExternal) {
                    // External HTML goes to whatever app handles ACTION_VIEW for the URL.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                } else {
                    context.startActivity(WebViewActivityNew.getIntent(context, url, title, showBackButton));
                }
            } else {
                openGeneralFileExternal(file);
            }
        }
        if (callBack != null) {
            callBack.onDownload(true, file);
        }

    }


    private void openGeneralFileExternal(File file) {

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // For "123.pdf" this yields "pdf".
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = mime.getMimeTypeFromExtension(ext);

        if (type == null) {
            type = "*/*";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(file);
        intent.setDataAndType(data, type);

        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.supported_application_not_found, ext), Toast.LENGTH_SHORT).show();
        }
    }

    private void openImage(String url, String title) {
        context.startActivity(ImageViewActivity.getIntent(context, url, title));
    }

    /**
     * When DeviceUtil.checkABISupported is false, the PDF is handed to another app without
     * history, and a missing app brings up an error dialog. Otherwise the bundled MuPDFActivity
     * opens it with the material's feature id, id, title and back-button setting.
     */
    private void openPdfInInternalViewer(File file, String title) {

        if (!DeviceUtil.checkABISupported()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), "application/pdf");
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.msg_error_pdf)
                        .setTitle(title)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();


            }
        } else {
            Uri uri = Uri.fromFile(file);

            Intent intent = new Intent(context, MuPDFActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("filePath", file.getAbsolutePath());
            intent.putExtra("extra_feature_id", featureID);
            intent.putExtra("materialid", materialId);
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_backLinkVisible", showBackButton);
            intent.setData(uri);

            // Viewer options read by MuPDFActivity by these exact keys.
            intent.putExtra("linkhighlight", true);
            intent.putExtra("idleenabled", false);
            intent.putExtra("horizontalscrolling", true);
            intent.putExtra("docname", title);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null when MimeTypeMap knows no extension for the type.
     */
    private String getExtByContentType(String contentType) {

        MimeTypeMap allTypes = MimeTypeMap.getSingleton();
        return allTypes.getExtensionFromMimeType(contentType);
    }
}
