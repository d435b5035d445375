/*
 * Tests CharacterActivity under Robolectric, reaching it as a user does. openTano launches
 * MainActivity, waits for the two character rows and clicks El Tano's, and reopen then builds
 * CharacterActivity from the intent MainActivity started and waits for sound rows. Each test first
 * arranges state, such as storage permission, a Downloads/.BASTAPP/tano folder from putTanoFolder,
 * or BastappCharacter fields edited through tano(). It then drives rows, the fab, menu items and
 * alert dialogs. After an action that finishes the activity, waitForReopen waits for isFinishing
 * and starts the instance that the finishing one launched, so tests reassign activity after each
 * reopen.
 */
package cylero.com.bastappchicosNUEVO.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.Host;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.db.BastappSound;

import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CharacterActivityTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    /**
     * Downloads/.BASTAPP/tano: whether it exists decides whether El Tano counts as downloaded, and
     * its parent holds FAVS and the zip.
     */
    private File tanoFolder;

    @Before
    public void setUp() {
        app = Host.prepare();
        tanoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".BASTAPP/tano");
    }

    /** Opens El Tano (the second row, last entry first) from the characters tab, as a user does. */
    private CharacterActivity openTano() {
        Activity main = Host.launch();
        RecyclerView characters = main.findViewById(R.id.characterReciclerView);
        // Waiting for both rows keeps the click from landing before the adapter has bound El
        // Tano's row.
        Host.idleUntil(() -> characters.getChildCount() == 2);
        characters.getChildAt(1).performClick();
        return reopen(main);
    }

    private static CharacterActivity reopen(Activity from) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so it
        // must be read right after the click or finish that started it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        CharacterActivity activity = Host.start(Robolectric.buildActivity(CharacterActivity.class, intent));
        // At least one row means the sound list has loaded, whether from the server or from the
        // database.
        Host.idleUntil(() -> rows(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.soundsRecyclerView);
    }

    private static View row(Activity activity, int position, int viewId) {
        View row = rows(activity).getChildAt(position);
        return viewId == R.id.sound_item ? row : row.findViewById(viewId);
    }

    /** The folder a finished download leaves, with the given sound files in it. */
    private void putTanoFolder(String... files) throws IOException {
        // assertTrue allows only one call while the folder exists; deleteRemoves calls this a
        // second time only after the activity has deleted the folder.
        assertTrue(tanoFolder.mkdirs());
        for (String file : files) {
            // Empty files are enough for path checks; putTanoFolder() with no names gives a folder
            // that exists while every sound in it is missing.
            new FileOutputStream(new File(tanoFolder, file + ".mp3")).close();
        }
    }

    /** Types the query into the toolbar's search and waits for the one row it finds. */
    private static void search(Activity activity, String query) {
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(query, false);
        // Waits for exactly one row, so the query must match one title, as "buen" and "chau" do
        // among El Tano's three sounds.
        Host.idleUntil(() -> rows(activity).getChildCount() == 1);
    }

    private static BastappCharacter tano() {
        // Id 10 is the record these tests treat as El Tano; each call reads the database again, so
        // flags the activity saved are seen.
        return BastappCharacter.findById(BastappCharacter.class, 10L);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the work started by the button run before the test asserts on it.
        Host.idle();
    }

    private CharacterActivity waitForReopen(CharacterActivity activity) {
        // The activity finishes after a download; the intent it started is then used to build the
        // instance the user would see next.
        Host.idleUntil(activity::isFinishing);
        return reopen(activity);
    }

    @Test
    public void showsNameImageAndSoundsFetchedOnceThenReadFromTheDatabase() {
        CharacterActivity activity = openTano();

        assertEquals("El Tano", activity.getSupportActionBar().getTitle());
        assertEquals("Buen día", ((TextView) row(activity, 0, R.id.titleSound)).getText());
        assertEquals(3, rows(activity).getChildCount());
        ImageView image = activity.findViewById(R.id.characterImage);
        // The image arrives asynchronously, so the test waits for a bitmap 128 pixels wide instead
        // of reading it at once.
        Host.idleUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 128);

        Host.setServer(app, "http://127.0.0.1:1/");
        assertEquals(3, rows(openTano()).getChildCount());
        assertEquals(3, SugarRecord.count(BastappSound.class, "character_name = ?", new String[]{"El Tano"}));
    }

    @Test
    public void failedSoundListFetchStopsTheSpinnerAndSaysSo() {
        Activity main = Host.launch();
        RecyclerView characters = main.findViewById(R.id.characterReciclerView);
        Host.idleUntil(() -> characters.getChildCount() == 2);
        // Only El Tano's JSON URL is broken, and only after the characters have loaded, so the
        // characters tab works while his sound list fetch fails.
        BastappCharacter tano = tano();
        tano.setJson("http://127.0.0.1:1/tano.json");
        tano.save();

        characters.getChildAt(1).performClick();
        CharacterActivity activity = Host.start(Robolectric.buildActivity(CharacterActivity.class, shadowOf(main).getNextStartedActivity()));
        // The spinner going GONE marks the end of the failed load; the snackbar then shows the
        // internet message.
        Host.idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.snackbar_internet_text), snackbar.getText().toString());
    }

    @Test
    public void playsFromTheServerUntilDownloadedThenFromDownloads() throws IOException {
        shadowOf(app).grantPermissions(WRITE);
        CharacterActivity activity = openTano();
        // Before any download, the row shows its online label and a click plays the server URL
        // tano/tano_buen_dia.mp3.
        assertEquals(View.VISIBLE, row(activity, 0, R.id.onlineText).getVisibility());

        row(activity, 0, R.id.sound_item).performClick();
        Host.idle();
        assertEquals(DataSource.toDataSource(Host.server.url() + "tano/tano_buen_dia.mp3"), Host.played.get(0));

        // Once the folder holds the file, the next open plays the local path, which is the second
        // entry, index 1, in Host.played.
        putTanoFolder("tano_buen_dia");
        activity = openTano();
        row(activity, 0, R.id.sound_item).performClick();
        Host.idle();
        assertEquals(DataSource.toDataSource(new File(tanoFolder, "tano_buen_dia.mp3").getPath()), Host.played.get(1));
    }

    @Test
    public void missingFileOffersADownloadThatDownloads() throws IOException {
        shadowOf(app).grantPermissions(WRITE);
        // The folder exists but holds no file, so the click finds the sound missing and must offer
        // the download dialog instead of playing.
        putTanoFolder();
        CharacterActivity activity = openTano();

        row(activity, 0, R.id.sound_item).performClick();
        assertEquals(activity.getString(R.string.file_missed_play), latestMessage());
        assertTrue(Host.played.isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);

        // The reopened instance is not needed; the file's presence afterwards is what proves the
        // download ran.
        waitForReopen(activity);
        assertTrue(new File(tanoFolder, "tano_buen_dia.mp3").isFile());
    }

    @Test
    public void downloadUnzipsTheCharacterFlagsItAndReopensWithTheRowButtons() {
        shadowOf(app).grantPermissions(WRITE);
        CharacterActivity activity = openTano();

        // On a character that is not downloaded, the fab starts the download, as its DOWNLOAD tag
        // shows in failedDownload.
        activity.findViewById(R.id.fab).performClick();

        activity = waitForReopen(activity);
        // Three files and no tano.zip in the parent mean the archive was unpacked into the folder
        // and then removed.
        assertEquals(3, tanoFolder.list().length);
        assertFalse(new File(tanoFolder.getParentFile(), "tano.zip").exists());
        assertTrue(tano().isDownloaded());
        assertEquals(View.VISIBLE, row(activity, 0, R.id.fav).getVisibility());
        assertEquals(View.GONE, row(activity, 0, R.id.onlineText).getVisibility());
        // The fab's tag shows which action it will take: DELETE once downloaded, DOWNLOAD
        // otherwise.
        assertEquals("DELETE", activity.findViewById(R.id.fab).getTag());
    }

    @Test
    public void failedDownloadLeavesTheCharacterNotDownloaded() {
        shadowOf(app).grantPermissions(WRITE);
        // The first open comes before tano(), as in the other tests that edit the record; the
        // second open then picks up the broken zip URL.
        openTano();
        BastappCharacter tano = tano();
        tano.setZip("http://127.0.0.1:1/tano.zip");
        tano.save();
        CharacterActivity activity = openTano();

        activity.findViewById(R.id.fab).performClick();
        // Even a failed download finishes the activity, but the flag stays false and the reopened
        // fab still offers DOWNLOAD.
        Host.idleUntil(activity::isFinishing);
        assertFalse(tano().isDownloaded());
        assertEquals("DOWNLOAD", reopen(activity).findViewById(R.id.fab).getTag());
    }

    @Test
    public void downloadAsksForStorageAndCarriesOnOnceGranted() {
        CharacterActivity activity = openTano();

        shadowOf(activity).clickMenuItem(R.id.action_download);
        // Without permission, the download menu item asks for storage with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE);
        // Robolectric does not call back with a result, so the test grants the permission and then
        // delivers a granted result for code 0 itself.
        activity.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});

        waitForReopen(activity);
        assertTrue(tano().isDownloaded());
    }

    @Test
    public void refusedStorageShowsRetryThenSettingsDialogs() {
        CharacterActivity activity = openTano();
        activity.findViewById(R.id.fab).performClick();

        // A denied result shows the retry dialog, and its positive button asks again with the same
        // code 0.
        activity.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.message_permissons), latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With the rationale flag set to true, the next fab click is expected to show the settings
        // dialog instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.go_to_config_text), latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(tano().isDownloaded());
    }

    @Test
    public void downloadWithoutNetworkOnlyShowsTheSnackbar() {
        shadowOf(app).grantPermissions(WRITE);
        CharacterActivity activity = openTano();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.fab).performClick();
        Host.idle();

        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.snackbar_internet_text), snackbar.getText().toString());
        // Offline, the activity stays open and creates no folder, so the download never started.
        assertFalse(activity.isFinishing());
        assertFalse(tanoFolder.exists());
    }

    @Test
    public void deleteRemovesTheFolderClearsTheFlagAndCloses() throws IOException {
        putTanoFolder("tano_buen_dia");
        CharacterActivity activity = openTano();
        // A folder on disk alone makes the opened activity flag the character as downloaded.
        assertTrue(tano().isDownloaded());

        // No idle is needed: the folder and the flag are already gone and finish has been called
        // by the time the click returns.
        activity.findViewById(R.id.fab).performClick();
        assertFalse(tanoFolder.exists());
        assertFalse(tano().isDownloaded());
        assertTrue(activity.isFinishing());

        putTanoFolder("tano_buen_dia");
        activity = openTano();
        // The delete menu item does the same as the fab on a downloaded character.
        shadowOf(activity).clickMenuItem(R.id.action_delete_character);
        assertFalse(tanoFolder.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFolderOfADownloadedCharacterShowsTheDialogAndClearsTheFlag() {
        CharacterActivity activity = openTano();
        BastappCharacter tano = tano();
        // The flag is set to true with no folder on disk, so the next open must notice the
        // mismatch, show the dialog and clear the flag.
        tano.setDownloaded(true);
        tano.save();

        activity = openTano();
        assertEquals(activity.getString(R.string.error_folder_missing), latestMessage());
        assertFalse(tano().isDownloaded());
    }

    @Test
    public void sharesTheFileToInstalledAppsAndThroughTheChooser() throws IOException {
        shadowOf(app).grantPermissions(WRITE);
        // Only WhatsApp is installed, so the Telegram and Messenger buttons stay hidden and
        // WhatsApp's send targets its package.
        Host.installMessenger("com.whatsapp");
        putTanoFolder("tano_buen_dia");
        CharacterActivity activity = openTano();
        Uri sent = FileProvider.getUriForFile(app, "com.example.bastappchicos.fileProvider",
                new File(tanoFolder, "tano_buen_dia.mp3"));

        assertEquals(View.GONE, row(activity, 0, R.id.telegram).getVisibility());
        assertEquals(View.GONE, row(activity, 0, R.id.messenger).getVisibility());
        row(activity, 0, R.id.whatsapp).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(sent, share.getParcelableExtra(Intent.EXTRA_STREAM));

        row(activity, 0, R.id.multiShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's EXTRA_INTENT carries the same stream URI as the direct WhatsApp send.
        assertEquals(sent, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        row(activity, 0, R.id.sound_item).performLongClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void favouriteCopiesTheFileAndUnfavouriteDeletesIt() throws IOException {
        putTanoFolder("tano_buen_dia");
        CharacterActivity activity = openTano();
        // The favourite copy goes to .BASTAPP/FAVS, beside the character folders.
        File fav = new File(tanoFolder.getParentFile(), "FAVS/tano_buen_dia.mp3");
        // Filtering to one row makes row 0 tano_buen_dia whatever order the list uses.
        search(activity, "buen");

        row(activity, 0, R.id.fav).performClick();
        Host.idle();
        assertTrue(fav.isFile());
        // Still 3 records, so favouriting updates the existing record instead of adding another.
        assertEquals(3, SugarRecord.count(BastappSound.class, "character_name = ?", new String[]{"El Tano"}));
        BastappSound saved = SugarRecord.find(BastappSound.class, "file = ?", "tano_buen_dia").get(0);
        assertTrue(saved.isFav());
        assertNotNull(saved.getFavorited_at());
        // The filled heart marks a favourite and the outlined heart marks a sound that is not,
        // read from the resource the drawable was made from.
        assertEquals(R.drawable.ic_favorite_black_24px,
                shadowOf(((ImageView) row(activity, 0, R.id.fav)).getDrawable()).getCreatedFromResId());

        row(activity, 0, R.id.fav).performClick();
        Host.idle();
        assertFalse(fav.exists());
        assertFalse(SugarRecord.find(BastappSound.class, "file = ?", "tano_buen_dia").get(0).isFav());
        assertEquals(R.drawable.ic_favorite_border_black_24px,
                shadowOf(((ImageView) row(activity, 0, R.id.fav)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByTitleAndHelpShowsItsDialog() {
        CharacterActivity activity = openTano();

        // "chau" matches only "Chau, nos vemos" among El Tano's sounds.
        search(activity, "chau");
        assertEquals("Chau, nos vemos", ((TextView) row(activity, 0, R.id.titleSound)).getText());

        shadowOf(activity).clickMenuItem(R.id.action_help_character_inside);
        assertEquals(activity.getString(R.string.character_inside_help_text), latestMessage());
    }
}
