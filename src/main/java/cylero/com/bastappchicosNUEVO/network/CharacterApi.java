package cylero.com.bastappchicosNUEVO.network;

import android.content.Context;

import c.a.a.e;
import c.a.a.n;
import c.a.a.p;
import c.a.a.w.k;

import org.json.JSONObject;

public class CharacterApi {

    private Context context;
    // Switches the requests to the development data files
    private boolean useDevData = false;

    public CharacterApi(Context context) {
        this.context = context;
    }

    /**
     * Picks the dev or live characters file from useDevData. All three requests use the same
     * e(15000, 1, 1.0f) arguments and each gets its own tag.
     */
    public void fetchCharacters(p.b_2 successListener, p.a_2 errorListener) {
        String mUrl;
        if (useDevData) {
            mUrl = "https://s3.amazonaws.com/bastapp/data/characters-dev.json";
        } else {
            mUrl = "https://s3.amazonaws.com/bastapp/data/characters.json";
        }
        n<JSONObject> jsObjRequest = new k(0, mUrl, null, successListener, errorListener);
        jsObjRequest.a(new e(15000, 1, 1.0f));
        jsObjRequest.b("CHARACTER_REQUEST_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Uses the caller's URL exactly as given; useDevData has no effect here.
     */
    public void fetchCharacterByUrl(String url, p.b_2 successListener, p.a_2 errorListener) {
        n<JSONObject> jsObjRequest = new k(0, url, null, successListener, errorListener);
        jsObjRequest.a(new e(15000, 1, 1.0f));
        jsObjRequest.b("CHARACTER_BY_URL_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

    /**
     * Follows the same useDevData switch as fetchCharacters, so one field flips both files
     * together.
     */
    public void fetchCharacterVersion(p.b_2 successListener, p.a_2 errorListener) {
        String mUrl;
        if (useDevData) {
            mUrl = "https://s3.amazonaws.com/bastapp/data/charactersVersion-dev.json";
        } else {
            mUrl = "https://s3.amazonaws.com/bastapp/data/charactersVersion.json";
        }
        n<JSONObject> jsObjRequest = new k(0, mUrl, null, successListener, errorListener);
        jsObjRequest.a(new e(15000, 1, 1.0f));
        jsObjRequest.b("CHARACTER_VERSION_TAG");
        VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
    }

}
