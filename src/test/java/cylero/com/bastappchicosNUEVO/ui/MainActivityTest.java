/*
 * Checks MainActivity's start-up and its settings dialog under Robolectric. The first test makes a
 * legacy Downloads/BASTAPP folder before launch. It then checks the three tab titles and the
 * fragment at each pager position, the application's private tracker field, the rename to
 * .BASTAPP, and that com.whatsapp is stored as a key in the default shared preferences. The second
 * test calls showPermissionDialog directly and follows its positive button to the app details
 * settings page.
 */
package cylero.com.bastappchicosNUEVO.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.BastappApplication;
import cylero.com.bastappchicosNUEVO.Host;
import cylero.com.bastappchicosNUEVO.fragments.CharactersFragment;
import cylero.com.bastappchicosNUEVO.fragments.CommanderFragment;
import cylero.com.bastappchicosNUEVO.fragments.FavoritesFragment;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeTabsRenamesTheLegacyFolderAndRecordsTheMessengers() throws Exception {
        Application app = Host.prepare();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Made before launch so that start-up finds the old folder; afterwards only .BASTAPP may
        // exist.
        assertTrue(new File(downloads, "BASTAPP").mkdirs());

        MainActivity activity = Host.launch();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Personajes", tabs.getTabAt(0).getText());
        assertEquals("Comandante Fort", tabs.getTabAt(1).getText());
        assertEquals("Favoritos", tabs.getTabAt(2).getText());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // instantiateItem gives the fragment the adapter holds or creates for each position, so
        // this checks the order: characters, then commander, then favourites.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof CharactersFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof CommanderFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof FavoritesFragment);

        // tracker is private, so it is read by reflection; a non-null value shows the application
        // made one during start-up.
        Field tracker = BastappApplication.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        assertNotNull(tracker.get(app));
        assertTrue(new File(downloads, ".BASTAPP").isDirectory());
        assertFalse(new File(downloads, "BASTAPP").exists());
        // Only the key's presence is checked, not its stored value.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("com.whatsapp"));
    }

    @Test
    public void permissionDialogOffersTheAppSettings() {
        Host.prepare();
        MainActivity activity = Host.launch();

        activity.showPermissionDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.go_to_config_text), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's work start the settings activity before the started intent is
        // read.
        Host.idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page must open for this app's package, given as a package: URI.
        assertEquals("package:cylero.com.bastappchicos", settings.getDataString());
    }
}
