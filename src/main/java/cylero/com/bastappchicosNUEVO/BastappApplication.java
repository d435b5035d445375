package cylero.com.bastappchicosNUEVO;

import android.content.Context;

import c.d.b_2;
import c.d.c_2;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.util.MessengerApps;

public class BastappApplication extends b_2 {

    private Tracker tracker;

    /**
     * Builds the tracker only once; later calls leave the existing instance untouched.
     */
    public void initTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.a((Context) this);
            tracker = analytics.a(R.xml.global_tracker);
            analytics.a(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c_2.a(getApplicationContext());
        MessengerApps.storeMessengerInstalled(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        // Android runs onTerminate only in emulated processes, so on a device c_2.e() may never
        // run.
        super.onTerminate();
        c_2.e();
    }

}
