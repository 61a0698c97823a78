/*
 * Drives the settings screen's buttons and the main screen's upload button against a local transit
 * server, then checks the database, the files under Downloads/UBBus, the server's received.tsv
 * log, and the labels, toasts and progress dialog. setUp resets the device, opens DriverDB, points
 * the JVM's HTTP proxy at the server and makes AsyncTasks run inline on the calling thread; tap
 * then idles the main looper so that posted results are handled before the assertions run. Tests
 * that need to hold tasks back swap in a collecting executor. Tests that break the network
 * re-point the proxy port, and the next setUp sets it again.
 */
package mn.btgt.driverbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.LocationRow;

/** The settings screen's and the upload's jobs, against the transit server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final Transit transit = new Transit();
	private Context context;
	private DriverDB db;

	@Before
	public void setUp() throws Exception {
		context = Device.setUp();
		db = new DriverDB(context);
		transit.start();
		// With an inline executor, a task's background work finishes inside the click that starts
		// it, while its result is still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		transit.stop();
	}

	/** The settings screen as the main screen's settings button opens it. */
	private ActivityController<SettingsActivity> openSettings() throws Exception {
		MainActivity main = Device.launch(context).get();
		main.findViewById(R.id.btn_update_today).performClick();
		// Robolectric records the started activity but does not launch it, so the settings screen
		// is built from the recorded intent.
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void getDataStoresStationsAndRoutes() throws Exception {
		SettingsActivity settings = openSettings().get();
		assertEquals(settings.getString(R.string.data_not_available),
				MainActivityTest.text(settings, R.id.txt_have_data));

		tap(settings, R.id.btn_get_data);

		// The counts come from the stub server's data: six stations and two routes.
		assertEquals(6, db.getRowCount("points"));
		assertEquals(2, db.getRowCount("roads"));
		assertEquals("Төв шуудан", db.getPlaceName(2));
		assertEquals(settings.getString(R.string.data_has_download),
				MainActivityTest.text(settings, R.id.txt_have_data));
	}

	@Test
	public void todaysRouteIsStoredAndShownOnTheMainScreen() throws Exception {
		SettingsActivity settings = openSettings().get();
		tap(settings, R.id.btn_get_data);
		tap(settings, R.id.btn_update_route);

		assertEquals("Баруун 4 зам - Зүүн 4 зам", MainActivityTest.text(settings, R.id.lbl_todays_route));
		assertEquals("3", db.getSettingByName("dataver"));
		// The relaunched main screen must find the route, company, bus and driver in what the
		// route update stored, because nothing is passed to it directly.
		MainActivity main = Device.launch(context).get();
		assertEquals("Баруун 4 зам - Зүүн 4 зам", MainActivityTest.text(main, R.id.lbl_todays_route));
		assertEquals("Автобус-1 ХК", MainActivityTest.text(main, R.id.lbl_company));
		assertEquals("УБА 1234", MainActivityTest.text(main, R.id.lbl_busname));
		assertEquals("Бат", MainActivityTest.text(main, R.id.lbl_person));
		assertTrue(main.findViewById(R.id.btn_power).isEnabled());
	}

	@Test
	public void getDataAfterTodaysRouteWaitsForBothDownloads() throws Exception {
		SettingsActivity settings = openSettings().get();
		tap(settings, R.id.btn_update_route);
		List<Runnable> downloads = new ArrayList<>();
		// From here on, tasks are queued instead of run, so the test can finish the two downloads
		// one at a time.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);

		tap(settings, R.id.btn_get_data);
		downloads.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// With only one of the two downloads handled, the dialog must still be up; it closes only
		// after the second.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		downloads.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(settings.getString(R.string.data_has_download),
				MainActivityTest.text(settings, R.id.txt_have_data));
	}

	@Test
	public void getMp3WritesTheMissingClips() throws Exception {
		// The data download yields six stations, so twelve clips are expected, one this_ and one
		// next_ clip for each.
		tap(openSettings().get(), R.id.btn_get_data);
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "UBBus");
		dir.mkdirs();
		// An empty this_1.mp3 stands for a clip already on the device; its length of 0 after the
		// run shows it was not fetched again.
		assertTrue(new File(dir, "this_1.mp3").createNewFile());
		SettingsActivity settings = openSettings().get();
		ProgressBar progress = settings.findViewById(R.id.pb_get_mp3);
		assertEquals(settings.getString(R.string.mp3_not_available),
				MainActivityTest.text(settings, R.id.txt_have_data));
		// One clip present out of twelve gives 100 / 12, which is 8 in integer arithmetic.
		assertEquals(100 / 12, progress.getProgress());

		tap(settings, R.id.btn_get_mp3);

		assertEquals(12, dir.list().length);
		assertEquals(0, new File(dir, "this_1.mp3").length());
		// 417 bytes is the size of the stub server's next_6.mp3.
		assertEquals(417, new File(dir, "next_6.mp3").length());
		assertEquals("Аудио санг татаж дууслаа", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShown());
	}

	@Test
	public void interruptedClipDownloadLeavesNoFile() throws Exception {
		tap(openSettings().get(), R.id.btn_get_data);
		SettingsActivity settings = openSettings().get();
		// Bound to a free loopback port; the try block closes it after the tap, and the next setUp
		// re-points the proxy.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Answers the first clip with one chunk, then ends the stream without the last chunk.
			Thread server = new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ "3\r\nID3\r\n").getBytes("US-ASCII"));
					s.shutdownOutput();
					// Reading until the client closes keeps the socket open while the app receives
					// the cut-off body.
					s.getInputStream().readAllBytes();
				} catch (Exception e) {
				}
			});
			// A daemon thread that is still blocked in accept cannot keep the JVM running.
			server.setDaemon(true);
			server.start();
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));

			tap(settings, R.id.btn_get_mp3);
		}

		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "UBBus");
		assertEquals(0, dir.list().length);
		// This is the same error toast that failedDownloadDoesNotReadAsDone expects.
		assertEquals("Алдаа гарлаа!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendDataAndUploadDeliverTheFixes() throws Exception {
		db.addLocation(new LocationRow(47.918, 106.905, 1000L, 36f, 8f, 1300, 80));
		db.addLocation(new LocationRow(47.918, 106.906, 6000L, 40f, 6f, 1300, 79));
		// received.tsv can hold rows from earlier tests, so counts are taken relative to this
		// starting size.
		int before = Transit.received().size();
		SettingsActivity settings = openSettings().get();
		assertTrue(settings.findViewById(R.id.btn_send_data).isEnabled());

		tap(settings, R.id.btn_send_data);

		List<String> rows = Transit.received();
		assertEquals(before + 2, rows.size());
		// Traced from the first row: time 1000, then latitude and longitude, speed 36f printed as
		// 36.0, battery 80, accuracy 8f as 8.0, then a literal null; the value 1300 does not
		// appear in the row.
		assertEquals(Device.IMEI + "\t1000\t47.918\t106.905\t36.0\t80\t8.0\tnull", rows.get(before));
		assertEquals(0, db.getLocationRowCount());

		db.addLocation(new LocationRow(47.918, 106.907, 11000L, 20f, 5f, 1300, 78));
		ActivityController<MainActivity> main = Device.launch(context);
		// Under the inline executor the upload's background part has already run, but its result
		// waits on the main looper, so the dialog is still showing.
		main.get().findViewById(R.id.btn_upload).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The screen is paused and resumed while the upload runs.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(before + 3, Transit.received().size());
		assertEquals(0, db.getLocationRowCount());
	}

	@Test
	public void unknownDeviceLeavesTheRouteUnknown() throws Exception {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("000000000000000");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				"0000000000000000");
		SettingsActivity settings = openSettings().get();

		tap(settings, R.id.btn_update_route);

		assertEquals(settings.getString(R.string.route_unknown),
				MainActivityTest.text(settings, R.id.lbl_todays_route));
		SharedPreferences prefs = context.getSharedPreferences(MainActivity.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		// 0 is also getInt's default, so this passes whether the key is missing or stored as 0.
		assertEquals(0, prefs.getInt(MainActivity.ROUTEID, 0));
	}

	@Test
	public void failedDownloadDoesNotReadAsDone() throws Exception {
		SettingsActivity settings = openSettings().get();
		// Binds an ephemeral port and releases it, so connections through the proxy are refused.
		Transit.unreachable();

		tap(settings, R.id.btn_get_data);

		assertEquals(settings.getString(R.string.data_not_available),
				MainActivityTest.text(settings, R.id.txt_have_data));
		assertEquals(0, db.getRowCount("roads"));
		assertEquals("Алдаа гарлаа!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eachHandlerToastsWhenOffline() throws Exception {
		SettingsActivity settings = openSettings().get();
		MainActivity main = Device.launch(context).get();
		// The network is removed only after both screens are up, so they launch while online.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		String offline = context.getString(R.string.not_connected_to_internet);
		int[] ids = { R.id.btn_get_data, R.id.btn_update_route, R.id.btn_get_mp3, R.id.btn_send_data };
		for (int id : ids) {
			// Clearing toasts before each tap stops an earlier toast from satisfying the
			// assertion.
			ShadowToast.reset();
			tap(settings, id);
			assertEquals(offline, ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		tap(main, R.id.btn_upload);
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
	}
}
