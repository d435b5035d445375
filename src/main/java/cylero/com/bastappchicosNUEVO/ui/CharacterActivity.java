/*
 * Shows one character's sound list and lets the user play, favorite and share sounds, and download
 * or delete the character's audio folder. onCreate binds the views and sets up the FAB and list.
 * onStart binds SoundService, and each connection calls fetchSounds. fetchSounds reads the sounds
 * from the Sugar database, or fetches them from the character's JSON URL when there are none, and
 * then builds the adapter. onResume loads the character from the CHARACTER_ID extra and syncs its
 * downloaded flag with the folder Downloads/.BASTAPP/<folder>/, and that flag decides the FAB
 * action and which menu item is hidden. Permission request code 0 resumes a download and code 1
 * belongs to sharing; onStop cancels tagged Volley requests and unbinds the service.
 */
package cylero.com.bastappchicosNUEVO.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.squareup.picasso.Picasso;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.adapters.BastappSoundAdapter;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.network.CharacterApi;
import cylero.com.bastappchicosNUEVO.network.VolleySingleton;
import cylero.com.bastappchicosNUEVO.services.SoundService;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;
import cylero.com.bastappchicosNUEVO.util.CharacterDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de personaje con lista de sonidos.
 */
public class CharacterActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        BastappSoundAdapter.SoundActionListener,
        BastappSoundAdapter.OnSoundItemClickListener,
        BastappSoundAdapter.OnSoundItemLongClickListener {

    private static final String TAG = CharacterActivity.class.getSimpleName();
    private Intent serviceIntent;
    // Views vinculadas por ButterKnife
    @BindView(R.id.appBarLayout)
    AppBarLayout mAppBar;
    @BindView(R.id.characterImage)
    ImageView mCharacterCollapseImage;
    @BindView(R.id.fab)
    FloatingActionButton mFabButton;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.soundsRecyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.characterRootView)
    View mRootView;
    // Estados y datos
    private BastappCharacter character;
    /**
     * Holds either the rows read from the database or a list rebuilt from the JSON response;
     * setupAdapter passes this list to a new adapter.
     */
    private ArrayList<BastappSound> sounds;
    private BastappSoundAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private CharacterDownloader downloadTask;
    /**
     * Set by a long click before any permission request, and read back when the result for request
     * code 1 arrives.
     */
    private int selectedPosition;
    /**
     * Scroll state of the layout manager. It is captured in onSaveInstanceState, read back in
     * onCreate and onRestoreInstanceState, and applied in setupAdapter once the adapter is
     * attached.
     */
    private Parcelable listState;

    // Servicio de reproducción
    private SoundService soundService;
    /**
     * Set from bindService's result, so a connection still on its way is unbound in onStop too.
     */
    private boolean isServiceBound = false;
    /**
     * Takes this activity as its context and performs the share and favorite file operations.
     */
    private AudioFiles storageHelper = new AudioFiles(this);
    /**
     * Every character path is built as this directory + "/.BASTAPP/" + folder + "/", both for the
     * existence check and for single sound files.
     */
    private File downloadDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
    /**
     * Uses request code 1, the sharing path. Nothing happens when the permission is already
     * granted. When the system says a rationale is due, the settings dialog is shown instead of
     * the system prompt.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            }
        }
    }

    /**
     * Runs once sounds are ready: after a database hit, after a network parse, and after a failed
     * parse. It replaces any earlier adapter with a new one over the current list.
     */
    private void setupAdapter() {
        this.adapter = new BastappSoundAdapter(this.sounds, this.character, this);
        this.adapter.setSoundActionListener(this);
        this.adapter.setOnItemClickListener(this);
        this.adapter.setOnItemLongClickListener(this);
        this.mRecyclerView.setLayoutManager(this.layoutManager);
        // Only the first call adds a divider, so calling this method more than once doesn't stack
        // dividers.
        if (this.mRecyclerView.getItemDecorationCount() == 0) {
            this.mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        }
        this.mRecyclerView.setAdapter(this.adapter);
        // The scroll position is restored after setAdapter so that the layout manager has items to
        // position against.
        if (this.listState != null) {
            this.layoutManager.onRestoreInstanceState(this.listState);
        }
        this.mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The FAB click handler branches on this tag, so it must run before the button can be tapped;
     * onResume reaches it through refreshState. Each state sets its own icon.
     */
    private void updateFabState() {
        if (this.character != null) {
            if (this.character.isDownloaded()) {
                this.mFabButton.setTag("DELETE");
                this.mFabButton.setImageResource(R.drawable.ic_delete_white_24px);
            } else {
                this.mFabButton.setTag("DOWNLOAD");
                this.mFabButton.setImageResource(R.drawable.ic_download);
            }
        }
    }

    /**
     * The positive button leads to this app's system settings page; the negative button only
     * dismisses the dialog.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.no_permissons)
                .setMessage(R.string.go_to_config_text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.go_to_config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CharacterActivity.this.openAppSettings();
                    }
                })
                .create()
                .show();
    }

    /**
     * Replaces sounds with the rows whose character_name column equals the character's name. It
     * needs character to be loaded already; an empty result leads fetchSounds to the network path.
     */
    private void loadSoundsFromDatabase() {
        // Cargar sonidos desde DB
        List<BastappSound> query = SugarRecord.find(BastappSound.class,
                "character_name = ?", this.character.getName());

        this.sounds = new ArrayList<>(query);
        Log.d(TAG, "Sounds: " + this.sounds.size());
    }

    /**
     * Hides exactly one of the two items: download when the character is downloaded, delete when
     * it isn't. It never re-shows anything, so callers must make items visible first.
     */
    private void updateMenuVisibility(Menu menu) {
        MenuItem action;
        if (this.character.isDownloaded()) {
            action = menu.findItem(R.id.action_download);
        } else {
            action = menu.findItem(R.id.action_delete_character);
        }
        action.setVisible(false);
    }

    /**
     * The comparison is by reference, so only the exact MenuItem instance passed in is left
     * untouched.
     */
    private void setOtherMenuItemsVisible(Menu menu, MenuItem exceptItem, boolean isVisible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem != exceptItem) {
                menuItem.setVisible(isVisible);
            }
        }
    }

    /**
     * Retry asks again with the same request code, so the answer is routed back to the same branch
     * of onRequestPermissionsResult.
     */
    private void showPermissionDeniedDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_permissons);
        builder.setMessage(R.string.message_permissons);

        builder.setPositiveButton(R.string.retry_button_permissons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(CharacterActivity.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        });
        builder.setNegativeButton(R.string.cancel_permissons, null);
        builder.create().show();
    }

    private void refreshState() {
        checkDownloadState();
    }

    /**
     * The folder on disk wins over the stored flag. If the folder exists, the character is marked
     * downloaded and saved. If it is missing while flagged, the dialog clears the flag. If it is
     * missing and not flagged, nothing changes. Example: the flag is true and the folder was
     * removed outside the app; the dialog sets the flag to false before it shows, so the
     * updateFabState call below sets the DOWNLOAD tag.
     */
    private void checkDownloadState() {
        File folder = new File(this.downloadDirectory + "/.BASTAPP/" +
                this.character.getFolder() + "/");
        if (!folder.exists()) {
            if (this.character.isDownloaded()) {
                showMissingFolderDialog();
            }
        } else {
            this.character.setDownloaded(true);
            this.character.save();
        }
        updateFabState();
    }

    /**
     * Returns true only when access is already granted. Otherwise it starts a request with code 1
     * and returns false, and the caller returns without acting.
     */
    private boolean ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            return false;
        }
        return true;
    }

    /**
     * Only a successful recursive delete clears the flag, saves and closes the activity. On
     * failure nothing changes and no message is shown.
     */
    private void deleteDownload() {
        File characterFolder = new File(this.downloadDirectory + "/.BASTAPP/" +
                this.character.getFolder() + "/");
        boolean deleted = AudioFiles.deleteRecursive(characterFolder);
        if (deleted) {
            this.character.setDownloaded(false);
            this.character.save();
            finish();
        }
    }

    /**
     * Resets the count kept by AudioFiles before each user-started download. Restarts from the
     * dialogs call startDownload directly and skip this reset.
     */
    private void downloadCharacter() {
        AudioFiles.resetRepeatCount(getApplicationContext());
        startDownload();
    }

    /**
     * Without permission this goes through request code 0, so a grant resumes here from
     * onRequestPermissionsResult. The task is kept in downloadTask so that onPause and onResume
     * can hide and re-show its progress.
     */
    private void startDownload() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestWritePermission();
        } else {
            boolean hasInternet = AudioFiles.isNetworkAvailable(getApplicationContext());
            if (hasInternet) {

                this.downloadTask = new CharacterDownloader(this,
                        this.character.getName(), this.character);
                // The character's zip value is passed to the task as its only argument.
                this.downloadTask.execute(this.character.getZip());
            } else {
                Snackbar.make(this.mRootView, R.string.snackbar_internet_text, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void loadCharacter() {
        // Falls back to id 1 when the intent carries no CHARACTER_ID extra.
        long characterId = getIntent().getLongExtra("CHARACTER_ID", 1L);
        // Loads the character, image and title only the first time, so later onResume calls keep
        // the same instance.
        if (this.character == null) {
            this.character = SugarRecord.findById(
                    BastappCharacter.class, characterId);
            Log.d("CHARACTER: ", this.character.getName());
            Picasso.with(this).load(this.character.getImage())
                    .placeholder(R.drawable.loader)
                    .into(this.mCharacterCollapseImage);
            toolbar.setTitle(this.character.getName());
        }
    }

    /**
     * Reads the database first and goes to the network only when that list is empty.
     */
    private void fetchSounds() {
        loadSoundsFromDatabase();
        if (this.sounds != null && this.sounds.size() == 0) {
            Log.d("DEBUG_TAG", "VACIOS");
            CharacterApi service = new CharacterApi(this);
            service.fetchCharacterByUrl(
                    character.getJson(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The value is discarded, but a missing "version" key throws
                                // before any sound is saved. setupAdapter then shows the empty
                                // list that was read from the database.
                                response.getInt("version");
                                JSONArray soundsArray = response.getJSONArray("sounds");

                                // Replaced before the loop, so if an entry fails to parse, sounds
                                // keeps only the entries saved before it.
                                sounds = new ArrayList<>();

                                for (int i = 0; i < soundsArray.length(); ++i) {
                                    JSONObject obj = soundsArray.getJSONObject(i);

                                    String soundTitle = obj.getString("title");
                                    String soundFile = obj.getString("file");

                                    // Looks up an existing row by file and character name, which
                                    // avoids duplicate rows when the JSON is fetched again.
                                    // Example: three entries where one file already exists give
                                    // one update, two inserts, and a list of three.
                                    BastappSound dbSound = Select.from(BastappSound.class)
                                            .where(Condition.prop("file").eq(soundFile))
                                            .where(Condition.prop("character_name").eq(character.getName()))
                                            .first();

                                    if (dbSound != null) {
                                        dbSound.setTitle(soundTitle);
                                        dbSound.setFile(soundFile);
                                        dbSound.setCharacterName(character.getName());
                                        dbSound.save();
                                        sounds.add(dbSound);
                                    } else {
                                        BastappSound newSound = new BastappSound(
                                                soundTitle,
                                                soundFile,
                                                character.getName(),
                                                character.getFolder());
                                        newSound.save();
                                        sounds.add(newSound);
                                    }
                                }

                                setupAdapter();
                                Log.d(TAG, "Cantidad de sonidos: " + sounds.size());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Shows the sounds saved before the bad entry, if any.
                                setupAdapter();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // No sounds to show: the spinner stops and the snackbar tells why.
                            mProgressBar.setVisibility(View.GONE);
                            Snackbar.make(mRootView, R.string.snackbar_internet_text, Snackbar.LENGTH_LONG).show();
                        }
                    });

        } else {
            // Mostrar lista
            setupAdapter();
        }
    }

    /**
     * Opens this app's system details page in a new task, with request code 168.
     */
    private void openAppSettings() {
        Intent intent = new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + getPackageName()));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 168);
    }

    /**
     * Same checks as requestStoragePermission but with request code 0, so a grant continues into
     * startDownload.
     */
    private void requestWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            }
        }
    }

    /**
     * The position is looked up in the list held by the adapter. The target "chooser" and the
     * favorite flag are passed on to storageHelper.
     */
    @Override
    public void onMultiShareClick(int position) {
        if (ensureStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            storageHelper.shareSound(
                    sound.getFile(), "chooser", true,
                    this.character.getFolder(), sound.isFav());
        }
    }

    /**
     * Both branches need storage permission. A downloaded character also needs the file present on
     * disk, otherwise the missing-file dialog offers a download. A character that isn't downloaded
     * goes straight to playback once permission is there.
     */
    @Override
    public void onItemClick(View view, int position) {
        BastappSound sound = adapter.getSound(position);
        String soundFile = sound.getFile();
        if (this.character.isDownloaded()) {
            if (!ensureStoragePermission())
                return;
            if (!isSoundDownloaded(soundFile)) {
                showMissingFileDialog();
                return;
            }

        } else {
            if (!ensureStoragePermission())
                return;
        }

        playSound(soundFile, this.character.getFolder());
    }
    /**
     * Does nothing until the service is connected. The third argument is true when the character
     * isn't downloaded.
     */
    public void playSound(String soundFile, String characterFolder) {
        if (soundService != null) {
            Log.d("Downloaded: ", "" + this.character.isDownloaded());
            soundService.playSound(soundFile, characterFolder, !this.character.isDownloaded(), true, false);

        }
    }
    /**
     * Before the sounds have loaded there is no adapter and the query is ignored, yet the event is
     * still reported as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (this.adapter != null) {
            this.adapter.getFilter().filter(query);
        }
        return true;
    }
    /**
     * Shares to the app whose package name is given as the target string. The permission gate and
     * list lookup are the same as in onMultiShareClick.
     */
    @Override
    public void onTelegramClick(int position) {
        if (ensureStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            storageHelper.shareSound(
                    sound.getFile(), "org.telegram.messenger", true,
                    this.character.getFolder(), sound.isFav());
        }
    }


    /**
     * Acts only for downloaded characters. The position is stored first, so it is still available
     * if a permission request interrupts, and the chooser share passes false instead of the
     * sound's favorite flag.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        this.selectedPosition = position;
        BastappSound sound = adapter.getSound(this.selectedPosition);
        if (this.character.isDownloaded()) {
            if (ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                storageHelper.shareSound(
                        sound.getFile(), "chooser", true,
                        this.character.getFolder(), false);
            }
        }
    }
    /**
     * Returns false and does no filtering here; filtering happens in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Same flow as onTelegramClick, with a different package name as the share target.
     */
    @Override
    public void onMessengerClick(int position) {
        if (ensureStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            storageHelper.shareSound(
                    sound.getFile(), "com.facebook.orca", true,
                    this.character.getFolder(), sound.isFav());
        }
    }

    /**
     * Example: folder "abc" and file "hola" check Downloads/.BASTAPP/abc/hola.mp3; the ".mp3"
     * suffix is always appended to the stored file name.
     */
    public boolean isSoundDownloaded(String soundFile) {
        String soundPath = this.downloadDirectory + "/.BASTAPP/" +
                this.character.getFolder() + "/";
        File file = new File(soundPath + soundFile + ".mp3");
        return file.exists();
    }
    /**
     * The file work is chosen by the current flag before it is flipped: a favorite's copy is
     * deleted, a non-favorite is copied and timestamped. Only then is the flag toggled and saved.
     */
    @Override
    public void onFavClick(int position) {
        BastappSound sound = adapter.getSounds().get(position);

        if (sound.isFav()) {
            AudioFiles.deleteFavorite(sound);
        } else {
            storageHelper.copyToFavorites(sound);
            sound.setFavorited_at(storageHelper.currentTimestamp());
        }

        sound.setFav(!sound.isFav());
        sound.save();
        adapter.notifyItemChanged(position, sounds.size());
    }

    /**
     * Same flow as onTelegramClick, with a different package name as the share target.
     */
    @Override
    public void onWhatsAppClick(int position) {
        if (ensureStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            storageHelper.shareSound(
                    sound.getFile(), "com.whatsapp", true,
                    this.character.getFolder(), sound.isFav());
        }
    }

    /**
     * Clears and saves the downloaded flag as soon as the dialog is built, before the user
     * chooses. Download restarts the download without the repeat-count reset; Quit closes the
     * activity.
     */
    public void showMissingFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.error_folder_missing);
        this.character.setDownloaded(false);
        this.character.save();

        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                startDownload();
                d.dismiss();
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                CharacterActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Leaves the downloaded flag as it is. Quit only dismisses, so the user stays on the list.
     */
    public void showMissingFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title);
        builder.setMessage(R.string.file_missed_play);
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                startDownload();
                d.dismiss();
            }
        });

        builder.setNegativeButton(R.string.quit, null);
        builder.create().show();
    }

    public void showCharacterHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.question_character_inside);
        builder.setMessage(R.string.character_inside_help_text);
        builder.setPositiveButton(R.string.characters_help_ok, null);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character);

        // Views must be bound before the toolbar, FAB and RecyclerView below are used.
        ButterKnife.bind(this);

        // Setup toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup FAB
        this.mFabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = mFabButton.getTag();
                // The tag comes from updateFabState. Any value other than "DOWNLOAD" leads to a
                // delete.
                if (tag.equals("DOWNLOAD")) {
                    CharacterActivity.this.downloadCharacter();
                } else {
                    CharacterActivity.this.deleteDownload();
                }
            }
        });

        // Setup RecyclerView
        this.layoutManager = new LinearLayoutManager(this);
        // The list state is only stored here; it is applied later in setupAdapter, once sounds
        // exist.
        if (savedInstanceState != null) {
            Parcelable saved = savedInstanceState.getParcelable("LIST_SATE_KEY");
            if (saved != null) {
                this.listState = saved;
            }
        }
        this.mRecyclerView.setHasFixedSize(true);
        this.mRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * While search is open, every other item is hidden and the app bar collapses. On close, all
     * items are shown again and updateMenuVisibility hides download or delete once more.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.character_inside_menu, menu);
        updateMenuVisibility(menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        // Setup SearchView
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Removes the SearchView's default width cap so the field can take the whole toolbar
        // width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOtherMenuItemsVisible(menu, searchItem, false);
                mAppBar.setExpanded(false, true);
                v.requestFocus();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setOtherMenuItemsVisible(menu, searchItem, true);
                updateMenuVisibility(menu);
                // Returning false lets SearchView carry out its default close behavior after the
                // menu is restored.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_character:
                deleteDownload();
                return true;
            case R.id.action_download:
                downloadCharacter();
                return true;
            case R.id.action_help_character_inside:
                showCharacterHelp();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the download's progress while the activity is paused; onResume shows it again if the
     * task is still running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.downloadTask != null) {
            this.downloadTask.dismissProgress();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // grantResults can be empty when the request is interrupted, and that case counts
                // as a denial.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    startDownload();
                } else {
                    // Passing the same code means a retry that is granted ends up back in this
                    // case.
                    showPermissionDeniedDialog(0);
                }
                break;
            }
            case 1: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    adapter.getSound(this.selectedPosition);
                } else {
                    showPermissionDeniedDialog(1);
                }
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Parcelable saved = savedInstanceState.getParcelable("LIST_SATE_KEY");
            if (saved != null) {
                this.listState = saved;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refrescar estado
        loadCharacter();
        // Runs after loadCharacter because checkDownloadState reads the character and its folder.
        refreshState();

        // Mostrar progreso si hay una descarga en curso
        if (this.downloadTask != null && this.downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.downloadTask.showProgress();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guardar estado de la lista
        if (this.layoutManager != null) {
            // Captured on every save, so the listState field also holds the latest position if the
            // activity is recreated.
            this.listState = this.layoutManager.onSaveInstanceState();
            outState.putParcelable("LIST_SATE_KEY", this.listState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isServiceBound) {
            serviceIntent = new Intent(this, SoundService.class);
            // The flag comes from bindService's return value, so a connection that has been
            // requested but not yet established is still unbound in onStop.
            isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelar peticiones de red
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        if (requestQueue != null) {
            // Volley does not deliver responses for cancelled requests, so a fetch carrying this
            // tag does not reach fetchSounds' listeners after the activity stops.
            requestQueue.cancelAll("CHARACTER_BY_URL_TAG");
            Log.d(TAG, "CANCELED CHARACTER_BY_URL_TAG");
        }

        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Each connection, including the rebind after every onStop and onStart, calls fetchSounds
     * again and rebuilds the adapter. A disconnect clears soundService, which turns playSound into
     * a no-op, but it leaves isServiceBound set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SoundService.LocalBinder binder = (SoundService.LocalBinder) service;
            soundService = binder.getService();
            isServiceBound = true;

            fetchSounds();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            soundService = null;
        }
    };
}
