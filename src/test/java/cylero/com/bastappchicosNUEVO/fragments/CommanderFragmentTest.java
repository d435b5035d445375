/*
 * Exercises the second tab, whose sounds are bundled as raw resources and seeded into the database
 * on the first open. The tests cover playing, sharing, favouriting, searching and the long-press
 * menu. openTab launches the app, switches the pager to page 1, keeps the CommanderFragment's list
 * in list, and waits for rows. Sharing tests grant storage permission and compare the shared
 * stream with exported, the FileProvider URI of a copy in Downloads/.BASTAPP. LegacyMediaStore
 * takes the MediaStore authority to record ringtone inserts.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orm.SugarRecord;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.Host;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CommanderFragmentTest {

    private Application app;
    private MainActivity activity;
    private RecyclerView list;
    private File downloads;

    @Before
    public void setUp() {
        app = Host.prepare();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Starts the app and opens the "Comandante Fort" tab. */
    private void openTab() {
        // Each call launches a new activity, so a second call in one test sees the database as a
        // later start would.
        activity = Host.launch();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommanderFragment) {
                list = fragment.getView().findViewById(R.id.soundsRecyclerView);
            }
        }
        Host.idleUntil(() -> list.getChildCount() > 0);
    }

    private View row(int position, int viewId) {
        View row = list.getChildAt(position);
        return viewId == R.id.sound_item ? row : row.findViewById(viewId);
    }

    /** Types the query into the toolbar's search and waits for the one row it finds. */
    private void search(String query) {
        Host.idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        Host.idleUntil(() -> list.getChildCount() == 1);
    }

    private static List<BastappSound> commanderSounds() {
        // Finds the rows whose character_name column holds the tab's character; seeding is
        // expected to leave three.
        return SugarRecord.find(BastappSound.class, "character_name = ?", "Comandante Fort");
    }

    private Uri exported(String file) {
        // The authority must equal the one the app passes to FileProvider, or the two URIs would
        // never compare equal.
        return FileProvider.getUriForFile(app, "com.example.bastappchicos.fileProvider",
                new File(downloads, ".BASTAPP/" + file + ".mp3"));
    }

    @Test
    public void seedsTheBundledSoundsOnceAndPlaysTheRawSound() {
        // The first open seeds three sounds, and a tap plays the first through its
        // android.resource URI. After the title is edited in the database, opening again must show
        // the edited title and still count three rows, so seeding happens only once.
        openTab();
        assertEquals(3, list.getChildCount());
        assertEquals(3, commanderSounds().size());

        row(0, R.id.sound_item).performClick();
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fort_saludo),
                Host.played.get(0));

        BastappSound first = commanderSounds().get(0);
        first.setTitle("Cambiado en la base");
        first.save();
        openTab();
        assertEquals("Cambiado en la base", ((TextView) row(0, R.id.titleSound)).getText());
        assertEquals(3, commanderSounds().size());
    }

    @Test
    public void leavingBeforeTheSeedingEndsKeepsTheSoundsAndBuildsNoList() {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued and then run by hand, so seeding finishes while its result
        // is still unposted. The idle after destroy delivers that result to a destroyed screen,
        // and the three rows must remain.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Host.launch();

        background.forEach(Runnable::run);
        Host.started.pause().stop().destroy();
        Host.idle();
        assertEquals(3, commanderSounds().size());
    }

    @Test
    public void startingAgainKeepsOneDividerBetweenRows() {
        openTab();

        // A stop followed by a restart must leave exactly one divider on the list, not add
        // another.
        Host.started.pause().stop().restart().start().resume();
        Host.idle();
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void shareButtonsCopyTheRawSoundOutAndSendItsAddress() {
        // With write permission and one messenger package installed, the whatsapp button is gone.
        // The telegram button sends to that package, after writing a non-empty copy of the raw
        // sound into Downloads/.BASTAPP.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.installMessenger("org.telegram.messenger");
        openTab();

        assertEquals(View.GONE, row(0, R.id.whatsapp).getVisibility());
        row(0, R.id.telegram).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", share.getPackage());
        assertEquals(exported("fort_saludo"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(downloads, ".BASTAPP/fort_saludo.mp3").length() > 0);

        // multiShare wraps the send in a chooser, so the stream is read from the chooser's
        // EXTRA_INTENT.
        row(1, R.id.multiShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(exported("fort_risa"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingWithoutStorageAsksForItOrShowsThePermissionDialog() {
        openTab();

        // Without permission, the first tap requests it with code 0. Once the package manager says
        // a rationale should be shown, the same tap shows the activity's permission dialog
        // instead.
        row(0, R.id.multiShare).performClick();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        row(0, R.id.multiShare).performClick();
        assertEquals(activity.getString(R.string.go_to_config_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void favouriteStoresTheFlagAndTimeAndUnfavouriteClearsIt() {
        openTab();

        // The first tap stores the flag and a time, and the second clears the flag; the row keeps
        // the same position, so row 0 stays the same sound.
        row(0, R.id.fav).performClick();
        BastappSound sound = commanderSounds().get(0);
        assertTrue(sound.isFav());
        assertNotNull(sound.getFavorited_at());

        row(0, R.id.fav).performClick();
        assertFalse(commanderSounds().get(0).isFav());
    }

    @Test
    public void searchFiltersByTitle() {
        openTab();
        search("risa");
        assertEquals("Risa", ((TextView) row(0, R.id.titleSound)).getText());
    }

    /** The phone's MediaStore as an app with legacy storage meets it: it keeps rows with their file path. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Package-visible so the test can read the inserted rows. A row's id is its 1-based place
         * in the list, so getType reads index id - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            for (ContentValues row : rows) {
                if (row.get(MediaStore.MediaColumns.DATA).equals(values.get(MediaStore.MediaColumns.DATA))) {
                    return null; // a file already in the store, as its unique path column refuses
                }
            }
            rows.add(values);
            // The first accepted insert returns id 1, which is what the default ringtone is
            // expected to point at.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only insert and getType keep state: query returns null, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void longPressMenuSharesOrSetsTheRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under MediaStore's authority, so the app's ringtone inserts reach this
        // provider.
        LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        openTab();
        search("risa");

        row(0, R.id.sound_item).performLongClick();
        // Menu item 0 shares through a chooser. Item 1 copies the sound as .ogg into
        // Downloads/media/audio/ringtones, inserts its path, sets the returned URI with id 1 as
        // the default ringtone, and shows the success toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(exported("fort_risa"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        row(0, R.id.sound_item).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File ringtone = new File(downloads, "media/audio/ringtones/fort_risa.ogg");
        assertTrue(ringtone.length() > 0);
        assertEquals("Ringtone establecido correctamente (:", ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));

        // A second ringtone attempt inserts the same path, which the provider refuses with null.
        // The app must then show the failure toast and leave the default ringtone at id 1.
        row(0, R.id.sound_item).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Hubo un problema en el proceso, intentar más tarde :(", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }
}
