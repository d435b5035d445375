/*
 * Shows the Comandante Fort sounds in a searchable list, plays a tapped row through a bound
 * SoundService, and lets each row be shared, favorited or set as ringtone through AudioFiles. On
 * every start the fragment binds the service and loads the sounds. Rows already in the Sugar ORM
 * table are used directly. An empty table is first filled by LoadSoundsTask from a raw JSON
 * resource, off the UI thread. Both paths end in setupList, which builds a fresh adapter over the
 * sounds field, and then reapply the scroll state kept in savedListState. The adapter calls back
 * into this fragment for taps, long presses and each row's share and favorite buttons.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orm.query.Condition;
import com.orm.query.Select;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.adapters.BastappSoundAdapter;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.services.SoundService;
import cylero.com.bastappchicosNUEVO.ui.DividerItemDecoration;
import cylero.com.bastappchicosNUEVO.ui.MainActivity;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;
import cylero.com.bastappchicosNUEVO.util.SoundIdCounter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommanderFragment extends Fragment implements
        androidx.appcompat.widget.SearchView.OnQueryTextListener,
        BastappSoundAdapter.OnSoundItemClickListener,
        BastappSoundAdapter.OnSoundItemLongClickListener,
        BastappSoundAdapter.SoundActionListener {

    // Views
    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.soundsRecyclerView) RecyclerView mRecyclerView;

    // Bastapp
    private BastappSoundAdapter soundAdapter;
    /**
     * Built once by ensureCharacter and never read from the database here; it outlives onStop and
     * onStart, so later setupList calls reuse it.
     */
    private BastappCharacter character;
    private AudioFiles shareHelper;
    private RecyclerView.LayoutManager layoutManager;
    private MainActivity mainActivity;
    /**
     * Replaced as a whole by each load: from the database in loadLocalSounds, or from
     * doInBackground on the worker thread. setupList hands it to the new adapter.
     */
    private ArrayList<BastappSound> sounds;
    /**
     * Scroll state of the layout manager. It is read from the bundle in onCreateView and
     * onViewStateRestored, refreshed in onSaveInstanceState, and reapplied after each setupList,
     * so a list rebuilt on a later start returns to where it was.
     */
    private Parcelable savedListState;

    // Service
    private SoundService soundService;
    private Intent serviceIntent;
    /**
     * Set from bindService's result: the connection is registered from then on, connected yet or
     * not. It stops a second bind, and onStop unbinds the connection.
     */
    private boolean serviceBound = false;

    // Permission
    private static String [] PERMISSION_WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_comandante, container, false);
        ButterKnife.bind(this, rootView);
        shareHelper = new AudioFiles(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());

        // Restore state
        if(savedInstanceState != null && savedInstanceState.getParcelable("LIST_SATE_KEY") != null) {
            // The same key is written in onSaveInstanceState(Bundle). The position is only applied once the layout
            // manager has an adapter and items, in setupList or restoreListState.
            savedListState = savedInstanceState.getParcelable("LIST_SATE_KEY");
        }

        // Tells the RecyclerView that adapter contents do not change its own size, so item updates
        // skip relayout of the view itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Registering the RecyclerView lets a row's showContextMenu in onItemLongClick reach
        // onCreateContextMenu below, which inflates the sound menu; the chosen item then arrives
        // in onContextItemSelected.
        registerForContextMenu(mRecyclerView);
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // For loading SavedState
        if(savedInstanceState != null && savedInstanceState.getParcelable("LIST_SATE_KEY") != null) {
            savedListState = savedInstanceState.getParcelable("LIST_SATE_KEY");
        }
    }

    @Override
    public void onMultiShareClick(int position) {
        // Without the write permission the share is skipped, and the user has to tap again once it
        // is granted.
        if(hasStoragePermission()) {
            // The share callbacks index getSounds(), while taps and the context menu go through
            // getSound(i).
            BastappSound sound = soundAdapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "chooser", false, "fort", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.main, menu);

        androidx.appcompat.widget.SearchView searchView =
                (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Lets the expanded search view grow to the full action bar width instead of its default
        // maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onItemClick(View view, int i) {
        BastappSound sound = soundAdapter.getSound(i);
        // A tap before onServiceConnected has set soundService is dropped, not queued.
        if(soundService != null) {
            soundService.playSound(sound.getFile(), "comandante", false, false, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore state
        if(savedListState != null && layoutManager != null) {
            layoutManager.onRestoreInstanceState(savedListState);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int itemOnPosition = menuInfo.position;
        // The position is a row's, so it indexes the list the rows are bound from, filtered or not.
        BastappSound sound = soundAdapter.getSound(itemOnPosition);
        String soundFile = sound.getFile();

        // The same permission rule as hasStoragePermission, written inline: nothing is shared
        // until the permission is granted.
        if (menuItem.getItemId() == R.id.share_audio) {
            // Check if permission to WRITE_EXTERNAL isn't granted
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!shareHelper.requestStoragePermission()) {
                    mainActivity.showPermissionDialog();
                }
            } else {
                shareHelper.shareSound(soundFile, "chooser", false, "comandante", false);
            }
        }

        // Setting a ringtone goes ahead without the storage check.
        if (menuItem.getItemId() == R.id.set_ringtone) {
            shareHelper.setRingtone(soundFile);
        }

        // The base implementation returns false, so the item counts as not handled here.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering runs through the adapter's Filter, which publishes its results asynchronously.
        // The adapter must already exist, which holds once setupList has run.
        soundAdapter.getFilter().filter(query);
        return true;
    }


    @Override
    public void onTelegramClick(int position) {
        if(hasStoragePermission()) {
            BastappSound sound = soundAdapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "org.telegram.messenger", false, "fort", false);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Opens context_menu_sounds for this row; its share item does what a long press did.
        view.showContextMenu();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each keystroke.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMessengerClick(int position) {
        if(hasStoragePermission()) {
            BastappSound sound = soundAdapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "com.facebook.orca", false, "fort", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        // The cast fails unless the host is MainActivity, whose permission dialog the share paths
        // use.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            serviceIntent = new Intent(getActivity(), SoundService.class);
            serviceBound = getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Runs on every start, so the list and its adapter are rebuilt each time the fragment
        // starts. The bind above completes on its own schedule.
        loadSounds();
    }

    @Override
    public void onFavClick(int position) {
        // The flag is read before the toggle below. A favorite goes through deleteFavorite; any
        // other sound is copied to favorites and stamped with the time. Only then is the flag
        // flipped and saved. Example: isFav true goes through deleteFavorite and ends false.
        BastappSound favSound = soundAdapter.getSounds().get(position);
        if(favSound.isFav()) {
            AudioFiles.deleteFavorite(favSound);
        } else {
            shareHelper.copyToFavorites(favSound);
            favSound.setFavorited_at(shareHelper.currentTimestamp());
        }

        // Change fav state between normal sound and fav sound
        favSound.setFav(!favSound.isFav());
        favSound.save();
        // The second argument reaches the adapter as a change payload for that row.
        soundAdapter.notifyItemChanged(position, sounds.size());
    }

    @Override
    public void onStop() {
        super.onStop();
        if(serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onWhatsAppClick(int position) {
        if(hasStoragePermission()) {
            BastappSound sound = soundAdapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "com.whatsapp", false, "fort", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle gets the list key only when isAdded() holds and a layout manager exists. Otherwise
        // the field keeps its earlier value.
        if(isAdded() && layoutManager != null) {
            savedListState = layoutManager.onSaveInstanceState();
            outState.putParcelable("LIST_SATE_KEY", savedListState);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_sounds, menu);
    }

    private void loadSounds() {
        // Only the row count matters here: any row for this character skips the JSON import, and
        // loadLocalSounds queries again.
        List<BastappSound> soundsFromDB = com.orm.SugarRecord
                .find(BastappSound.class, "character_name = ?", "Comandante Fort");

        if (soundsFromDB.size() == 0) {
            // While the table is empty, each start runs a new task. Its rows are saved as it
            // parses, so the next start normally takes the database path.
            new LoadSoundsTask().execute();
        } else {
            loadLocalSounds();
        }
    }

    private void loadLocalSounds() {

        List<BastappSound> soundsFromDB = com.orm.SugarRecord
                .find(BastappSound.class, "character_name = ?", "Comandante Fort");
        // Get sounds from DB
        sounds = new ArrayList<>(soundsFromDB);
        // The adapter constructor takes the character, so it is created before setupList.
        ensureCharacter();
        setupList();

        // Restore state
        restoreListState();
    }

    /**
     * Returns false whenever the permission is missing, whatever requestStoragePermission returns.
     * When that call returns false, the activity's permission dialog is shown as well.
     */
    private boolean hasStoragePermission() {
        // Check if permission to WRITE_EXTERNAL isn't granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!shareHelper.requestStoragePermission()) {
                mainActivity.showPermissionDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * The character is only built in memory, not saved, and later calls keep the first one.
     */
    private void ensureCharacter() {
        if (character == null) {
            character = new BastappCharacter();
            character.setName("Comandante Fort");
            character.setFolder("fort");
            character.setDownloaded(true);
        }
    }

    /**
     * A new adapter is made on each call, and this fragment is registered for all three of its
     * callback types.
     */
    private void setupList() {
        soundAdapter = new BastappSoundAdapter(sounds, character, getContext());
        soundAdapter.setSoundActionListener(this);
        soundAdapter.setOnItemClickListener(this);
        soundAdapter.setOnItemLongClickListener(this);

        mRecyclerView.setLayoutManager(layoutManager);
        // setupList runs on every start, and the count check keeps the divider from being added
        // again each time.
        if (mRecyclerView.getItemDecorationCount() == 0) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        }
        mRecyclerView.setAdapter(soundAdapter);

        // The saved position is applied right after the adapter is attached, when the manager has
        // items to place it against.
        if (savedListState != null) {
            layoutManager.onRestoreInstanceState(savedListState);
        }

        // The progress bar is hidden once a list is attached, even an empty one.
        mProgressBar.setVisibility(View.GONE);
    }

    private void restoreListState() {
        if (savedListState != null) {
            layoutManager.onRestoreInstanceState(savedListState);
        }
    }

    /**
     * Fills the table from the raw JSON on a worker thread, then builds the list on the UI thread.
     * As an inner class it writes the fragment's sounds field directly.
     */
    private class LoadSoundsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Expects an object with a sounds array whose entries each hold title and file strings. A
         * missing key throws JSONException and stops the loop, with earlier rows already saved.
         * The lookup matches on file alone, so an existing row keeps its character and fav flag
         * and only gets the new title. A file listed twice is saved once: the second entry
         * retitles that row and adds it to the list again.
         */
        private ArrayList<BastappSound> parseSounds(final String jsonContent) throws JSONException {
            final ArrayList<BastappSound> cmdSounds = new ArrayList<>();
            final JSONObject object = new JSONObject(jsonContent);
            JSONArray sounds = object.getJSONArray("sounds");
            for (int i = 0; i < sounds.length(); i++) {
                final JSONObject soundObj = sounds.getJSONObject(i);
                final String title = soundObj.getString("title");
                final String file = soundObj.getString("file");
                BastappSound sound = Select
                        .from(BastappSound.class)
                        .where(Condition.prop("file").eq(file))
                        .first();
                if (sound != null) {
                    sound.setTitle(title);
                    sound.setFile(file);
                } else {
                    sound = new BastappSound(title, file, "Comandante Fort", "comandante");
                    sound.setFav(false);
                }
                sound.save();
                cmdSounds.add(sound);
            }
            return cmdSounds;
        }

        private String loadRawJson() {
            // The raw resource is found by name at run time. If none is called comandante, the id
            // is 0 and openRawResource throws.
            final int resId = getResources()
                    .getIdentifier("comandante", "raw", getActivity().getPackageName());

            final InputStream inputStream = getResources().openRawResource(resId);
            final Writer writer = new StringWriter();
            // Copies the stream 1024 chars at a time. n is the count actually read, so a final
            // partial chunk is written without leftover characters.
            final char[] buffer = new char[1024];
            try {
                final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return writer.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Get from local resources
            final String jsonContent = loadRawJson();

            try {
                // The empty list is assigned first so that if parsing throws, sounds is an empty
                // list rather than an earlier or null value, and setupList shows no rows.
                sounds = new ArrayList<>();
                sounds = parseSounds(jsonContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Initialize the id counter on first use
            if (SoundIdCounter.idCounter == null) {
                SoundIdCounter.initIdCounter();
            }
            // This runs on the UI thread, so views can be touched here.
            // A fragment that has left its activity has no context; its next start reads the rows.
            if (!isAdded()) {
                return;
            }
            // The same steps as loadLocalSounds, using the list parsed in the background.
            ensureCharacter();
            setupList();
            restoreListState();
        }
    }

    /**
     * onServiceDisconnected only drops the service; the binding stays until onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SoundService.LocalBinder binder = (SoundService.LocalBinder) service;
            soundService = binder.getService();
            // Set again here, so the flag holds once connected, in addition to onStart setting it
            // from bindService.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            soundService = null;
        }

    };

}
