/*
 * Shows the characters in a two-column grid and keeps a local Sugar copy in step with a version
 * number that the server reports and that is stored in the default SharedPreferences. On every
 * resume initCharacters reads the stored version: 0 triggers a full fetch, otherwise it loads from
 * the database when offline, or asks the server for its version and fetches everything only when
 * that version is higher. fetchCharacters upserts each character by id, shows the list and then
 * stores the new version. showCharacters puts a reversed copy into a new adapter and restores any
 * saved scroll position; the search view filters that adapter. onStop cancels pending requests
 * under two tags.
 */
package cylero.com.bastappchicosNUEVO.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.network.CharacterApi;
import cylero.com.bastappchicosNUEVO.network.VolleySingleton;
import cylero.com.bastappchicosNUEVO.adapters.CharacterAdapter;
import cylero.com.bastappchicosNUEVO.db.BastappCharacter;
import cylero.com.bastappchicosNUEVO.ui.CharacterActivity;
import cylero.com.bastappchicosNUEVO.util.AudioFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharactersFragment extends Fragment implements SearchView.OnQueryTextListener, CharacterAdapter.OnCharacterClickListener {

    public static final String TAG = CharactersFragment.class.getSimpleName();
    /**
     * Bundle key under which the grid's scroll state is saved and restored.
     */
    private static final String LIST_SATE_KEY = "LIST_SATE_KEY";
    private RecyclerView.LayoutManager mLayoutManager;
    private List<BastappCharacter> characters;
    private CharacterAdapter mAdapter;
    private CharacterApi requester;
    /**
     * Version stored at the last successful full fetch, 0 when none; both callbacks compare it
     * with the server's version.
     */
    private int cachedVersion;
    /**
     * Created in initCharacters; fetchCharacters writes through it, so initCharacters has to run
     * before any fetch.
     */
    private SharedPreferences.Editor prefsEditor;

    private String versionPrefKey = "charactersVersion";
    /**
     * Scroll state taken from the layout manager on save, read back in onViewStateRestored and
     * applied in showCharacters.
     */
    private Parcelable mListState;


    @BindView(R.id.characterReciclerView)RecyclerView mRecyclerView;
    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.no_conexion) LinearLayout mNoConexion;

    public CharactersFragment() {
    }

//region FRAGMENT LIFECYCLE
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the fragment with a stored version and a network
        // repeats the version request.
        initCharacters();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG,"onStop");
        // Cancelling the two tags stops their responses from being delivered, so the callbacks
        // below do not run after the fragment has stopped.
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll("CHARACTER_REQUEST_TAG");
            requestQueue.cancelAll("CHARACTER_VERSION_TAG");
            Log.d(TAG,"CANCELED CHARACTER_REQUEST_TAG & CHARACTER_VERSION_TAG");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mLayoutManager != null) {
            // mLayoutManager is set only in onCreateView, so it is null when no view was ever
            // created.
            mListState = mLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_SATE_KEY, mListState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only replaces mListState when the bundle actually carries a saved state.
        if (savedInstanceState != null && savedInstanceState.getParcelable(LIST_SATE_KEY) != null) {
            mListState = savedInstanceState.getParcelable(LIST_SATE_KEY);
        }

    }

    //endregion

