// Stand-in for Google Play services' analytics Tracker (see GoogleAnalytics): it sends nothing.
package com.google.android.gms.analytics;

/**
 * Empty here; the real Tracker has send and set.
 */
public class Tracker {
}
