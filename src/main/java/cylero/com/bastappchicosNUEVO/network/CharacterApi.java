/*
 * Builds JSON GET requests for character data and hands them to the shared Volley queue, which
 * delivers results and failures to the caller's listeners. The base address is read from
 * preferences each time a request is built, so a changed setting takes effect on the next request.
 * One flag picks between the dev and live data files.
 */
package cylero.com.bastappchicosNUEVO.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class CharacterApi {

    private Context context;
    // Switches the requests to the development data files
    private boolean useDevData = false;

    public CharacterApi(Context context) {
        this.context = context;
    }

    /**
     * The data server's address, from the "SERVER_URL" setting; SoundService streams from it too.
     */
    public static String serverUrl(Context context) {
        // The stored value is joined directly to paths such as data/characters.json, so it must
        // end with a slash.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SERVER_URL", "https://s3.amazonaws.com/bastapp/");
    }

    /**
     * Picks the dev or live characters file from useDevData. All three requests use the same
     * retry policy (15000 ms, the default retries and backoff) and each gets its own tag.
     */
    public void fetchCharacters(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        String mUrl;
        if (useDevData) {
            mUrl = serverUrl(context) + "data/characters-dev.json";
        } else {
            mUrl = serverUrl(context) + "data/characters.json";
        }
        // A null body with GET sends no JSON; Volley calls successListener with the parsed object,
        // or calls errorListener when the request fails or the response isn't a JSON object.
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, mUrl, null, successListener, errorListener);
        // With Volley's default of one retry and a backoff multiplier of 1, the first try times
        // out after 15000 ms and the retry after 15000 + 15000 × 1 = 30000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets callers cancel pending character-list requests through the queue's
        // cancelAll without touching the other two kinds of request.
        jsObjRequest.setTag("CHARACTER_REQUEST_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    public void fetchCharacterByUrl(String url, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The url is used exactly as given, with no server prefix or dev switch applied.
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag("CHARACTER_BY_URL_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    public void fetchCharacterVersion(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        String mUrl;
        // Uses the same dev or live switch as fetchCharacters, so both requests read from the same
        // data set.
        if (useDevData) {
            mUrl = serverUrl(context) + "data/charactersVersion-dev.json";
        } else {
            mUrl = serverUrl(context) + "data/charactersVersion.json";
        }
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, mUrl, null, successListener, errorListener);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag("CHARACTER_VERSION_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

}
