/*
 * Keeps one process-wide Volley request queue. The first getInstance call stores its context and
 * builds the queue from that context's application context. Later calls get the same instance,
 * whatever context they pass.
 */
package cylero.com.bastappchicosNUEVO.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private static Context appContext;

    private VolleySingleton(Context context) {
        VolleySingleton.appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that two threads asking at once cannot create two instances with two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(VolleySingleton.appContext.getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        getRequestQueue().add(req);
    }
}
