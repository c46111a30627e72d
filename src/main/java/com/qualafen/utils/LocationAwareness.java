/*
 * Keeps one process-wide best location fix and passes provider updates on to registered monitors;
 * all state is static. setupLocating must run first: it builds the single listener along with the
 * LocationManager and monitor queue, then seeds the best fix from the last known network and GPS
 * readings. startLocating adds a monitor and requests GPS and network updates for the shared
 * listener, while stopLocating removes a monitor and unregisters the listener once none remain.
 * Each incoming fix is weighed against the current best by isBetterLocation, and the best fix is
 * then sent to monitors, throttled by the latest minimum update time.
 */
package com.qualafen.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocationAwareness implements LocationListener {

    // configuration
    public static final long DEF_MIN_TIME = 250;
    public static final float DEF_MIN_DIST = 150;
    public static final String DEF_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Window in milliseconds (120000) inside which two fixes are compared by accuracy instead of
     * by age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * The one listener registered with both providers; created only by setupLocating.
     */
    private static LocationAwareness sInstance;
    private static LocationManager sManager;
    private static MonitorQueue sMonitors;
    /**
     * Best fix kept so far; null until setupLocating or an update supplies one.
     */
    private static Location sBestLocation;

    /**
     * Each startLocating call overwrites sMinUpdateTime, so the last caller's interval throttles
     * sends to every monitor; sLastUpdateSent starts at 0, so the first send always passes.
     */
    private static long sMinUpdateTime, sLastUpdateSent;

    private static final String TAG = "LocationAwareness";


    // inner types

    public static interface LocationMonitor {
        public void onLocationUpdated(Location aLocation);
    }

    private static class MonitorQueue {
        /**
         * A set, so registering the same monitor twice keeps one entry and a single stopLocating
         * removes it.
         */
        private Set<LocationMonitor> mLocationMonitors;

        public MonitorQueue() {
            mLocationMonitors = new HashSet<LocationMonitor>();
        }

        public synchronized void add(LocationMonitor aMonitor) {
            mLocationMonitors.add(aMonitor);
            Log.d(TAG, "Added LocationMonitor: " + aMonitor.toString());
        }

        public synchronized void remove(LocationMonitor aMonitor) {
            if (mLocationMonitors.remove(aMonitor)) {
                Log.d(TAG, "Removed LocationMonitor: " + aMonitor.toString());
            }
            mLocationMonitors.remove(null);
        }

        public synchronized int count() {
            return mLocationMonitors.size();
        }

        public synchronized void send(Location aLocation) {
            long now = System.currentTimeMillis();

            // Throttle example with a 250 ms interval: after a send at 900, a fix arriving at 1000
            // is not forwarded, while one arriving at 1150 is; the best fix is still updated in
            // both cases.
            if (now - sLastUpdateSent >= sMinUpdateTime) {
                sLastUpdateSent = now;

                // A copy is walked, so a monitor may stop locating from its own callback.
                for (LocationMonitor monitor : new ArrayList<LocationMonitor>(mLocationMonitors)) {
                    Log.d(TAG, "Notifying LocationMonitor: " + monitor.toString());
                    monitor.onLocationUpdated(aLocation);
                }
            }
        }
    }




    // singleton

    private LocationAwareness(Context aContext) {
        // Creates the manager and queue together, so whenever sMonitors is non-null, sManager is
        // set too.
        if (sManager == null) {
            sManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
            sMonitors = new MonitorQueue();
        }
    }

    /**
     * Call before startLocating, since startLocating does nothing while sMonitors is null. Network
     * is checked before GPS, so the GPS reading replaces the network one only if it beats it.
     * Returns true when any best fix is known.
     */
    public static boolean setupLocating(Context aContext) {
        if (sInstance == null) {
            sInstance = new LocationAwareness(aContext.getApplicationContext());
        }

        Location lastGPS = sManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lastNET = sManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (isBetterLocation(lastNET, sBestLocation)) {
            sBestLocation = lastNET;
        }
        if (isBetterLocation(lastGPS, sBestLocation)) {
            sBestLocation = lastGPS;
        }

        return (getBestLocation() != null);
    }

    public static Location getBestLocation() {
        return sBestLocation;
    }

    public static void startLocating(LocationMonitor aMonitor) {
        startLocating(aMonitor, DEF_MIN_TIME, DEF_MIN_DIST);
    }

    public static void startLocating(LocationMonitor aMonitor, long aMinTime, float aMinDistance) {
        // A monitor that is also a Context is silently ignored and never registered.
        if (sMonitors != null && !(aMonitor instanceof Context)) {
            sMonitors.add(aMonitor);
            sMinUpdateTime = aMinTime;

            if (sInstance != null) {
                // Each provider is requested in its own try block, so when GPS is missing the
                // network request still goes ahead.
                try {
                    sManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, aMinTime, aMinDistance, sInstance);
                }
                catch (IllegalArgumentException e) {
                    // gps not available, disregard error
                }
                try {
                    sManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, aMinTime, aMinDistance, sInstance);
                }
                catch (IllegalArgumentException e) {
                    // network not available, disregard error
                }
            }
        }
    }

    public static void stopLocating(LocationMonitor aMonitor) {
        if (sMonitors != null) {
            sMonitors.remove(aMonitor);

            // The listener is shared by all monitors, so updates stop only when the last monitor
            // leaves.
            if (sMonitors.count() == 0 && sInstance != null) {
                sManager.removeUpdates(sInstance);
                Log.d(TAG, "stopped listening for location updates, no monitors in queue.");
            }
            else {
                Log.d(TAG, "continuing to listen for location updates, monitors remaining: " + sMonitors.count());
            }
        }
    }

    @Override
    public void onLocationChanged(Location aLocation) {
        Log.d(TAG, "GOT NEW: " + locationInfo(aLocation));

        // A worse reading is dropped, but monitors are still notified below with the retained
        // best.
        if (isBetterLocation(aLocation, sBestLocation)) {
            Log.d(TAG, "old best: " + locationInfo(sBestLocation));
            Log.d(TAG, "NEW BEST: " + locationInfo(aLocation));
            sBestLocation = aLocation;
        }

        if (sMonitors != null) {
            // Forwards sBestLocation rather than aLocation, so monitors always receive the best
            // fix so far.
            sMonitors.send(sBestLocation);
        }
    }

    @Override
    public void onProviderDisabled(String aProvider) {
        Log.v(TAG, aProvider + " disabled.");
    }

    @Override
    public void onProviderEnabled(String aProvider) {
        Log.v(TAG, aProvider + " endabled.");
    }

    @Override
    public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
        switch (aStatus) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.v(TAG, aProvider + " out of service.");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.v(TAG, aProvider + "temporarily unavailable.");
                break;
            case LocationProvider.AVAILABLE:
                Log.v(TAG, aProvider + "avalailable.");
                break;
            default:
                Log.v(TAG, aProvider + " unknown status.");
                break;
        }
    }

    protected String locationInfo(Location aLocation) {
        // Text shown when no location is given.
        String loc = "NULL (0,0)";

        if (aLocation != null) {
            loc = String.format("%s +%.1f (%.3f, %.3f)",
                                aLocation.getProvider(),
                                aLocation.getAccuracy(),
                                aLocation.getLatitude(),
                                aLocation.getLongitude());
        }

        return loc;
    }


    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      * @see LocationListener
      */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // True when the new reading is null, and a null reading is never judged better.
        boolean firstLocation = location == null;

        boolean betterLocation = false;

        if (!firstLocation) {
            if (currentBestLocation == null) {
                betterLocation = true;
            } else {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();

                // Example: new fix at time 300000 against a best at 100000 gives a delta of
                // 200000, above 120000, so the new fix wins whatever its accuracy.
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    betterLocation = true;
                } else if (isSignificantlyOlder) {
                    betterLocation = false;
                } else {
                    // Accuracy is a radius in meters, so lower is better; the cast truncates, so a
                    // gap such as 0.6 m becomes 0 and counts as neither more nor less accurate.
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    boolean isFromSameProvider = isSameProvider(location.getProvider(),
                            currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        betterLocation = true;
                    } else if (isNewer && !isLessAccurate) {
                        betterLocation = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        betterLocation = true;
                    }
                }
            }
        }

        return betterLocation;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Treats two null providers as the same and a single null as different.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
