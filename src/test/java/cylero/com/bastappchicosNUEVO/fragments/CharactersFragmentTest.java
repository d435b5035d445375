/*
 * Checks where the characters tab gets its list when the app launches. The server is used when
 * nothing is stored or its version is newer. The database is used when the versions match or there
 * is no network. The no-connection view shows when the server can't be reached or the update
 * fails. Each test sets the stored charactersVersion and saved rows, launches, and reads the names
 * in row order through shownNames.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.Host;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.ui.CharacterActivity;

import dataserver.DataServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CharactersFragmentTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = Host.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Waits for the first rows, then reads each laid-out row's name from top to bottom.
     */
    private static String[] shownNames(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.characterReciclerView);
        Host.idleUntil(() -> list.getChildCount() > 0);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.characterName)).getText().toString();
        }
        return names;
    }

    /**
     * Saved under the given id; the other fields are never read by these tests.
     */
    private static void saveCharacter(long id, String name) {
        new BastappCharacter(id, name, "json", "zip", "image", "folder", false).save();
    }

    @Test
    public void firstLoadShowsServerCharactersLastFirstSavedByIdAndStoresVersion() {
        Activity activity = Host.launch();

        assertEquals("La Chona,El Tano", String.join(",", shownNames(activity)));
        RecyclerView list = activity.findViewById(R.id.characterReciclerView);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("El Tano", BastappCharacter.findById(BastappCharacter.class, 10L).getName());
        assertEquals("La Chona", BastappCharacter.findById(BastappCharacter.class, 20L).getName());
        assertEquals(2, prefs.getInt("charactersVersion", 0));
    }

    @Test
    public void newerServerVersionIsStoredRefetchedAndAnnounced() {
        // Stored version 1 is behind the server's 2, so the list is fetched again and the saved
        // row with id 10 is overwritten with the server's name.
        prefs.edit().putInt("charactersVersion", 1).commit();
        saveCharacter(10, "Nombre viejo");

        Activity activity = Host.launch();

        assertEquals("La Chona,El Tano", String.join(",", shownNames(activity)));
        assertEquals("El Tano", BastappCharacter.findById(BastappCharacter.class, 10L).getName());
        assertEquals(2, prefs.getInt("charactersVersion", 0));
        // The announcement dialog's text comes from the server's version data.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Llegaron El Tano y La Chona con audios nuevos.", message.getText().toString());
    }

    @Test
    public void failedUpdateFetchKeepsTheOldVersionForTheNextStart() throws Exception {
        prefs.edit().putInt("charactersVersion", 1).commit();
        saveCharacter(5, "Guardado");
        // This server has only a version file, with version 3, so the version check succeeds but
        // the characters fetch fails.
        File root = Files.createTempDirectory("server").toFile();
        new File(root, "data").mkdir();
        Files.write(new File(root, "data/charactersVersion.json").toPath(), "{\"version\":3,\"message\":\"Nuevos\"}".getBytes());
        DataServer versionOnly = new DataServer(root, 0);
        Host.setServer(app, versionOnly.url());

        View noConnection = Host.launch().findViewById(R.id.no_conexion);
        Host.idleUntil(() -> noConnection.getVisibility() == View.VISIBLE);
        versionOnly.stop();
        // The stored version stays at 1, so the next start tries the update again instead of
        // keeping a list it never received.
        assertEquals(1, prefs.getInt("charactersVersion", 0));
    }

    @Test
    public void tabShownAgainAfterItsViewWasDroppedListsTheCharactersInTheSameOrder() {
        Activity activity = Host.launch();
        shownNames(activity);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // Moving two pages away lets the pager destroy the first tab's view, and coming back
        // builds it again; the order must not change.
        pager.setCurrentItem(2, false);
        Host.idle();
        pager.setCurrentItem(0, false);

        assertEquals("La Chona,El Tano", String.join(",", shownNames(activity)));
    }

    @Test
    public void equalServerVersionLoadsTheDatabase() {
        // The stored version equals the server's 2, so only the database's single saved row is
        // shown.
        prefs.edit().putInt("charactersVersion", 2).commit();
        saveCharacter(5, "Guardado");

        assertEquals("Guardado", String.join(",", shownNames(Host.launch())));
    }

    @Test
    public void offlineLoadsTheDatabase() {
        prefs.edit().putInt("charactersVersion", 1).commit();
        saveCharacter(5, "Guardado");
        // With no active network, the saved row is shown and the stored version is left at 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals("Guardado", String.join(",", shownNames(Host.launch())));
        assertEquals(1, prefs.getInt("charactersVersion", 0));
    }

    @Test
    public void unreachableServerOnFirstLoadShowsNoConnection() throws Exception {
        int closedPort;
        // A port taken and released at once has no listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Host.setServer(app, "http://127.0.0.1:" + closedPort + "/");

        Activity activity = Host.launch();

        View noConnection = activity.findViewById(R.id.no_conexion);
        Host.idleUntil(() -> noConnection.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFiltersByName() {
        Activity activity = Host.launch();
        shownNames(activity);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query must still find the one matching name, so the filter is expected to
        // ignore case and match part of a name.
        search.setQuery("chona", false);

        RecyclerView list = activity.findViewById(R.id.characterReciclerView);
        Host.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("La Chona", shownNames(activity)[0]);
    }

    @Test
    public void helpItemShowsItsDialog() {
        Activity activity = Host.launch();

        shadowOf(activity).clickMenuItem(R.id.action_help_chars);

        assertEquals(activity.getString(R.string.characters_help_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void tappingACharacterOpensItsScreen() {
        Activity activity = Host.launch();
        shownNames(activity);

        RecyclerView list = activity.findViewById(R.id.characterReciclerView);
        // Row 0 is the character with id 20, so the started intent must carry CHARACTER_ID 20.
        list.getChildAt(0).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(CharacterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(20L, opened.getLongExtra("CHARACTER_ID", 0));
    }
}
