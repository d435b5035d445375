/*
 * Drives MainActivity's favourites tab under Robolectric. Each test first saves BastappSound
 * records through favourite() or favourites(), and may also write a FAVS copy under
 * Downloads/.BASTAPP. It then opens the tab and checks the rows, what is played, the content URIs
 * sent for sharing, or the empty view. Data is always saved before openTab, so the records exist
 * when the tab first loads. showTab stores the fragment's view in tab and its RecyclerView in
 * list, and row, title and search read those two fields, so they work only after showTab or
 * openTab has run.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.Host;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.services.SoundService;
import cylero.com.bastappchicosNUEVO.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    private Application app;
    private MainActivity activity;
    /**
     * The FavoritesFragment's root view, set by showTab; it is null until then, because JUnit
     * makes a new instance for each test.
     */
    private View tab;
    private RecyclerView list;
    /**
     * Downloads/.BASTAPP: FAVS copies are expected under it, and shared raw sounds are expected to
     * be written into it.
     */
    private File bastapp;

    @Before
    public void setUp() {
        // Gives the Application used below for FileProvider URIs, permission grants and the
        // package name of raw resources.
        app = Host.prepare();
        bastapp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".BASTAPP");
    }

    /** A sound as the other tabs save it once favourited. */
    private static void favourite(String title, String file, String character, String folder, String at) {
        BastappSound sound = new BastappSound(title, file, character, folder);
        sound.setFav(true);
        // The at string decides the order of the list: 1700000100 is expected to list before
        // 1700000200.
        sound.setFavorited_at(at);
        sound.save();
    }

    /** Two favourites, El Tano's (with its FAVS copy) made before the Comandante's, and one sound that is not. */
    private void favourites() throws IOException {
        // The Comandante's 1700000200 is later than El Tano's 1700000100, so in every test El
        // Tano's sound is row 0 and Risa is row 1.
        favourite("Risa", "fort_risa", "Comandante Fort", "comandante", "1700000200");
        favourite("Buen día", "tano_buen_dia", "El Tano", "tano", "1700000100");
        // Saved without setFav, so the tab must leave it out; listsFavourites expects exactly 2
        // rows out of these 3 records.
        new BastappSound("Chau, nos vemos", "tano_chau", "El Tano", "tano").save();
        // mkdirs returns false if FAVS already exists, so each test can call favourites() only
        // once.
        assertTrue(new File(bastapp, "FAVS").mkdirs());
        // An empty file is enough, because the tests only compare its path and check that it gets
        // deleted.
        new FileOutputStream(new File(bastapp, "FAVS/tano_buen_dia.mp3")).close();
    }

    private void openTab() {
        showTab();
        // The progress bar going GONE marks the end of loading; reading child counts before that
        // could see rows that are not yet bound.
        Host.idleUntil(() -> tab.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** Starts the app and turns to the favourites tab, without waiting for its list. */
    private void showTab() {
        activity = Host.launch();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.idle();
        // The fragment is picked by type because the manager also holds the other tabs' fragments;
        // if none matches, tab stays null and the next line throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FavoritesFragment) {
                tab = fragment.getView();
            }
        }
        list = tab.findViewById(R.id.soundsRecyclerView);
    }

    private View row(int position, int viewId) {
        View row = list.getChildAt(position);
        // R.id.sound_item stands for the whole row, the view that is clicked to play or
        // long-pressed to share; any other id is looked up inside the row.
        return viewId == R.id.sound_item ? row : row.findViewById(viewId);
    }

    /** Types the query into the toolbar's search and waits until one row shows. */
    private void search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // Waits for exactly one row, so the query must match exactly one favourite: "risa" matches
        // Risa only, and "" matches Buen día once Risa is unfavourited.
        Host.idleUntil(() -> list.getChildCount() == 1);
    }

    private String title(int position) {
        return ((TextView) row(position, R.id.titleSound)).getText().toString();
    }

    private Uri exported(String path) {
        // Builds the URI the app is expected to put in EXTRA_STREAM, with the same authority
        // string, for a path relative to .BASTAPP.
        return FileProvider.getUriForFile(app, "com.example.bastappchicos.fileProvider", new File(bastapp, path));
    }

    private Uri sentStream() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the real send intent in EXTRA_INTENT, so it is unwrapped first; a
        // direct send to one app already holds the stream.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return sent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void listsFavouritesOfEveryCharacterOldestFirst() throws IOException {
        favourites();
        openTab();

        assertEquals(2, list.getChildCount());
        assertEquals("Buen día", title(0));
        assertEquals("Risa", title(1));
        // With favourites present, the empty container stays hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.emptyContainer).getVisibility());
    }

    @Test
    public void noFavouritesShowsTheEmptyView() {
        openTab();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyContainer).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void playsTheRawSoundForTheComandanteAndTheFavsCopyForOthers() throws IOException {
        favourites();
        openTab();

        // Row 0, El Tano's, must play its FAVS file, and row 1, the Comandante's, must play the
        // raw resource by id; Host.played holds them in click order.
        row(0, R.id.sound_item).performClick();
        row(1, R.id.sound_item).performClick();

        assertEquals(DataSource.toDataSource(new File(bastapp, "FAVS/tano_buen_dia.mp3").getPath()), Host.played.get(0));
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fort_risa),
                Host.played.get(1));
    }

    @Test
    public void sharesTheFavsCopyOrTheRawSoundByButtonOrLongPress() throws IOException {
        // Storage is granted because the long press on Risa writes fort_risa.mp3 into .BASTAPP, as
        // the last assertion checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.installMessenger("com.facebook.orca");
        favourites();
        openTab();

        // El Tano's row shares the same FAVS copy whether it is sent to Messenger or through the
        // multi-share button.
        row(0, R.id.messenger).performClick();
        assertEquals(exported("FAVS/tano_buen_dia.mp3"), sentStream());
        row(0, R.id.multiShare).performClick();
        assertEquals(exported("FAVS/tano_buen_dia.mp3"), sentStream());

        row(1, R.id.sound_item).performLongClick();
        assertEquals(exported("fort_risa.mp3"), sentStream());
        // A non-zero length shows the raw sound's bytes were copied out, not just an empty file
        // created.
        assertTrue(new File(bastapp, "fort_risa.mp3").length() > 0);
    }

    @Test
    public void unfavouriteRemovesTheRowAndFileThenShowsTheEmptyView() throws IOException {
        favourites();
        openTab();
        // Filtering to Risa first checks that unfavouriting inside a filtered list removes the
        // row, taking the count from 1 to 0.
        search("risa");

        row(0, R.id.fav).performClick();
        Host.idleUntil(() -> list.getChildCount() == 0);
        // Clearing the query leaves Buen día as the only favourite, so it is alone at row 0.
        search("");
        assertEquals("Buen día", title(0));

        row(0, R.id.fav).performClick();
        Host.idle();
        assertFalse(new File(bastapp, "FAVS/tano_buen_dia.mp3").exists());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyContainer).getVisibility());
        // No record is left with fav = 1, so the database was updated as well as the view.
        assertEquals(0, BastappSound.find(BastappSound.class, "fav = ?", "1").size());
    }

    @Test
    public void typingBeforeTheSoundServiceConnectsLeavesTheTabWaiting() throws IOException {
        favourites();
        // Robolectric refuses the bind to SoundService, so the service never connects during this
        // test.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SoundService.class));
        // showTab is used instead of openTab, because the progress bar would never go and openTab
        // would wait in vain.
        showTab();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("risa", false);
        Host.idle();
        // The spinner still showing after the query proves that typing alone does not load or show
        // the list.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void searchFiltersByTitle() throws IOException {
        favourites();
        openTab();

        search("risa");
        assertEquals("Risa", title(0));
    }
}
