/*
 * Moves app sound files between bundled raw resources, a hidden .BASTAPP folder under the public
 * Downloads directory, and other apps. Bundled sounds are copied out to that folder before
 * sharing. Sounds already on disk in a downloaded folder or in the FAVS subfolder are shared in
 * place through FileProvider content URIs. Favorites are copies in FAVS named by the sound's file
 * plus .mp3, so copyToFavorites and deleteFavorite must build the same path. Setting a ringtone
 * writes a raw resource to a file, registers it with the MediaStore and makes the resulting URI
 * the default ringtone.
 */
package cylero.com.bastappchicosNUEVO.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioFiles {

    /**
     * Authority passed to FileProvider.getUriForFile; it must match a registered FileProvider
     * whose configured paths cover the .BASTAPP files, or URI creation fails.
     */
    private String authority = "com.example.bastappchicos.fileProvider";
    /**
     * Used for resources, toasts, broadcasts and starting activities; requestStoragePermission
     * casts it to MainActivity, so that method needs that activity as context.
     */
    private Context context;
    public AudioFiles(Context context){
        this.context = context;
    }

    /**
     * Streams sourceFile into destFile in 1 KB chunks, overwriting destFile, and closes both
     * streams in finally so a failed read or write does not leave them open. A missing source
     * makes the FileInputStream constructor throw before the destination is opened.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destFile);

        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * True only when an active network exists and reports connected; with no active network the
     * null check gives false instead of throwing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Depth-first: children go first because File.delete fails on a non-empty directory. Only the
     * top-level delete decides the result, so a child that cannot be removed makes the parent
     * return false; null returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory){
            if (fileOrDirectory == null) return false;
            if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);

            return fileOrDirectory.delete();
        }

    /**
     * apply persists asynchronously, so the 0 may not be on disk yet when this returns.
     */
    public static void resetRepeatCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("REP_NUMBER_KEY", 0);
        editor.apply();
    }

    public static void deleteFavorite(BastappSound sound) {
        File rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File favoritesFolder = new File(rootDirectory +"/.BASTAPP/FAVS");

        if (!favoritesFolder.exists()) {
            favoritesFolder.mkdirs();
        }

        File favFile = new File(favoritesFolder.getPath()+"/"+sound.getFile()+".mp3");
        if(favFile.exists()) {
            favFile.delete();
            Log.d("FAV",sound.getTitle()+"DELETED");
        }
    }

    /**
     * Renames Downloads/BASTAPP to the dot-prefixed .BASTAPP that every other path here uses; the
     * renameTo result is ignored, so on failure the old folder stays where it was.
     */
    public static void renameLegacyFolder(){
        File rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(rootDirectory, "BASTAPP");
        if(file.exists()){
            File newDir = new File(rootDirectory, ".BASTAPP");
            file.renameTo(newDir);

        }
    }

    /**
     * Copies raw resource id to path f in 1 KB chunks, closing both streams in finally; shareSound
     * relies only on the file written and ignores the returned stream.
     */
    public FileOutputStream copyRawResource(int id, String f) throws IOException {
        InputStream in = this.context.getResources().openRawResource(id);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buff = new byte[1024];
        int read = 0;
        try {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return out;
    }

    /**
     * Whole seconds since the epoch as a decimal string, e.g. 1700000000123 ms gives "1700000000".
     */
    public String currentTimestamp (){
        return Long.valueOf(System.currentTimeMillis() / 1000L).toString();
    }

    public void copyToFavorites(BastappSound sound) {
        File rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String saveFilePath = rootDirectory + "/.BASTAPP/" + sound.getFolderName() + "/";
        Uri file = Uri.parse("file://" + saveFilePath + sound.getFile()+".mp3");
        File favoritesFolder = new File(rootDirectory + "/.BASTAPP/FAVS");
        if (!favoritesFolder.exists()) {
            favoritesFolder.mkdirs();
        }
        try {
            copyFile(new File(file.getPath()),new File(favoritesFolder.getPath()+"/"+sound.getFile()+".mp3"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and openRawResource(0) inside saveRawAsRingtone
     * then throws Resources.NotFoundException instead of showing the failure toast.
     */
    public void setRingtone(String sound) {
        int id = this.context.getResources().getIdentifier(sound, "raw", this.context.getPackageName());

        if (saveRawAsRingtone(id, sound)) {
            Toast.makeText(this.context, "Ringtone establecido correctamente (:", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, "Hubo un problema en el proceso, intentar más tarde :(", Toast.LENGTH_SHORT).show();
        }
    }
    public void shareSound(String filename, String messenger, Boolean fromPlaylist, String folder, boolean isFav) {
        Uri outputFileUri;
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        Log.d("UTIL","Folder: "+folder);

        if (!fromPlaylist || folder.equals("Comandante Fort")) {
            int soundResourceId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
            try {
                File bastappDirectory = new File(sdCard + "/.BASTAPP/");
                // mkdirs returns false when the folder already exists, so isDirectory covers that
                // case; if neither holds, the copy is skipped but a URI is still built.
                if (bastappDirectory.mkdirs() || bastappDirectory.isDirectory()) {
                    String fileName = filename + ".mp3";
                    copyRawResource(soundResourceId, bastappDirectory + File.separator + fileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy ends the share before any URI or intent is created.
                return;
            }

            File exportSound = new File(sdCard.toString() + "/.BASTAPP/" + filename+ ".mp3");
            outputFileUri = FileProvider.getUriForFile(this.context, this.authority, exportSound);
        } else {
            String saveFilePath = "";
            if (isFav) {
                saveFilePath = sdCard + "/" + ".BASTAPP/" + "FAVS" + "/";
            } else {
                saveFilePath = sdCard + "/" + ".BASTAPP/" + folder + "/";
            }
            File exportSound = new File(saveFilePath + filename + ".mp3");
            outputFileUri = FileProvider.getUriForFile(this.context, authority, exportSound);

        }
        if (messenger.equals("chooser")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            this.context.startActivity(Intent.createChooser(share, "Elegí a quien enviarle este audio!"));
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            // Restricting to one package makes startActivity throw ActivityNotFoundException when
            // that app is not installed.
            share.setPackage(messenger);
            share.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            context.startActivity(share);
        }

    }

    /**
     * Returns true only when the write permission is missing and a system request has just been
     * started. It returns false both when the permission is already granted and when a rationale
     * should be shown. The user's answer arrives later in the activity's
     * onRequestPermissionsResult with request code 0.
     */
    public boolean requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                return false;
            } else {

                int REQUEST_WRITE_STORAGE = 0;
                ActivityCompat
                        .requestPermissions(
                                (MainActivity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
            }

            return true;
        }
        return false;
    }

    /**
     * Reads the raw resource into memory and writes it to
     * Downloads/media/audio/ringtones/<title>.ogg. It then asks the media scanner to index the
     * file, inserts a MediaStore row flagged as ringtone and notification, and sets that row as
     * the default ringtone. Any I/O failure or a null insert returns false before the default
     * ringtone changes.
     */
    public boolean saveRawAsRingtone(int resource, String title) {
        byte[] buffer = null;
        String path = "";
        String fileName = "";

        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        InputStream fIn = this.context.getResources().openRawResource(resource);

        int size = 0;

        try {
            // The buffer is sized from available(), and a single read call fills it.
            size = fIn.available();
            buffer = new byte[size];
            fIn.read(buffer);
            fIn.close();
        } catch (IOException e) {
            return false;
        }

        path = sdCard.getPath() + "/media/audio/ringtones/";
        fileName = title+".ogg";
        boolean exits = (new File(path)).exists();
        if (!exits) {
            new File(path).mkdirs();
        }

        FileOutputStream save;
        try {
            save = new FileOutputStream(path + fileName);
            try {
                save.write(buffer);
                save.flush();
            } finally {
                save.close();
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // The scan broadcast and the direct insert both register the file; only the insert's URI
        // is used as the ringtone.
        Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.parse("file://" + path + fileName);
        mediaScanIntent.setData(contentUri);
        this.context.sendBroadcast(mediaScanIntent);

        File k = new File(path, fileName);


        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.Audio.Media.ARTIST, "BastappRingtones ");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);


        // Chooses the MediaStore audio table that matches the storage volume of the file's
        // absolute path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
        Uri newUri = this.context.getContentResolver().insert(uri, values);
        // A null URI means the insert was refused; returning here leaves the current default
        // ringtone unchanged.
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(
                this.context,
                RingtoneManager.TYPE_RINGTONE,
                newUri
        );

        return true;
    }
}
