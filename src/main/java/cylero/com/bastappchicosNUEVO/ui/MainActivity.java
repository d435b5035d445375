/*
 * Sets up the main screen. After the layout it starts the application's tracker and calls
 * AudioFiles.renameLegacyFolder. It then makes the toolbar the action bar, fills a ViewPager with
 * three fragment pages titled from TAB_TITLES, and ties a TabLayout to the pager.
 * showPermissionDialog is public so the fragments can raise it when storage access was refused; it
 * leads to this app's system settings page.
 */
package cylero.com.bastappchicosNUEVO.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.BastappApplication;
import cylero.com.bastappchicosNUEVO.fragments.CharactersFragment;
import cylero.com.bastappchicosNUEVO.fragments.CommanderFragment;
import cylero.com.bastappchicosNUEVO.fragments.FavoritesFragment;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;

/**
 * Start screen: the toolbar and three tabs, characters, "Comandante Fort" and favourites.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The array's length sets the page count and its order sets the titles, so it must stay in
     * step with the switch in getItem.
     */
    private static final int[] TAB_TITLES = {R.string.tab_characters, R.string.tab_commander, R.string.tab_favorites};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((BastappApplication) getApplication()).initTracker();
        // Called before the pager creates any fragment, so the fragments never run ahead of it.
        AudioFiles.renameLegacyFolder();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position above 1 gets FavoritesFragment; with three titles, only position
                // 2 reaches the default branch.
                switch (position) {
                    case 0:
                        return new CharactersFragment();
                    case 1:
                        return new CommanderFragment();
                    default:
                        return new FavoritesFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // A position outside TAB_TITLES would throw, and getCount keeps the pager to
                // positions 0 to 2.
                return getString(TAB_TITLES[position]);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Shown by the fragments when storage permission was refused: explains why it is needed and
     * offers the app's settings page.
     */
    public void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.no_permissons)
                .setMessage(R.string.go_to_config_text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.go_to_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The package: URI selects this app's details page, where the user can
                        // grant the refused permission by hand.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    }
                })
                .create()
                .show();
    }
}
