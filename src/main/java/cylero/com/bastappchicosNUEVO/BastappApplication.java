/*
 * Sets up app-wide services when the process starts: the Sugar ORM context and a record of which
 * messenger apps are installed, stored through MessengerApps. It also holds one Google Analytics
 * tracker, which is built only when initTracker is called, and it shuts the ORM context down in
 * onTerminate.
 */
package cylero.com.bastappchicosNUEVO;

import com.orm.SugarApp;
import com.orm.SugarContext;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cylero.com.bastappchicos.R;
import cylero.com.bastappchicosNUEVO.util.MessengerApps;

public class BastappApplication extends SugarApp {

    private Tracker tracker;

    /**
     * Builds the tracker from the global_tracker XML config on the first call only; later calls
     * keep the existing tracker and leave auto activity reporting as it is.
     */
    public void initTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            analytics.enableAutoActivityReports(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(getApplicationContext());
        MessengerApps.storeMessengerInstalled(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        // Android runs onTerminate only in emulated processes, so on a device SugarContext.terminate() may never
        // run.
        super.onTerminate();
        SugarContext.terminate();
    }

}
