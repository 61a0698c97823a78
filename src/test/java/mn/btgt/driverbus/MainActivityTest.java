/*
 * Launches the main screen through the manifest's launcher intent under Robolectric and checks
 * what it shows from stored data and device state. One test seeds route 7 in the database and
 * today's route in the shared preferences, then expects the route, company, bus and driver labels,
 * green yes labels for both connections, an enabled power toggle and a settings menu item that
 * opens SettingsActivity. The other removes the network and GPS, then expects red no labels and a
 * power toggle that will not stay on.
 */
package mn.btgt.driverbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.Road;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithTodaysRouteAndConnectionState() throws Exception {
		Context context = Device.setUp();
		// The road must be stored under the same id that storeTodaysRoute saves, because the route
		// label's expected text exists only in this database row.
		new DriverDB(context).addRoad(new Road(7, "7-р чиглэл", "", "", "", "", "", "", 0, 0, 1));
		Device.storeTodaysRoute(context, 7);

		MainActivity activity = Device.launch(context).get();

		assertEquals("7-р чиглэл", text(activity, R.id.lbl_todays_route));
		assertEquals("Автобус-1 ХК", text(activity, R.id.lbl_company));
		assertEquals("УБА 1234", text(activity, R.id.lbl_busname));
		assertEquals("Бат", text(activity, R.id.lbl_person));
		assertTrue(activity.findViewById(R.id.btn_power).isEnabled());
		TextView internet = activity.findViewById(R.id.lbl_internet_connection);
		assertEquals(activity.getString(R.string.yes), internet.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.DarkGreen), internet.getCurrentTextColor());
		assertEquals(activity.getString(R.string.yes), text(activity, R.id.lbl_gps_connection));

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// Robolectric only records the started intent, so the test checks the component class it
		// names rather than a running activity.
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineWithoutRouteShowsNoAndPowerTurnsBackOff() throws Exception {
		Context context = Device.setUp();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = Device.launch(context).get();
		TextView gps = activity.findViewById(R.id.lbl_gps_connection);
		assertEquals(activity.getString(R.string.no), gps.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.DarkRed), gps.getCurrentTextColor());
		assertEquals(activity.getString(R.string.no), text(activity, R.id.lbl_internet_connection));
		ToggleButton power = activity.findViewById(R.id.btn_power);
		assertFalse(power.isEnabled());

		// performClick on a CompoundButton toggles it even while disabled, so the assertion below
		// expects the click handler to turn it back off and show the toast.
		power.performClick();

		assertFalse(power.isChecked());
		assertEquals(activity.getString(R.string.unknown_route), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Shared with ServerJobsTest and ServiceJobsTest to read a TextView's text as a String.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
