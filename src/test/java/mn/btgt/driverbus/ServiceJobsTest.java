/*
 * Runs MainService against simulated GPS fixes on a four-station route, then checks stored rows,
 * uploads, labels, notifications, saved preferences, clip playback and stopping. setUp builds
 * route 1 and its stations in DriverDB, saves it as today's route, posts a sticky battery level of
 * 80 and queues AsyncTasks in uploads instead of running them. It then clicks the power toggle and
 * starts by hand the service that the click requested. fix sends one GPS location six seconds
 * after the previous one and idles the main looper, so the service and the screen have handled it
 * before any assertion.
 */
package mn.btgt.driverbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.Place;
import mn.btgt.driverbus.database.Road;

/** The tracking service, started from the main screen's power toggle. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private static final double LAT = 47.918;
	private final Transit transit = new Transit();
	/**
	 * A queued upload runs only when a test calls it, so tests can count what was queued.
	 */
	private final List<Runnable> uploads = new ArrayList<>();
	private Application context;
	private DriverDB db;
	private ShadowLocationManager gps;
	private MainActivity main;
	private ServiceController<MainService> service;
	/**
	 * Fix times start here and grow by 6000 ms per fix, so the second fix carries 1012000.
	 */
	private long time = 1_000_000L;

	@Before
	public void setUp() throws Exception {
		context = (Application) Device.setUp();
		db = new DriverDB(context);
		// Route 1 runs east along one latitude; its stations are 750 m apart.
		String[] names = { "Баруун 4 зам", "Төв шуудан", "Их дэлгүүр", "Зүүн 4 зам" };
		StringBuilder up = new StringBuilder(), down = new StringBuilder();
		// 13 points each way, 0.0025° of longitude apart: from 106.90 to 106.93 on the up line and
		// back on the down line, each written as lat,lng and separated by pipes.
		for (int i = 0; i <= 12; i++) {
			up.append(i > 0 ? "|" : "").append(LAT + "," + (106.90 + i * 0.0025));
			down.append(i > 0 ? "|" : "").append(LAT + "," + (106.93 - i * 0.0025));
		}
		for (int i = 0; i < 4; i++) {
			// Stations sit at longitudes 106.90, 106.91, 106.92 and 106.93, every fourth point of
			// the line; at this latitude 0.01° of longitude is about 746 m.
			db.addPoint(new Place(i + 1, names[i], "", LAT, 106.90 + i * 0.01, "this_" + (i + 1)
					+ ".mp3", "next_" + (i + 1) + ".mp3"));
		}
		db.addRoad(new Road(1, "Баруун 4 зам - Зүүн 4 зам", "", "", up.toString(), down.toString(),
				"1,2,3,4", "4,3,2,1", 1, 4, 1));
		Device.storeTodaysRoute(context, 1);
		// A sticky broadcast stays available, so a receiver the service registers later still gets
		// level 80, which then shows up in the stored rows.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		transit.start();
		ShadowPausedAsyncTask.overrideExecutor(uploads::add);

		main = Device.launch(context).get();
		main.findViewById(R.id.btn_power).performClick();
		// The host starts the service that the activity asked for, and lists it as running.
		Intent started = shadowOf(context).getNextStartedService();
		// Robolectric only records startService, so the service is built from the recorded intent
		// and taken through onCreate and onStartCommand here.
		service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, MainService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(List.of(info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		transit.stop();
	}

	private void fix(double lat, double lng, float accuracy, float speedKmh) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setSpeed(speedKmh);
		time += 6000;
		location.setTime(time);
		// Elapsed realtime is kept in step with the fix time, in nanoseconds.
		location.setElapsedRealtimeNanos(time * 1_000_000L);
		gps.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void fixesAreStoredShownAndUploadedOneAtATime() throws Exception {
		assertTrue(((ToggleButton) main.findViewById(R.id.btn_power)).isChecked());
		Notification running = shadowOf(service.get()).getLastForegroundNotification();
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(context.getString(R.string.driverbus_running), text(running));
		int before = Transit.received().size();

		fix(LAT + 0.0001, 106.9030, 10f, 36f);
		assertEquals(0, db.getLocationRowCount());
		fix(LAT + 0.0002, 106.9055, 8f, 54f);
		assertEquals("54 км/ц", MainActivityTest.text(main, R.id.lbl_speed));
		assertEquals(main.getResources().getColor(R.color.DarkRed),
				((TextView) main.findViewById(R.id.lbl_speed)).getCurrentTextColor());
		fix(LAT + 0.0001, 106.9080, 9f, 40f);

		// Three fixes give two rows; the uploaded row's time 1012000 = 1_000_000 + 2 × 6000 shows
		// that the first stored row is the second fix.
		assertEquals(2, db.getLocationRowCount());
		assertEquals(80, db.getAllLocations().get(0).get_battery());
		SharedPreferences prefs = context.getSharedPreferences(MainService.SHARED_PREF_LOCATION,
				Context.MODE_PRIVATE);
		assertEquals("106.908", prefs.getString(MainService.PREF_LONG, ""));
		assertEquals("106.908", MainActivityTest.text(main, R.id.lbl_long));
		assertEquals("80", MainActivityTest.text(main, R.id.lbl_battery));
		assertEquals(1, uploads.size());

		// The upload sends the rows stored when it started and deletes only those; the next fix
		// starts the next one.
		uploads.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The upload took only the second fix's row, so the third fix's row remains.
		assertEquals(1, db.getLocationRowCount());
		List<String> received = Transit.received();
		assertEquals(before + 1, received.size());
		assertTrue(received.get(before).startsWith(Device.IMEI + "\t1012000\t47.9182\t106.9055\t54.0\t80\t8.0"));
		fix(LAT + 0.0002, 106.9093, 9f, 40f);
		// remove(0) emptied the list, so this single entry is a new upload started by the fourth
		// fix.
		assertEquals(1, uploads.size());
	}

	@Test
	public void movingUpTheRouteGivesTheNextStationAndPlaysItsClip() throws Exception {
		File clips = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "UBBus");
		File clip = new File(clips, "this_2.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each MediaPlayer the service creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		fix(LAT + 0.0001, 106.9030, 10f, 30f);
		fix(LAT + 0.0002, 106.9055, 10f, 30f);
		fix(LAT + 0.0001, 106.9080, 10f, 30f);

		// After three fixes moving east past station 1 at 106.90, the next station is station 2 at
		// 106.91.
		assertEquals("Төв шуудан", MainActivityTest.text(main, R.id.lbl_next_station));
		Notification notice = shadowOf((android.app.NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Дараагийн буудал: Төв шуудан", text(notice));
		SharedPreferences stop = context.getSharedPreferences(MainService.SHARED_PREFS_DATA_NAME,
				Context.MODE_PRIVATE);
		// PREV 0 and NEXT 1 match the positions of stations 1 and 2 in the up list 1,2,3,4.
		assertEquals(0, stop.getInt(MainService.PREV, -1));
		assertEquals(1, stop.getInt(MainService.NEXT, -1));
		assertEquals(0, stop.getInt(MainService.UPDOWN, -1));
		// At 106.9080 the bus is still 0.002° of longitude, about 150 m, short of station 2, and
		// no clip has played.
		assertTrue(players.isEmpty());

		// About 50 m before the next station: its "this" clip plays.
		fix(LAT + 0.0002, 106.9093, 10f, 30f);
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(clip.getAbsolutePath()), players.get(0).getDataSource());
	}

	@Test
	public void aRouteWithOneStationKeepsTrackingWithoutANextStation() throws Exception {
		// Route 2 reuses route 1's stored lines but lists only station 2 in each direction.
		db.addRoad(new Road(2, "Богино", "", "", db.getRoutePointsString(1, 0),
				db.getRoutePointsString(1, 1), "2", "2", 2, 2, 1));
		Device.storeTodaysRoute(context, 2);
		// The service is restarted after route 2 is saved, this time with startId 2 and no intent.
		service.destroy();
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		fix(LAT + 0.0001, 106.9030, 10f, 30f);
		fix(LAT + 0.0002, 106.9055, 10f, 30f);
		fix(LAT + 0.0001, 106.9080, 10f, 30f);

		assertEquals(2, db.getLocationRowCount());
		assertEquals("", MainActivityTest.text(main, R.id.lbl_next_station));
	}

	@Test
	public void flatBatteryOrTheToggleStopsTheService() throws Exception {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Robolectric records stopSelf without destroying the service, so the location listeners
		// are still registered here.
		assertFalse(gps.getLocationUpdateListeners().isEmpty());
		main.findViewById(R.id.btn_power).performClick();
		Intent stopped = shadowOf(context).getNextStoppedService();
		assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
		// stopService is also only recorded; destroying the service here runs its teardown, after
		// which no listeners remain and the foreground state has ended.
		service.destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void poorOrOneAxisFixesStoreNothing() throws Exception {
		fix(LAT + 0.0001, 106.9030, 10f, 30f);
		// Compared with the first test, the second fix now reports 30 m accuracy instead of 8, and
		// it is not stored.
		fix(LAT + 0.0002, 106.9055, 30f, 30f);
		// The third fix keeps the second fix's longitude and changes only the latitude.
		fix(LAT + 0.0001, 106.9055, 10f, 30f);
		assertEquals(0, db.getLocationRowCount());
	}
}
