/*
 * Lets the driver sync route and station data, the audio library and today's route with a server,
 * and upload stored locations. Button handlers start requests on the shared HttpData helper, and
 * local broadcasts report the results back to the receivers here. The receivers close the blocking
 * progress dialog and usually call onResume, which rebuilds the screen from the database and
 * shared preferences and decides which buttons to enable. The br...Started flags record which
 * receivers are registered, so onPause can unregister them.
 */
package mn.btgt.driverbus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.Setting;
import mn.btgt.library.ConnectionDetector;

public class SettingsActivity extends Activity {
	Context context;
	ProgressDialog pd;
	DriverDB db;
	HttpData httpData;
	Button btn_get_data, btn_get_mp3, btn_send_data;
	TextView txt_have_data, lbl_todays_route;
	String imei, androidId, routedate;
	/**
	 * haveData counts successful downloads in the current data sync, from 0 to 2; route_id is the
	 * route read from preferences, 0 when none is stored.
	 */
	int haveData, route_id;
	ProgressBar pb_get_mp3;
	
	protected static final String SHARED_PREFS_NAME = "driverbus_preferences";
	protected static final String ROUTEID = "routeid", ROUTEDATE = "routedate";
	protected static final String COMPANY = "company", BUSNAME = "busname", PERSON = "person";

