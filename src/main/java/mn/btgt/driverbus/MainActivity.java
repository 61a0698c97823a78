/*
 * Drives the driver's main screen. It reads the saved route settings, shows whether a route is set
 * for today along with the network and GPS state, and lets the toggle start or stop MainService.
 * While the screen is resumed, local broadcasts update it: "newLocation" makes it re-read and show
 * the last location from the second preferences file, and "newBusStop" shows the next stop. The
 * upload action starts HttpData's upload behind a blocking progress dialog, and the
 * "uploadLocation" broadcast closes that dialog.
 */
package mn.btgt.driverbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.LocationRow;
import mn.btgt.library.ConnectionDetector;

public class MainActivity extends Activity {

	/**
	 * Two separate preference files are used: this one holds the route settings read by
	 * getSharedPrefs, and the location one holds the latest position read by getSPLocation.
	 */
	protected static final String SHARED_PREFS_NAME = "driverbus_preferences";
	protected static final String SHARED_PREF_LOCATION = "driverbus_location_preferences";
	/**
	 * Keys in the location file; latitude and longitude are read as strings, the other values as
	 * typed numbers.
	 */
	protected static final String PREF_LAT = "lat";
	protected static final String PREF_LONG = "long";
	protected static final String PREF_TIME = "time";
	protected static final String PREF_SPEED = "speed";
	protected static final String PREF_ALTITUDE = "altitude";
	protected static final String PREF_ACCURACY = "accuracy";
	protected static final String PREF_BATTERY = "battery_level";

	/**
	 * Keys in the route settings file; route id is an int, the rest are strings.
	 */
	protected static final String ROUTEID = "routeid";
	protected static final String ROUTEDATE = "routedate";
	protected static final String COMPANY = "company";
	protected static final String BUSNAME = "busname";
	protected static final String PERSON = "person";
	protected static final String DATAVER = "dataver";

	Context context;
	String imei;
	String androidId;
	DriverDB db;
	HttpData httpData;

	/**
	 * Zero means no route, because getSharedPrefs uses 0 as the default for a missing key.
	 */
	int route_id;
	String routedate;
	String company;
	String busname;
	String person;

	ProgressDialog pd;

	ToggleButton btn_power;
	Button btn_update_today;
	TextView lbl_todays_route;
	TextView lbl_next_station;
	TextView lbl_company;
	TextView lbl_busname;
	TextView lbl_person;
	TextView lbl_internet_connection;
	TextView lbl_gps_connection;
	TextView lbl_lat;
	TextView lbl_long;
	TextView lbl_time;
	TextView lbl_speed;
	TextView lbl_accuracy;
	TextView lbl_battery;

	LocationRow loc;

	boolean brStarted;
	boolean brLocationStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = getApplicationContext();

		// Both ids are read before HttpData is built, because its constructor takes them.
		imei = getImei();
		androidId = getAndroiId();

		db = new DriverDB(context);
		httpData = new HttpData(context, imei, androidId);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Settings are re-read on every resume, so changes made elsewhere, such as on the settings
		// screen, show up on return; haveRouteId depends on the fields filled here.
		getSharedPrefs();
		// A stored route counts only when it was saved for today's date; a route saved on an
		// earlier day leaves the toggle disabled, even though route_id is still positive.
		if (haveRouteId()) {
			btn_power.setEnabled(true);
			lbl_todays_route.setText(db.getRoadName(String.valueOf(route_id)));
			lbl_company.setText(company);
			lbl_busname.setText(busname);
			lbl_person.setText(person);
		} else {
			btn_power.setEnabled(false);
		}

		// Network
		if (isInternetOn()) {
			lbl_internet_connection.setText(getString(R.string.yes));
			lbl_internet_connection.setTextColor(getResources().getColor(
					R.color.DarkGreen));
		} else {
			lbl_internet_connection.setText(getString(R.string.no));
			lbl_internet_connection.setTextColor(getResources().getColor(
					R.color.DarkRed));
		}

		// GPS
		if (isGpsOn()) {
			lbl_gps_connection.setText(getString(R.string.yes));
			lbl_gps_connection.setTextColor(getResources().getColor(
					R.color.DarkGreen));
		} else {
			lbl_gps_connection.setText(getString(R.string.no));
			lbl_gps_connection.setTextColor(getResources().getColor(
					R.color.DarkRed));
		}

