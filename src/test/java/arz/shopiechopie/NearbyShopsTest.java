/*
 * Checks the nearby-shops search against a local NearbySearchServer, created with port 0 and
 * reached through the port it reports. relaunchNearPlaces points the activity's placesUrlPrefix at
 * that server and leaves only the network provider enabled, and fix feeds it one location. Because
 * the AsyncTask executor is replaced by a direct call, the search finishes before idle returns.
 * The tests assert on the nearby rows, the maps intent a tap starts, and the permission request
 * path.
 */
package arz.shopiechopie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import places.NearbySearchServer;

public class NearbyShopsTest extends AppHarness {
    /**
     * The two location permissions are always granted and requested together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private NearbySearchServer server;

    @Before
    public void startPlaces() throws Exception {
        server = new NearbySearchServer(0);
        // PlacesTask's request runs on the calling thread, so its result is posted before idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPlaces() throws Exception {
        // Closing the server after each test frees its port.
        server.close();
    }

    private MainActivity relaunchNearPlaces() {
        // The keywords are seeded before relaunch so that the launch reads them.
        prefs.edit().putString("search", "grocery|supermarket|bakery").commit();
        MainActivity activity = relaunch();
        // Set after launch, so only searches started afterwards go to the local server.
        activity.placesUrlPrefix = "http://127.0.0.1:" + server.getPort() + NearbySearchServer.PATH + "?location=";
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With GPS off and network on, fixes come from the network provider, which matches the
        // provider fix uses.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return activity;
    }

    private static void fix(MainActivity activity, double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // 20 m accuracy and current timestamps make a complete, fresh fix.
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    @Test
    public void nearestShopsAreListedAndATapOpensMaps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity activity = relaunchNearPlaces();

        activity.findViewById(R.id.refresh).performClick();
        fix(activity, 51.5012, -0.1248);
        // Each row is the name, an empty line and a #L@ tag with the coordinates. The order
        // asserted puts the shop nearest the fix first.
        assertEquals(Arrays.asList("Corner Grocery\n\n#L@51.501,-0.125", "Daily Bread Bakery\n\n#L@51.5035,-0.119",
                "Market Hall Supermarket\n\n#L@51.507,-0.128", "Hillside Hypermarket\n\n#L@51.54,-0.15"), rows(activity, R.id.nearby));
        // The refresh button hides once results are listed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.refresh).getVisibility());

        tap(activity.findViewById(R.id.nearby), 0);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps query carries the row's coordinates and name.
        assertTrue(maps.getDataString().endsWith("?q=loc:51.501,-0.125 (Corner Grocery)"));

        // an answer without results keeps the list
        activity.keywordQuery = "&rankby=distance&keyword=caviar";
        // centery starts a new search with the current keywordQuery, and placesResponse holds the
        // parsed answer.
        activity.findViewById(R.id.centery).performClick();
        idle();
        assertEquals("ZERO_RESULTS", activity.placesResponse.optString("status"));
        assertEquals(4, rows(activity, R.id.nearby).size());
    }

    @Test
    public void withoutPermissionTheGrantStartsTheSearch() {
        MainActivity activity = relaunchNearPlaces();

        activity.findViewById(R.id.refresh).performClick();
        // Without the grant, refresh only asks for permission with code 1001 and lists nothing.
        // The test then grants and calls the result callback directly.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, rows(activity, R.id.nearby).size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1001, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fix(activity, 51.5071, -0.1281);
        // The second fix lies at Market Hall's coordinates, so it lists first.
        assertEquals("Market Hall Supermarket\n\n#L@51.507,-0.128", rows(activity, R.id.nearby).get(0));
    }
}