	/**
	 * brStarted covers both sync receivers, which onResume registers together; the other flags are
	 * set by the handler that registers each receiver.
	 */
	boolean brStarted = false, brMp3Started = false, brTodayStarted = false, brUploadStarted = false;
	private BroadcastReceiver busStationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int message = intent.getIntExtra("message",0);
			Log.d("busStationReceiver", "Got message: " + message);
			if (message == 1) {
				// Counts successful downloads shared with getRoutesReceiver; the second success
				// (stations plus routes) finishes the sync. onResume and getData reset the count to
				// 0 before a new sync. A failure closes the dialog so that get data can be retried.
				haveData++;
				if (haveData == 2) enableButtons();
			} else stopPD();
		}
	};
	
	private BroadcastReceiver getRoutesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int message = intent.getIntExtra("message",0);
			Log.d("getRoutesReceiver", "Got message: " + message);
			if (message == 1) {
				haveData++;
				if (haveData == 2) enableButtons();
			} else stopPD();
		}
	};
	
	private BroadcastReceiver getMp3sReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Progress is a percentage of index over total, for example 30 of 120 gives 25. A 0 of
			// 0 report matches the first branch, so the division is never reached with total 0.
			int index = intent.getIntExtra("index", 0),
					total = intent.getIntExtra("total",0);
			Log.d("getMp3sReceiver", "Got index: " + index + "/" + total);
			if (index == total) {
				toast("Аудио санг татаж дууслаа");
				pb_get_mp3.setVisibility(View.INVISIBLE);
			}
			else if (index > 0) {
				pb_get_mp3.setProgress((index * 100) / total);
			} else {
				// Any other report, with index 0 or below, re-enables the button so the download
				// can be started again.
				btn_get_mp3.setEnabled(true);
			}
		}		
	};
	
	private BroadcastReceiver uploadLocation = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int message = intent.getIntExtra("message",0);
			Log.d("uploadLocation", "Got message: " + message);
			// The dialog closes whatever the result; only a success redraws the screen through
			// onResume.
			stopPD();
			if(message == 1) {
				onResume();
			}
		}
	};
	
	private BroadcastReceiver getTodaysInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int message = intent.getIntExtra("message", 0),
					routeid = intent.getIntExtra("routeid", 0);
			String company = intent.getStringExtra("company"),
					bus = intent.getStringExtra("bus"),
					person = intent.getStringExtra("person");
			Log.d("getTodaysInfoReceiver", "Got message: " + message);
			stopPD();
			if (message == 1) {
				// The route is saved together with today's date, so haveRouteId accepts it only
				// for the rest of this day.
				setSharedPrefs(routeid, company, bus, person);
				onResume();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = getApplicationContext();
		// Both identifiers go to HttpData with every request it builds.
		imei = getImei(); androidId = getAndroiId();
		db = new DriverDB(context);
		httpData = new HttpData(context, imei, androidId);
		initViews();
	}
	
	private void initViews(){
		btn_get_data = (Button) findViewById(R.id.btn_get_data);
		// All three buttons start disabled; onResume and initMp3 enable the ones whose action
		// currently applies.
		btn_get_data.setEnabled(false);
		btn_get_mp3 = (Button) findViewById(R.id.btn_get_mp3);
		btn_get_mp3.setEnabled(false);
		btn_send_data = (Button) findViewById(R.id.btn_send_data);
		btn_send_data.setEnabled(false);
		txt_have_data = (TextView) findViewById(R.id.txt_have_data);
		lbl_todays_route = (TextView)findViewById(R.id.lbl_todays_route);
		pb_get_mp3 = (ProgressBar) findViewById(R.id.pb_get_mp3);
		pb_get_mp3.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getSharedPrefs();
		// A stored route that was saved on an earlier day counts as unknown.
		if(haveRouteId()){
			lbl_todays_route.setText(db.getRoadName(String.valueOf(route_id)));
		} else lbl_todays_route.setText(getString(R.string.route_unknown));
		// When stored data is current, only the audio files are checked; otherwise the screen
		// offers a sync and explains whether data is missing or an update exists.
		if(db.haveData() && !newDataVer()){
			initMp3();
		} else {
			//get data from server
			haveData = 0;
			btn_get_data.setEnabled(true);
			txt_have_data.setVisibility(View.VISIBLE);
			txt_have_data.setText(getString(R.string.data_not_available));
			if(newDataVer()) txt_have_data.setText(getString(R.string.data_update_available));
			// The receivers call onResume directly, so registering again is skipped while registered.
			if (!brStarted) {
				LocalBroadcastManager.getInstance(this).registerReceiver(busStationReceiver,
						new IntentFilter("getBusStations"));
				LocalBroadcastManager.getInstance(this).registerReceiver(getRoutesReceiver,
						new IntentFilter("getRoutes"));
			}
			brStarted = true;
		}
		// Sending is offered whenever unsent location rows remain in the database.
		if(db.getLocationRowCount() > 0){
			btn_send_data.setEnabled(true);
		}
	}
	
	private boolean newDataVer(){
		String dv = db.getSettingByName("dataver"),
				dvold = db.getSettingByName("dataverold");
		// An empty dataver means the server reported no version, so no update. Otherwise an update
		// exists only when it differs from dataverold: dv "5" with dvold "4" gives true.
		if (dv.length() == 0 || dv.equals(dvold)) return false;
		return true;
	}
	
	private void initMp3() {
		// Audio files are counted by name, as those containing "this_" or "next_", and compared
		// with the number the database expects.
		int mp3count = getMp3Count("this_");
		mp3count = mp3count + getMp3Count("next_");
		int total = db.countMp3s();
		Log.d("MP3", mp3count + "/" + total);
		if(total > mp3count){
			txt_have_data.setText(getString(R.string.mp3_not_available));
			btn_get_mp3.setEnabled(true);
			pb_get_mp3.setVisibility(View.VISIBLE);
			// The total is greater than the file count here, so it is at least 1 and the division
			// is defined: 30 files of 120 gives 25 percent.
			pb_get_mp3.setProgress(mp3count *100 / total);
		} else {
			txt_have_data.setText(getString(R.string.data_available));			
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets the next onResume register the sync receivers again.
		if(brStarted){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(busStationReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getRoutesReceiver);
			brStarted = false;
		}
		if(brMp3Started) LocalBroadcastManager.getInstance(this).unregisterReceiver(getMp3sReceiver);
		if(brTodayStarted) LocalBroadcastManager.getInstance(this).unregisterReceiver(getTodaysInfoReceiver);
		if(brUploadStarted) LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadLocation);
	}

	private void getSharedPrefs(){
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// The defaults, 0 and an empty date, make haveRouteId report no route.
		route_id = sharedPrefs.getInt(ROUTEID, 0);
		routedate = sharedPrefs.getString(ROUTEDATE, "");
		Log.d("DRIVER", "PREFS: route_id=" + route_id +", routedate=" + routedate);
	}
	
	protected void setSharedPrefs(int routeid, String company, String bus, String person) {
        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt(ROUTEID, routeid);
        editor.putString(ROUTEDATE, getCurrentDate());
        editor.putString(COMPANY, company);
        editor.putString(BUSNAME, bus);
        editor.putString(PERSON, person);
        // commit writes at once, so the onResume that follows in the receiver reads the new
        // values.
        editor.commit();
    }
	
	private void enableButtons(){
		stopPD();
		btn_get_data.setEnabled(false);
		txt_have_data.setText(getString(R.string.data_has_download));
		//save sync data version
		Setting s = new Setting("dataverold", db.getSettingByName("dataver"));
		db.addOrUpdateSetting(s);
	}

	//runs when push button get data
	public void getData(View view) {
		if (isInternetOn()) {
			startPD();
			// The counter restarts before the two requests run; each success adds 1, and the
			// second one finishes the sync.
			haveData = 0;
			httpData.getBusStations();
			httpData.getRoutes();
		} else {
			Toast.makeText(context, R.string.not_connected_to_internet, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void updateTodaysRoute(View view){
		if (isInternetOn()) {
			startPD();
			LocalBroadcastManager.getInstance(this).registerReceiver(getTodaysInfoReceiver,
					new IntentFilter("getTodaysRoute"));
			// The flag lets onPause unregister this receiver when the activity leaves the screen.
			brTodayStarted = true;
			httpData.getTodaysInfo();
		} else {
			Toast.makeText(context, R.string.not_connected_to_internet, Toast.LENGTH_SHORT).show();
		}
	}
	
	//Runs when push button get mp3 data
	public void getMp3(View view){
		if (isInternetOn()) {
			pb_get_mp3.setVisibility(View.VISIBLE);
			LocalBroadcastManager.getInstance(this).registerReceiver(getMp3sReceiver,
					new IntentFilter("getMp3s"));
			// The button stays disabled while files download; the receiver re-enables it only on
			// an index of 0 or below.
			btn_get_mp3.setEnabled(false);
			brMp3Started = true;
			httpData.getMp3Data();
		} else {
			Toast.makeText(context, R.string.not_connected_to_internet, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendDataManually(View view) {
		startPD();
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadLocation,
				new IntentFilter("uploadLocation"));
		brUploadStarted = true;
		httpData.uploadLocation();
	}
	
	private void toast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	private int getMp3Count(final String mp3) {
		File[] listFile = null;
		int file_count = 0;
		// Files are looked for in a UBBus folder inside the public Downloads directory.
		File mediaDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"UBBus");
		if (mediaDir.isDirectory()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.contains(mp3);
				}
			};
			// listFiles returns null on an I/O error, which leaves the count at 0.
			listFile = mediaDir.listFiles(filter);
		}
		if (listFile != null) {
			file_count = listFile.length;
		}
		return file_count;
	}

	private void startPD() {
		// A new dialog is built on each call; it cannot be cancelled, so it stays until a receiver
		// calls stopPD.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.uploading_data));
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();
	}

	private void stopPD() {
		// The null check makes repeated calls harmless, for example when both sync requests fail
		// and each receiver calls stopPD.
		if (pd != null) {
			try {
				pd.dismiss();
				pd = null;
			} catch (Exception e) {
			}
		}
	}

	private boolean haveRouteId() {
		// A route id saved on any earlier day fails the date comparison and is treated as missing.
		if (route_id > 0 && routedate.equals(getCurrentDate())) return true;
		else return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	//get phone imei
	public String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = telephonyManager.getDeviceId();
		// getDeviceId can return null, for example on devices without telephony, so callers
		// receive an empty string instead.
		if (device_id == null)
			device_id = "";
		return device_id;
	}

	// get AndroiId
	public String getAndroiId() {
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return androidId.toString();
	}
	
	private boolean isInternetOn() {
		ConnectionDetector cd = new ConnectionDetector(context);
		// Check if Internet present
		return cd.isConnectingToInternet();
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getCurrentDate() {
		// The yyyyMMdd form gives one string per calendar day, which is compared with the stored
		// ROUTEDATE.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}
}