//region METHODS

    /**
     * Method used to make a Network request to get all characters from api with server version
     * set @param: showDialog
     * true shows an AlertDialog with the update message
     * set @param: message contains the message of the update
     */
    private void fetchCharacters(final boolean showDialog,final String message) {

        // The response updates the database, the shown list and the stored version, in that order.
        Log.d(TAG,"REQUEST CHARS");
        requester = new CharacterApi(getActivity());
        requester.fetchCharacters(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A fresh list on each response, so it holds exactly the server's characters in
                // server order.
                characters = new ArrayList<>();

                try{
                    int serverVersion = response.getInt("version");
                    JSONArray charactersList = response.getJSONArray("characters");

                    for(int i = 0; i < charactersList.length(); i++){

                        JSONObject character = charactersList.getJSONObject(i);
                        // Lookup by server id; this finds earlier inserts because the constructor
                        // also gives SugarRecord the server id before save.
                        BastappCharacter fromDB = BastappCharacter.findById(BastappCharacter.class, (long) character.getInt("id"));

                        //CHECKING IF CHARACTER EXISTS
                        if (fromDB != null){
                            //SETTING DATA
                            fromDB.setName(character.getString("name"));
                            // downloaded is left untouched, so a character's local downloaded
                            // state survives a server update.
                            fromDB.setJson(character.getString("json"));
                            fromDB.setZip(character.getString("zip"));
                            fromDB.setImage(character.getString("image"));
                            fromDB.setFolder(character.getString("folder"));
                            //SAVING CHARACTER
                            fromDB.save();
                            characters.add(fromDB);
                        } else {
                            // New characters always start with downloaded false.
                            BastappCharacter newCharacter = new BastappCharacter(
                                    (long) character.getInt("id"),
                                    character.getString("name"),
                                    character.getString("json"),
                                    character.getString("zip"),
                                    character.getString("image"),
                                    character.getString("folder"),
                                    false
                            );
                            newCharacter.save();
                            characters.add(newCharacter);
                        }
                    }
                    // The update dialog is shown before the list is rebuilt; showDialog is true
                    // only on the version-check path.
                    if (showDialog){
                        showUpdateDialog(message);
                    }
                    showCharacters();
                    // Stores the version on a first load and on the update path, once the
                    // characters are saved.
                    if (cachedVersion < serverVersion){
                        //FIRST TIME LOADING OR UPDATE
                        prefsEditor.putInt(versionPrefKey,serverVersion);
                        prefsEditor.apply();
                    }

                    // Example: stored 3 and server 4 stores 4; if the first load reports 0 or
                    // less, nothing is stored and every start takes the first-time path again.
                    Log.d(TAG,"Cantidad de personajes: " + characters.size());

                }catch (JSONException e){
                    // On a bad entry the list is not shown, the version is not stored and status
                    // views stay as they were; characters saved before that entry remain in the
                    // database.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "ERROR: requestCharacters" + error.getMessage());
                // The no-connection view appears and characters keeps whatever it held before.
                mNoConexion.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Method used to show an AlertDialog with a message
     * @param message text what will be shown
     */
    private void showUpdateDialog(String message){

        // getString needs the fragment to be attached, so nothing is shown once it has detached.
        if (getActivity() != null) {
            androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            dialogo.setTitle(getString(R.string.title_update));
            dialogo.setMessage(message);
            dialogo.setPositiveButton(getString(R.string.characters_help_ok), null);
            dialogo.create().show();
        }
    }

    /**
     * Method to load characters from DB
     */
    private void loadCharactersFromDb(){

        // The query leaves out one character by name; lists built by fetchCharacters do not apply
        // this filter.
        characters = BastappCharacter.find(BastappCharacter.class,"name != ?","Comandante Fort");

        // An empty database falls back to a full fetch; offline that fetch ends in the error
        // listener's no-connection view.
        if (characters.size() > 0){
            showCharacters();
        } else {
            //Reconnect
            fetchCharacters(false,null);
        }

    }

    /**
     * Method to init the process of checking and loading characters
     * check version of app, checks version of server and if fetch all characters from server or load them from local db(If already exists)
     */
    private void initCharacters(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // 0 is also the default when the key was never written, so a first launch always fetches
        // without checking the network.
        cachedVersion = prefs.getInt(versionPrefKey,0);

        if (cachedVersion == 0){
            Log.d(TAG,"PRIMERA VEZ");
            fetchCharacters(false,null);
        } else {
            Log.d(TAG,"VERSION CHARS: " +cachedVersion);
            // Offline with a stored version, only the database is used and no request is made.
            if (!AudioFiles.isNetworkAvailable(getContext())){
                loadCharactersFromDb();
            } else {
                fetchCharactersVersion();
            }
        }

    }

    private void hideStatusViews(){
        // The views are bound in onCreateView, so they may still be null here.
        if (mNoConexion != null && mProgressBar != null){
            mNoConexion.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Method used to make a Network request to get server version of characters
     * to check if need an update or not
     */
    private void fetchCharactersVersion(){
        requester = new CharacterApi(getActivity());
        requester.fetchCharacterVersion(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Example: stored 2 and server 3 starts a full fetch with the server's
                    // message; server 2 or lower keeps the local data.
                    int serverVersion = response.getInt("version");
                    Log.d(TAG,"VERSION: " + cachedVersion + " ES: " + serverVersion);
                    // The new version is stored by fetchCharacters once the full fetch has
                    // succeeded, so a failed fetch is tried again on the next start.
                    if (cachedVersion < serverVersion){
                        //UPDATE
                        fetchCharacters(true,response.getString("message"));
                    } else {
                        //LOAD CHARS FROM DB
                        if (characters == null){
                            loadCharactersFromDb();
                            Log.d(TAG,"Characters load after version check");
                        } else if (characters.size() > 0 && (mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() == 0)){
                            showCharacters();
                            Log.d(TAG,"Characters already exist");
                        }

                    }

                } catch (JSONException e)  {
                    e.printStackTrace();
                    // A malformed version reply falls back to local data in the same way as a
                    // network error.
                    if (characters == null){
                        loadCharactersFromDb();
                    } else if (characters.size() > 0 && (mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() == 0)){
                        showCharacters();
                        Log.d(TAG,"Characters already exist from error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "ERROR requestCharactersVersion");
                // Same fallback when the version request fails, such as a timeout or lost
                // connection.
                if (characters == null){
                    loadCharactersFromDb();
                } else if (characters.size() > 0 && (mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() == 0)){
                    showCharacters();
                    Log.d(TAG,"Characters already exist from error");
                }
            }
        });
    }

    /**
     * Method to set characters collection on adapter and show them
     */
    private void showCharacters(){

        // Reverses a copy, so the last list entry is shown first however often the same list is
        // shown.
        List<BastappCharacter> shown = new ArrayList<>(characters);
        // Reversing a copy leaves characters in server order for later calls.
        Collections.reverse(shown);
        // mAdapter is replaced on every call, and onQueryTextChange filters whichever adapter is
        // current.
        mAdapter = new CharacterAdapter(getActivity(),shown,this);
        mRecyclerView.setAdapter(mAdapter);

        //SCROLL POSITION RESTORER
        if (mListState != null){
            // mListState is never cleared, so every later call jumps back to the same saved
            // position.
            mLayoutManager.onRestoreInstanceState(mListState);
        }
        hideStatusViews();
    }

    /**
     * Method to set visible all menu items except the item argument
     * @param menu menu inflated
     * @param item item that needs to be excluded
     * @param menuState visibility
     */
    private void setMenuItemsVisible(Menu menu, MenuItem item,boolean menuState){
        // Items are compared by reference; the excluded item keeps whatever visibility it already
        // had.
        for(int i=0; i<menu.size(); i++){
            if(menu.getItem(i) != item)
                menu.getItem(i).setVisible(menuState);
        }
    }

//endregion

//region INTERFACE METHODS

    @Override
    public void onCharacterClick(BastappCharacter character) {
        Intent intentToCharacter = new Intent(getActivity(),CharacterActivity.class);
        // CharacterActivity receives the value of getId as a Long extra under CHARACTER_ID.
        intentToCharacter.putExtra("CHARACTER_ID",character.getId());
        getActivity().startActivity(intentToCharacter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_personajes, container, false);
        // Fills the @BindView fields; this must happen before mRecyclerView is used below.
        ButterKnife.bind(this,rootView);

        // Two columns; showCharacters later restores scroll state into this same manager.
        mLayoutManager = new GridLayoutManager(getActivity(),2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shows the help dialog; the super call's result is returned whichever item was picked.
        if (item.getItemId() == R.id.action_help_chars) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
            dialogo.setTitle(R.string.characters_help_title);
            dialogo.setMessage(R.string.characters_help_text);
            dialogo.setPositiveButton(R.string.characters_help_ok, null);
            dialogo.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the activity's menu inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.characters_menu, menu);

        // The menu must declare the androidx SearchView as this item's action view, or the cast
        // throws ClassCastException.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Removes the default width cap so the search field can use the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // Detect SearchView open / close
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every other menu item while the search field is open.
                setMenuItemsVisible(menu,searchMenuItem,false);
                v.requestFocus();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // VISIBILIZAR
                setMenuItemsVisible(menu,searchMenuItem,true);

                // Returning false lets SearchView carry out its own close handling.
                return false;
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null){
            // Filters on each keystroke; before the first showCharacters there is no adapter and
            // typing has no effect.
            mAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // ran while typing.
        return false;
    }

//endregion

}
