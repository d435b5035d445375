/*
 * Shows every sound whose fav column is set, ordered by favoritedAt, with the same play, search
 * and share callbacks as CommanderFragment. The list is built only when the bound SoundService
 * connects. onStart binds, onServiceConnected calls loadFavorites, and showFavorites either
 * attaches a new adapter or shows the empty container. Since onStop unbinds and the next onStart
 * binds again, each return to the fragment rereads the favorites from the database. Unfavoriting a
 * row removes it from the list on the spot.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.squareup.picasso.Picasso;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.adapters.BastappSoundAdapter;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.db.BastappSound;
import cylero.com.bastappchicosNUEVO.services.SoundService;
import cylero.com.bastappchicosNUEVO.ui.DividerItemDecoration;
import cylero.com.bastappchicosNUEVO.ui.MainActivity;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment implements
                                androidx.appcompat.widget.SearchView.OnQueryTextListener,
                                BastappSoundAdapter.OnSoundItemClickListener,
                                BastappSoundAdapter.OnSoundItemLongClickListener,
                                BastappSoundAdapter.SoundActionListener {

    // Views
    @BindView(R.id.soundsRecyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.emptyContainer) LinearLayout mEmptyContainer;
    @BindView(R.id.emptyImage) ImageView mEmptyImage;

    // Service
    private SoundService soundService;
    private Intent serviceIntent;
    /**
     * Set from bindService's result and again on connect. onStop clears it after unbinding, so the
     * next onStart binds anew.
     */
    private boolean serviceBound = false;

    // Misc
    private BastappCharacter character;
    /**
     * Null until a load finds at least one favorite; onQueryTextChange checks for this.
     */
    private BastappSoundAdapter adapter;
    private ArrayList<BastappSound> favorites;
    private AudioFiles shareHelper;
    private RecyclerView.LayoutManager layoutManager;
    private Parcelable savedListState;
    private int clickedPosition;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favoritos, container, false);
        ButterKnife.bind(this, view);
        shareHelper = new AudioFiles(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());

        // Loaded into the empty-state image in the background; it is seen only while
        // mEmptyContainer is visible.
        Picasso.with(getActivity())
                .load("https://cdn.example/images/empty.jpg")
                .into(mEmptyImage);

        // The options menu is requested here each time the view is created, rather than in
        // onCreate.
        setHasOptionsMenu(true);
        // The character is resolved before any list is built, because showFavorites passes it to
        // the adapter.
        loadCharacter();

        return view;
    }

    @Override
    public void onMultiShareClick(int position) {
        if (hasStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            // These shares pass the sound's own character name and fav flag, not fixed values as
            // in CommanderFragment.
            shareHelper.shareSound(sound.getFile(), "chooser", true, sound.getCharacterName(), sound.isFav());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.main, menu);

        androidx.appcompat.widget.SearchView searchView =
                (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(View view, int i) {
        BastappSound sound = adapter.getSound(i);
        playSound(sound.getFile(), sound.getFolderName(), sound.isFav());
    }

    public void playSound(String soundFile, String folderName, boolean isFav) {
        // Only the exact folder name comandante plays with playGlobal false; any other name gives
        // true. folderName must not be null.
        boolean playGlobal = !folderName.equals("comandante");
        // Without a connected service the sound is not played.
        if (soundService != null) {
            soundService.playSound(soundFile, folderName, false, playGlobal, isFav);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Before any favorites load, or once the last one is removed, no filtering happens and
        // false is returned.
        if (adapter != null && favorites.size() > 0) {
            adapter.getFilter().filter(query);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTelegramClick(int position) {
        if (hasStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "org.telegram.messenger", true, sound.getCharacterName(), sound.isFav());
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Shares the pressed favorite directly instead of opening a menu. The last argument is
        // true whatever the sound's own flag.
        if (hasStoragePermission()) {
            clickedPosition = position;
            BastappSound sound = adapter.getSound(clickedPosition);
            shareHelper.shareSound(sound.getFile(), "chooser", true, sound.getCharacterName(), true);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMessengerClick(int position) {
        if(hasStoragePermission()) {
            BastappSound sound = adapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "com.facebook.orca", true, sound.getCharacterName(), sound.isFav());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!serviceBound) {
            serviceIntent = new Intent(getActivity(), SoundService.class);
            serviceBound = getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onFavClick(int position) {
        BastappSound favSound = adapter.getSounds().get(position);
        // Unfavoriting here removes the sound from this list and from the rows shown, and the empty
        // view appears when the last one goes. The flag is toggled and saved afterwards.
        if(favSound.isFav()) {
            AudioFiles.deleteFavorite(favSound);
            favorites.remove(favSound);
            adapter.getSounds().remove(favSound);

            if (favorites.isEmpty()) {
                mEmptyContainer.setVisibility(View.VISIBLE);
            }
        } else {
            shareHelper.copyToFavorites(favSound);
            favSound.setFavorited_at(shareHelper.currentTimestamp());
        }

        // Change fav state between normal sound and fav sound
        favSound.setFav(!favSound.isFav());
        favSound.save();
        // In either branch, both notifications target the same position.
        adapter.notifyItemRemoved(position);
        adapter.notifyItemChanged(position);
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
            BastappSound sound = adapter.getSounds().get(position);
            shareHelper.shareSound(sound.getFile(), "com.whatsapp", true, sound.getCharacterName(), sound.isFav());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // There is no isAdded check here: the state is written whenever a layout manager exists.
        if(layoutManager != null) {
            savedListState = layoutManager.onSaveInstanceState();
            outState.putParcelable("LIST_SATE_KEY", savedListState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // For loading SavedState
        if(savedInstanceState != null && savedInstanceState.getParcelable("LIST_SATE_KEY") != null) {
            savedListState = savedInstanceState.getParcelable("LIST_SATE_KEY");
        }
    }

    /**
     * Returns false only when the permission is missing and requestStoragePermission also returns
     * false; in that case the activity's dialog is shown. A missing permission with a true request
     * result still returns true. The host must be MainActivity for the cast.
     */
    private boolean hasStoragePermission() {
        // Check if permission to WRITE_EXTERNAL isn't granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !shareHelper.requestStoragePermission()) {
            // Show dialog
            ((MainActivity) getActivity()).showPermissionDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the stored favoritos character when one exists; otherwise it builds an unsaved one in
     * memory with the same name and folder.
     */
    private void loadCharacter() {
        // Get from db
        character = Select
                .from(BastappCharacter.class)
                .where(Condition.prop("name").eq("favoritos"))
                .first();
        if (character == null) {
            character = new BastappCharacter();
            character.setName("favoritos");
            character.setFolder("favoritos");
            character.setDownloaded(true);
        }
    }

    private void loadFavorites() {
        // Rows whose fav column equals 1, sorted by favoritedAt ascending, because no direction is
        // given.
        List<BastappSound> favoriteSounds = Select
                .from(BastappSound.class)
                .where(Condition.prop("fav").eq("1"))
                .orderBy("favoritedAt")
                .list();

        // Get favorites from DB
        favorites = new ArrayList<>(favoriteSounds);
        showFavorites();
    }

    private void showFavorites() {
        // With zero favorites, adapter keeps whatever value it had, possibly null, and the empty
        // container is shown instead.
        if(favorites.size() > 0) {
            // Setup adapter
            adapter = new BastappSoundAdapter(favorites, character, getActivity());
            adapter.setOnItemLongClickListener(this);
            adapter.setOnItemClickListener(this);
            adapter.setSoundActionListener(this);

            mRecyclerView.setLayoutManager(layoutManager);
            // Loads repeat on every reconnect, and the count check stops dividers from stacking.
            if (mRecyclerView.getItemDecorationCount() == 0) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
            }
            mRecyclerView.setAdapter(adapter);

            // Restore state
            if(savedListState != null) {
                layoutManager.onRestoreInstanceState(savedListState);
            }

            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);

        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
        }
        // Hidden in both cases, once the favorites have been read.
        mProgressBar.setVisibility(View.GONE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SoundService.LocalBinder binder = (SoundService.LocalBinder) service;
            soundService = binder.getService();
            serviceBound = true;
            // Loading waits for the connection, so the progress bar stays up until then. If no
            // connection is made, the list is never shown.
            loadFavorites();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the list stays as loaded.
            soundService = null;
        }

    };
}
