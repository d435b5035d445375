package cylero.com.bastappchicosNUEVO.network;

import android.content.Context;

import c.a.a.o;
import c.a.a.w.n;

public class VolleySingleton {

    private static VolleySingleton instance;
    private o requestQueue;

    private static Context appContext;

    private VolleySingleton(Context context) {
        // Must be set before the getRequestQueue call below, which reads it.
        VolleySingleton.appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so concurrent first calls build a single instance; any context passed after the
     * first call is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = n.a(VolleySingleton.appContext.getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(c.a.a.n<T> req) {
        getRequestQueue().a(req);
    }
}