		// These receivers are registered here and unregistered in onPause, so location and stop
		// labels update only while the screen is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getNewLocation, new IntentFilter("newLocation"));
		LocalBroadcastManager.getInstance(this).registerReceiver(newBusStop,
				new IntentFilter("newBusStop"));

		// The toggle mirrors whether the service is actually running, not the last tap, so it
		// stays correct if the service was started or stopped while the screen was away.
		if (isMainServiceRunning()) {
			btn_power.setChecked(true);
		} else {
			btn_power.setChecked(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getNewLocation);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newBusStop);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The upload receiver is registered only after an upload has been started, so this flag
		// decides whether onDestroy unregisters it. It stays registered while the screen is paused,
		// so an upload that ends then still closes its dialog.
		if (brLocationStarted) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					uploadLocation);
		}
	}

	private void initViews() {
		btn_power = (ToggleButton) findViewById(R.id.btn_power);
		btn_update_today = (Button) findViewById(R.id.btn_update_today);
		lbl_todays_route = (TextView) findViewById(R.id.lbl_todays_route);
		lbl_next_station = (TextView) findViewById(R.id.lbl_next_station);
		lbl_company = (TextView) findViewById(R.id.lbl_company);
		lbl_busname = (TextView) findViewById(R.id.lbl_busname);
		lbl_person = (TextView) findViewById(R.id.lbl_person);

		lbl_internet_connection = (TextView) findViewById(R.id.lbl_internet_connection);
		lbl_gps_connection = (TextView) findViewById(R.id.lbl_gps_connection);

		lbl_lat = (TextView) findViewById(R.id.lbl_lat);
		lbl_long = (TextView) findViewById(R.id.lbl_long);
		lbl_time = (TextView) findViewById(R.id.lbl_time);
		lbl_speed = (TextView) findViewById(R.id.lbl_speed);
		lbl_accuracy = (TextView) findViewById(R.id.lbl_accuracy);
		lbl_battery = (TextView) findViewById(R.id.lbl_battery);
	}

	/**
	 * Requires loc to have been filled by getSPLocation first.
	 */
	private void locationViews() {
		lbl_lat.setText("" + loc.get_latitude());
		lbl_long.setText("" + loc.get_longitude());
		lbl_time.setText("" + loc.get_time());
		// Speed is rounded for display, but the colour test uses the raw value: 50.4 shows as "50
		// км/ц" yet turns dark red because 50.4 > 50. At 50 or below it takes the plain colour of
		// the other value labels again.
		lbl_speed.setText("" + Math.round(loc.get_speed()) + " км/ц");
		if (loc.get_speed() > 50)
			lbl_speed.setTextColor(getResources().getColor(R.color.DarkRed));
		else
			lbl_speed.setTextColor(lbl_accuracy.getTextColors());
		lbl_accuracy.setText("" + loc.get_accuracy());
		lbl_battery.setText("" + loc.get_battery());
	}

	/**
	 * Handles the power toggle; by the time of the tap, the toggle has already changed its checked
	 * state, so on is the new state.
	 */
	public void onBtnPowerClick(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		Log.d("ON Button clicked: ",
				"Button: " + (on ? "on" : "off") + ", routeid: " + route_id);
		if (on) {
			// Only the id is checked here, not the date; the date check happens through the
			// enabled state set in onResume.
			if (route_id > 0) {
				// The service is started only if it is not already running, so repeated taps do
				// not start it twice.
				if (!isMainServiceRunning()) {
					Intent i = new Intent(this, MainService.class);
					startService(i);
				}
			} else {
				((ToggleButton) view).setChecked(false);
				Toast.makeText(context, getString(R.string.unknown_route),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isMainServiceRunning()) {
				stopService(new Intent(this, MainService.class));
			}
		}
	}

	public void uploadLocation(View view) {
		if (isInternetOn()) {
			// The dialog is shown and the receiver registered before the upload begins, so a reply
			// that arrives quickly still finds the receiver.
			startPD();
			LocalBroadcastManager.getInstance(this).registerReceiver(
					uploadLocation, new IntentFilter("uploadLocation"));
			// Set before the upload starts so that onDestroy knows the upload receiver needs
			// unregistering.
			brLocationStarted = true;
			httpData.uploadLocation();
		} else {
			Toast.makeText(context, R.string.not_connected_to_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startPD() {
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.uploading_data));
		pd.setIndeterminate(false);
		// Not cancelable, so only stopPD (reached from the upload receiver) closes it.
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * Clearing pd makes a second call do nothing; any exception from dismiss is swallowed, in
	 * which case pd is left set.
	 */
	private void stopPD() {
		if (pd != null) {
			try {
				pd.dismiss();
				pd = null;
			} catch (final Exception e) {
			}
		}
	}

	private void getSharedPrefs() {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		// Missing keys give 0 and empty strings; those defaults fail haveRouteId.
		route_id = sharedPrefs.getInt(ROUTEID, 0);
		routedate = sharedPrefs.getString(ROUTEDATE, "");
		company = sharedPrefs.getString(COMPANY, "");
		busname = sharedPrefs.getString(BUSNAME, "");
		person = sharedPrefs.getString(PERSON, "");

		Log.d("DRIVER", "PREFS: route_id=" + route_id + ", routedate="
				+ routedate);
	}

	private void getSPLocation() {
		loc = new LocationRow();
		SharedPreferences sharedPrefs = getSharedPreferences(
				SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
		// An absent key yields the empty default, which Double.valueOf rejects with
		// NumberFormatException, so both keys must be present in the location file before a
		// newLocation broadcast arrives.
		loc.set_latitude(Double.valueOf(sharedPrefs.getString(PREF_LAT, "")));
		loc.set_longitude(Double.valueOf(sharedPrefs.getString(PREF_LONG, "")));
		// Time, speed, accuracy and battery fall back to 0 when missing.
		loc.set_time(sharedPrefs.getLong(PREF_TIME, 0));
		loc.set_speed(sharedPrefs.getFloat(PREF_SPEED, 0));
		loc.set_accuracy(sharedPrefs.getFloat(PREF_ACCURACY, 0));
		loc.set_battery(sharedPrefs.getInt(PREF_BATTERY, 0));
	}

	private boolean haveRouteId() {
		// Relies on routedate being stored in the same yyyyMMdd form that getCurrentDate produces;
		// any other format never matches.
		if (route_id > 0 && routedate.equals(getCurrentDate()))
			return true;

		return false;
	}

	@SuppressLint("SimpleDateFormat")
	private String getCurrentDate() {
		// A new formatter per call, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	/**
	 * Enables the power toggle and disables the update button in one step.
	 */
	protected void enableButtons() {
		btn_power.setEnabled(true);
		btn_update_today.setEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Opens the same settings screen as the menu action in onOptionsItemSelected.
	 */
	public void gotoSettings(View view) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String tmp_imei = telephonyManager.getDeviceId();
		// A null device id becomes an empty string, so callers such as HttpData get a string from
		// this method instead of null.
		if (tmp_imei == null)
			tmp_imei = "";
		Log.d("IMEI_CODE", tmp_imei);
		return tmp_imei;
	}

	public String getAndroiId() {
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String tmp_android = androidId.toString();
		Log.d("ANDROID_ID", tmp_android);
		return tmp_android;
	}

	private boolean isInternetOn() {
		ConnectionDetector cd = new ConnectionDetector(context);
		return cd.isConnectingToInternet();
	}

	/**
	 * Reports only whether the GPS provider is switched on, not whether a position fix exists.
	 */
	public boolean isGpsOn() {
		final LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isMainServiceRunning() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Any exception while listing services is logged and the method falls through to false, so
		// the toggle then shows off.
		try {
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				// Matches on the full class name of MainService among the running services.
				if (MainService.class.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Broadcast Receivers
	 */
	// * Новая мэдээлэл байршлын*/
	private BroadcastReceiver getNewLocation = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("getNewLocation", "Got Location");
			// The broadcast carries no location itself; the values come from the location
			// preferences file and are then drawn on screen.
			getSPLocation();
			locationViews();
		}
	};

	//Мэдээлэл бүгд илгээгдэв
	private BroadcastReceiver uploadLocation = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("uploadALLLocation", "uploaded all Locations");
			// Only closes the dialog; the receiver stays registered until onDestroy.
			stopPD();
		}
	};
	
	// * Зогсоолд ирэхэд */
	private BroadcastReceiver newBusStop = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is absent, the label gets null and the toast text ends in "null",
			// through string concatenation.
			String nextstation = intent.getStringExtra("nextstation");
			lbl_next_station.setText(nextstation);
			
			toast(" Next stop: " + nextstation);
			
			Log.d("newBusStop", "Got message: " + nextstation);
		}
	};

	private void toast(String message) {
		// A long toast on the application context, so it does not depend on this screen's window.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

}
