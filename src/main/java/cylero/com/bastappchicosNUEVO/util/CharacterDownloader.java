/*
 * Downloads a character's zip archive in the background, unpacks it into Downloads/.BASTAPP and
 * then restarts the character screen. onPreExecute shows a cancellable spinner whose cancel stops
 * the task. doInBackground streams the character's zip URL into a file and hands it to
 * ZipExtractor. onPostExecute marks the character downloaded on success, deletes the zip and
 * relaunches CharacterActivity with the character id. The context must be a CharacterActivity,
 * since onPostExecute casts it to finish it.
 */
package cylero.com.bastappchicosNUEVO.util;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.ui.CharacterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CharacterDownloader extends AsyncTask<String, Integer, Boolean> {
    public ProgressDialog progressDialog;
    public String zipUrl;
    private Context context;
    /**
     * Resolved once per task; every download and extraction path below is built under it.
     */
    private File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private BastappCharacter character;
    private File downloadedFile;
    private AudioFiles fileHelper;

    public CharacterDownloader(Context context, String packname, BastappCharacter character) {
        this.context = context;
        this.fileHelper = new AudioFiles(this.context);
        this.character = character;
        this.zipUrl = character.getZip();
    }

    /**
     * The execute arguments are not read; the URL comes from zipUrl. Returns true only after the
     * archive is fully written and unzipped. It returns false when the permission is missing (a
     * request is started instead), the URL is malformed or any I/O fails, and null when cancelled
     * mid-copy, in which case AsyncTask calls onCancelled rather than onPostExecute.
     */
    @Override
    protected Boolean doInBackground(String... sUrl) {
        try {
            URL url = new URL(zipUrl);
            HttpURLConnection conection = (HttpURLConnection) url.openConnection();
            conection.setRequestMethod("GET");
            conection.connect();
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                fileHelper.requestStoragePermission();
            }
            else {
                File mediaStorage = new File(downloadDir + "/.BASTAPP/");
                if (!mediaStorage.exists()) {
                    mediaStorage.mkdirs();
                }
                // The local name comes from the URL, e.g. one ending in /pack.zip gives pack.zip;
                // the same name is reused below as the extractor's input path.
                String filename = URLUtil.guessFileName(zipUrl, null, MimeTypeMap.getFileExtensionFromUrl(zipUrl));
                this.downloadedFile = new File(mediaStorage, filename);
                // createNewFile returns false for an existing file; the FileOutputStream below
                // truncates it either way.
                this.downloadedFile.createNewFile();

                InputStream in = conection.getInputStream();
                FileOutputStream out = new FileOutputStream(this.downloadedFile);

                conection.getContentLength();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                try {
                    while ((len1 = in.read(buffer)) > 0) {
                        // Cancellation is checked between chunks, so a cancelled download stops
                        // within one 1 KB read.
                        if (isCancelled()) {
                            in.close();
                            return null;
                        }
                        out.write(buffer, 0, len1);
                    }
                } finally {
                    in.close();
                    out.close();
                    conection.disconnect();
                }
                // Extraction targets .BASTAPP itself, so entries land beside the zip, which
                // onPostExecute deletes afterwards.
                String zippedFile = downloadDir + "/.BASTAPP/" + filename;
                String unzipLocation = downloadDir + "/.BASTAPP/";
                ZipExtractor zipExtractor = new ZipExtractor(zippedFile, unzipLocation);
                zipExtractor.unzip();
                return true;

            }
        } catch (MalformedURLException mue) {
            Log.d("DEBUG_TAG", "Exception: " + mue.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("DEBUG_TAG", "IOException: " + e.getLocalizedMessage());

        }
        return false;
    }

    /**
     * Does nothing when no dialog was created or it is not showing.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The zip is deleted whether or not the download succeeded, and the character screen is
     * relaunched with CHARACTER_ID on every call, so the new screen reads the saved downloaded
     * flag.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result) {
            character.setDownloaded(true);
            character.save();
        }
        if (downloadedFile != null && downloadedFile.exists()) {
            downloadedFile.delete();
        }
        Intent initCharacter = new Intent(this.context, CharacterActivity.class);
        Log.d("Download", "Init character;" + character.getId());
        initCharacter.putExtra("CHARACTER_ID", this.character.getId());
        ((CharacterActivity) context).finish();
        this.context.startActivity(initCharacter);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Only re-shows a dialog already created, normally by onPreExecute.
     */
    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is built only when none was assigned, so a caller may set progressDialog
        // before execute and it is reused.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(
                    context, R.style.Theme_MyDialog);
            progressDialog.setMessage(context.getString(R.string.download_text));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().
                    setBackgroundDrawable(new ColorDrawable(Color.parseColor("#195788")));

            // Backing out of the dialog cancels the task with interruption, so doInBackground
            // stops at its next isCancelled check and onPostExecute is skipped.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    cancel(true);
                }
            });
        }
        progressDialog.show();

    }
}
