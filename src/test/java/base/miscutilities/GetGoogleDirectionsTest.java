/*
 * Checks that GetGoogleDirections, asked for a route from a coordinate pair to a place name the
 * Directions service can't resolve, hands null to its mileage callback and draws no polyline.
 * setUp calls AppHost.startStandIns, hosts a SupportMapFragment in a bare FragmentActivity and
 * waits for its GoogleMap. directions() then runs the task on the given points and waits for the
 * callback's answer.
 */
package base.miscutilities;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.atomic.AtomicReference;

import base.AppHost;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GetGoogleDirections: the Directions stand-in's error answer (the route itself: BookingTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the Google stand-in, as BookingTest
public class GetGoogleDirectionsTest {

    private FragmentActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIns();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // getMapAsync answers through a callback, so the map is caught in an AtomicReference that
        // the polling condition below can read.
        final AtomicReference<GoogleMap> ready = new AtomicReference<>();
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ready.set(googleMap);
            }
        });
        // The result of idleUntil isn't checked, so if no map arrives within 5000 ms, map stays
        // null and the test fails later rather than here.
        AppHost.idleUntil(() -> ready.get() != null, 5000);
        map = ready.get();
    }

    private String[] directions(String... points) {
        // The "unset" marker tells a callback that never fired apart from one that passed null,
        // which is the answer the test expects. The one-element array lets the anonymous callback
        // write it.
        final String[] mileage = {"unset"};
        GetGoogleDirections task = new GetGoogleDirections(activity, map, false);
        task.setMilageListener(new GetGoogleDirections.GoogleDirectionsMilageCallback() {
            @Override
            public void setMilage(String milage) {
                mileage[0] = milage;
            }
        });
        task.execute(points);
        // The wait ends as soon as setMilage has been called with anything other than "unset",
        // including null.
        AppHost.idleUntil(() -> !"unset".equals(mileage[0]), 20000);
        return mileage;
    }

    @Test
    public void anErrorAnswerReachesTheCallbackAsNoMileage() {
        String[] mileage = directions("51.588,0.4445", "Nowhere Known To The Stand-In");

        assertNull(mileage[0]);
        assertTrue(map.getPolylines().isEmpty());
    }
}
