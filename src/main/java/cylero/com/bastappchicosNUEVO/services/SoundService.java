/*
 * Plays one sound at a time for clients that bind and get the service itself from LocalBinder.
 * Every playSound first releases the previous MediaPlayer, and onDestroy does the same, so at most
 * one player is alive. Non-global sounds are played at once from raw resources. The others are set
 * up from a local or server path, prepared asynchronously, and started when ready.
 */
package cylero.com.bastappchicosNUEVO.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import cylero.com.bastappchicosNUEVO.network.CharacterApi;

import java.io.IOException;

/**
 * Bound service that plays one sound at a time; a new sound stops the last one.
 */
public class SoundService extends Service {

    private static final String TAG = SoundService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;

    public class LocalBinder extends Binder {
        public SoundService getService() {
            return SoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Not global: the raw resource named file. Otherwise fav: Downloads/.BASTAPP/FAVS/file.mp3;
     * online: streamed from the data server's folder; else Downloads/.BASTAPP/folder/file.mp3.
     */
    public void playSound(String file, String folder, boolean online, boolean global, boolean fav) {
        // Releasing first means a new request cuts off whatever is still playing.
        stopSound();
        if (!global) {
            // getIdentifier gives 0 for an unknown name, and MediaPlayer.create then returns null,
            // so nothing plays and player stays null.
            player = MediaPlayer.create(this, getResources().getIdentifier(file, "raw", getPackageName()));
            if (player != null) {
                player.start();
            }
            return;
        }
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        String source;
        // fav is checked before online, so a favourite always plays from the local FAVS copy.
        // Example: file "a" with fav set gives Downloads/.BASTAPP/FAVS/a.mp3 whatever folder is.
        if (fav) {
            source = downloads + "/.BASTAPP/FAVS/" + file + ".mp3";
        } else if (online) {
            source = CharacterApi.serverUrl(this) + folder + "/" + file + ".mp3";
        } else {
            source = downloads + "/.BASTAPP/" + folder + "/" + file + ".mp3";
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // prepareAsync returns at once and the listener starts playback, so a streamed source
            // does not block the caller's thread.
            player.prepareAsync();
        } catch (IOException e) {
            // On failure the unprepared player stays in player and is released by the next
            // playSound or by onDestroy.
            Log.d(TAG, "Can't play " + source + ": " + e.getMessage());
        }
    }

    private void stopSound() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopSound();
        super.onDestroy();
    }
}
