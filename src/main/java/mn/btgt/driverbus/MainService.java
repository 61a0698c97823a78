/*
 * Runs as a sticky foreground service that receives high-accuracy location fixes, stores each fix
 * in a local database and in shared preferences, and starts an upload when none is in flight. From
 * the route's point lists it works out the direction of travel by comparing nearest-point indexes
 * between a baseline fix and later fixes. It then tracks the previous and next station on that
 * direction's station list. When the previous station changes, it updates the ongoing notification
 * and broadcasts the next station's name, and near stations it plays audio files from a folder
 * under public Downloads. Battery broadcasts update the stored level and stop the service below 3,
 * and a local "uploadLocation" broadcast clears the in-flight upload flag.
 */
package mn.btgt.driverbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.util.List;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.LocationRow;
import mn.btgt.driverbus.database.Place;
import mn.btgt.driverbus.database.Point;

public class MainService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
													GooglePlayServicesClient.OnConnectionFailedListener,
													LocationListener{
	/**
	 * Preference file holding the latest fix and battery level, written by setSPLocation.
	 */
	protected static final String SHARED_PREF_LOCATION = "driverbus_location_preferences";
	/**
	 * Preference file holding road, previous station, next station and direction, written by
	 * setSPBusStop under the ROAD to UPDOWN keys below.
	 */
	protected static final String SHARED_PREFS_DATA_NAME = "driverbus_data_preferences";
	/**
	 * Preference file read once at start for the route id stored under ROUTEID.
	 */
	protected static final String SHARED_PREFS_NAME = "driverbus_preferences";
	protected static final String PREF_LAT = "lat";
	protected static final String PREF_LONG = "long";
	protected static final String PREF_ACCURACY = "accuracy";
	protected static final String PREF_ALTITUDE = "altitude";
	protected static final String PREF_SPEED = "speed";
	protected static final String PREF_TIME = "time";
	protected static final String PREF_BATTERY = "battery_level";
	protected static final String ROUTEID = "routeid";
	protected static final String ROUTEDATE = "routedate";

	protected static final String ROAD = "road";
	protected static final String PREV = "prev";
	protected static final String NEXT = "next";
	protected static final String UPDOWN = "updown";
	

	NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyMgr;
	int mNotificationId = 1;

	/**
	 * Asks for a fix at most every 5 seconds and only after at least 5 metres of movement; it is
	 * registered in onConnected.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
				.setInterval(5000)       // 5 seconds
				.setFastestInterval(5000)// 5 seconds  
				.setSmallestDisplacement(5f)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * These two flags stage onLocationChanged: the first accurate fix only seeds lastLocation, the
	 * next moved fix becomes the direction baseline, and later fixes do the tracking.
	 */
	boolean gotLastLoc = false;
	boolean gotFirstLoc = false;
	/**
	 * -1 until the direction is known, 0 selects the up lists and 1 the down lists;
	 * checkAudioDistance can flip it at the end of a line.
	 */
	int updown = -1;

	int current_road_id;
	Location myLocation, lastLocation, nextLocation;
	Location firstLocation;
	Location secondLocation;
	/**
	 * Last previous-station index that was broadcast, so sendBroadcast runs only when it changes.
	 */
	int prev_station_index_old = -1;
	int prev_station_index = -1;
	int next_station_index = -1;
	/**
	 * The _old pair comes from the baseline fix and the other pair from the current fix;
	 * findUpDown compares their indexes.
	 */
	PointDistance near_up_old, near_down_old;
	PointDistance near_up, near_down;
	
	List<Place> upstations;
	List<Place> downstations;
	List<Point> uppoints;
	List<Point> downpoints;
	
	HttpData httpData;
	/**
	 * Stays 0 until the first battery broadcast; sendLocation stores -1 in that case.
	 */
	int battery_level;
	String imei;
	String androidId;
	Context context;
	
	private LocationClient mLocationClient;
	DriverDB db;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SERC", "Service STARTED");
		// The client is created once, and updates are only requested from onConnected after this
		// connect succeeds.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		startNotification();
		// Must run before the database queries below, which use current_road_id (0 when no route
		// was saved).
		getSharedPrefs();
		media_path = getOutputMediaDir();
		context = getApplicationContext();
		imei = getImei();
		androidId = getAndroiId();
		db = new DriverDB(getApplicationContext());
		httpData = new HttpData(context, imei, androidId);
		// The second argument picks the direction, 0 for up and 1 for down, matching the values of
		// updown.
		upstations = db.getPointsByRoad(current_road_id, 0, true);
		downstations = db.getPointsByRoad(current_road_id, 1, true);
		uppoints = db.getRoutePointsByRoad(current_road_id, 0, true);
		downpoints = db.getRoutePointsByRoad(current_road_id, 1, true);
		Log.d("POINTS", "UP:"+uppoints.size()+", DN:"+downpoints.size());
		// Battery-changed is a sticky broadcast, so the receiver gets the current level right
		// after registering.
		registerReceiver(batteryBroadcast, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadLocation, new IntentFilter("uploadLocation"));
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * commit writes synchronously, so readers see the new stop state as soon as this returns.
	 */
	protected void setSPBusStop(int routeid, int prev, int next, int updown) {
		SharedPreferences settings =
			    getSharedPreferences(SHARED_PREFS_DATA_NAME, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putInt(ROAD, routeid);
			    editor.putInt(PREV, prev);
			    editor.putInt(NEXT, next);
			    editor.putInt(UPDOWN, updown);
			    editor.commit();
	}

	/**
	 * Latitude and longitude are stored as strings because SharedPreferences has no double type
	 * and a float would lose precision.
	 */
	protected void setSPLocation(Location loc) {
		SharedPreferences settings =
		    getSharedPreferences(SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_LAT, String.valueOf(loc.getLatitude()));
		editor.putString(PREF_LONG, String.valueOf(loc.getLongitude()));
		editor.putLong(PREF_TIME, loc.getTime());
		editor.putFloat(PREF_SPEED, loc.getSpeed());
		editor.putFloat(PREF_ACCURACY, loc.getAccuracy());
		editor.putInt(PREF_BATTERY, battery_level);
		editor.commit();
	}

	private void getSharedPrefs() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		current_road_id = settings.getInt(ROUTEID, 0);
	}

	/**
	 * The notification reopens MainActivity when tapped and is also used to put the service in the
	 * foreground.
	 */
	private void startNotification() {
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Driver Bus").setContentText(getString(R.string.driverbus_running));
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		
		Notification notif = mBuilder.build();
		// The ongoing and no-clear flags keep the user from dismissing it.
		notif.flags = notif.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNotifyMgr.notify(mNotificationId, notif);
		// The same id is used later in sendBroadcast, so updating the next-station text replaces
		// this foreground notification.
		startForeground(mNotificationId, notif);
	}
	
	/**
	 * Undoes the connection, foreground state and receivers set up in onStartCommand.
	 */
	@Override
	public void onDestroy() {
		Log.d("SERC", "ondestroy");
		mLocationClient.disconnect();
		stopForeground(true);
		unregisterReceiver(batteryBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadLocation);
	}
	
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
	}
	
	 /**
	  * Clears the in-flight flag set in sendLocation, so the next stored fix may start another
	  * upload.
	  */
	 private BroadcastReceiver uploadLocation = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("uploadLocation","uploaded new Location");
				sending = false;
			}
		};
	
	/**
	 * Reads the raw "level" extra without the scale extra, defaulting to 0; a level below 3 stops
	 * the service, which runs onDestroy.
	 */
	BroadcastReceiver batteryBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			battery_level = intent.getIntExtra("level", 0);
			Log.d("BATTERY", String.valueOf(battery_level));
			if (battery_level < 3) stop();
		}
	};

	/**
	 * Saves the stop state, then takes the next station's name from the list chosen by updown; for
	 * any other updown value the name stays empty.
	 */
	private void sendBroadcast(int prev, int next, int updown) {
		setSPBusStop(current_road_id, prev, next, updown);
		String next_name = "";
		if (updown == 0) {
			next_name = upstations.get(next).get_name();
		} else if (updown == 1) {
			next_name = downstations.get(next).get_name();
		}

		// The notification text becomes a fixed prefix followed by the next station's name.
		mBuilder.setContentText("Дараагийн буудал: "+next_name);
		Notification notif = mBuilder.build();
		notif.flags = notif.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mNotifyMgr.notify(mNotificationId, notif);
		Log.d("sender", "Broadcasting message");
		// Listeners receive the local action "newBusStop" with the name in the "nextstation"
		// extra.
		Intent intent = new Intent("newBusStop");
		// You can also include some extra data.
		intent.putExtra("nextstation", next_name);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	/**
	 * True while an upload is running; set in sendLocation and cleared by the uploadLocation
	 * receiver, so uploads do not overlap.
	 */
	boolean sending = false;
	private void sendLocation(Location loc) {
		LocationRow last_loc = new LocationRow(
				loc.getLatitude(),
				loc.getLongitude(),
				loc.getTime(),
				loc.getSpeed(),
				loc.getAccuracy(),
				loc.getAltitude(),
				battery_level==0?-1:battery_level
				);
		// Only fixes that the database accepts are saved to preferences, announced as
		// "newLocation" and uploaded.
		if (db.addLocation(last_loc)){
			Log.d("ADDDATA", last_loc.get_latitude()+"");
			setSPLocation(loc);
			Intent intent = new Intent("newLocation");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			if (!sending){
				sending = true;
				httpData.uploadLocation();
			} 
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			Log.d("LOCC", "accuracy: "+location.getAccuracy());
			// Fixes with an accuracy of 30 metres or worse are dropped without changing any state.
			if (location.getAccuracy() < 30 ) {
				myLocation = new Location(location);
				if (!gotLastLoc) {
					gotLastLoc = true;
					lastLocation = new Location(myLocation);
					toast("Last: "+lastLocation.getLatitude()+","+lastLocation.getLongitude()+"\nAcc: "+lastLocation.getAccuracy());
				} else if (!gotFirstLoc) {
					// A fix counts as movement only when both latitude and longitude differ, so a
					// change in one coordinate alone is ignored.
					if (lastLocation.getLatitude() != myLocation.getLatitude() && lastLocation.getLongitude() != myLocation.getLongitude()) {
						gotFirstLoc = true;
						lastLocation = new Location(myLocation);
						firstLocation = new Location(myLocation);
						sendLocation(myLocation);
						// Nearest route-point indexes at the baseline fix; they are never
						// refreshed and later fixes are compared against them.
						near_up_old = findNearestPointIndex(myLocation, 0);
						near_down_old = findNearestPointIndex(myLocation, 1);
						toast("First: "+firstLocation.getLatitude()+","+firstLocation.getLongitude()+"\nAcc: "+firstLocation.getAccuracy()+"\nnear_up_old:"+near_up_old.getIndex()+"\nnear_down_old:"+near_down_old.getIndex());
					}

				} else {
					if (lastLocation.getLatitude() != myLocation.getLatitude() && lastLocation.getLongitude() != myLocation.getLongitude()) {
						lastLocation = new Location(myLocation);
						sendLocation(myLocation);
						// The direction is retried on every moved fix until findUpDown returns 0
						// or 1.
						if (updown < 0) {
							near_up = findNearestPointIndex(myLocation, 0);
							near_down = findNearestPointIndex(myLocation, 1);
							updown = findUpDown();
						}
						if (updown > -1) {
							findPrevNext(myLocation, updown == 0?upstations:downstations);
							// No station within 10 km leaves both indexes at -1, so audio and
							// broadcast are skipped.
							if (next_station_index < 0) return;
							checkAudioDistance(myLocation, updown == 0?upstations:downstations);
							// For example, moving from between stations 3 and 4 to between 4 and 5
							// changes prev from 3 to 4 and sends one broadcast.
							if (prev_station_index != prev_station_index_old) {
								prev_station_index_old = prev_station_index;
								Log.d("SERC", "sending broadcast");
								sendBroadcast(prev_station_index, next_station_index, updown);
							}
						}
					}
				}
			}
		}
	}

	String media_path;
	/**
	 * Remember which station each announcement last played for, so each plays once per index
	 * change.
	 */
	int audio_prev = -1;
	int audio_next = -1;
	/**
	 * Plays the next station's nextmp3 while 100 to 200 m from the previous station, and its
	 * thismp3 while 20 to 100 m from the next station. For example, 150 m after leaving station 4,
	 * station 5's nextmp3 plays once.
	 */
	private void checkAudioDistance(Location myLoc, List<Place> stations) {
		Location next_location = new Location("nextloc");
		Location prev_location = new Location("prevloc");
		next_location.setLatitude(stations.get(next_station_index).get_lat());
		next_location.setLongitude(stations.get(next_station_index).get_lng());
		prev_location.setLatitude(stations.get(prev_station_index).get_lat());
		prev_location.setLongitude(stations.get(prev_station_index).get_lng());

		String thisfile = stations.get(next_station_index).get_thismp3();
		String nextfile = stations.get(next_station_index).get_nextmp3();
		if (audio_prev != prev_station_index && myLoc.distanceTo(prev_location) >100 && myLoc.distanceTo(prev_location) <200) {
			audio_prev = prev_station_index;
			playMp3(nextfile);
			// findPrevNext wraps next to 0 after the last station, so reaching that case flips
			// direction: abs(0-1)=1 and abs(1-1)=0, and tracking switches to the other list.
			if (next_station_index == 0) updown = Math.abs(updown-1);
		}
		if (audio_next != next_station_index && myLoc.distanceTo(next_location) >20 && myLoc.distanceTo(next_location) <100) {
			audio_next = next_station_index;
			playMp3(thisfile);
		}
	}

	/**
	 * Each call uses its own player, released on completion or on any failure; prepare blocks
	 * until the file is loaded.
	 */
	private void playMp3(String fileName) {
		toast("Playing MP3: "+media_path+"/"+fileName);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(media_path+"/"+fileName);
			Log.d("Playing MP3: ", media_path+"/"+fileName);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.prepare();
			mp.start();
		} catch(Exception e) {
			e.printStackTrace();
			mp.release();
		}
	}

	/**
	 * Resolves Downloads/UBBus without creating it; playMp3 reads files from this path.
	 */
	private String getOutputMediaDir() {
		File mediaDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "UBBus");
		return mediaDir.getAbsolutePath();
	}

	/**
	 * Decides whether the device is before or after the nearest station by comparing its distance
	 * to a neighbouring station with the gap between the two stations. This needs at least two
	 * stations and one of them within 10 km; without them both indexes become -1.
	 */
	private void findPrevNext(Location myloc, List<Place> stations){
		int near_station_ind = findNearestStationIndex(myloc, stations);
		if (near_station_ind < 0 || stations.size() < 2) {
			prev_station_index = next_station_index = -1;
			return;
		}
		Location loc_0 = new Location("loc0");
		Location loc_1 = new Location("loc1");
		loc_0.setLatitude(stations.get(near_station_ind).get_lat());
		loc_0.setLongitude(stations.get(near_station_ind).get_lng());
		// At the last station, being closer to the station before it than the gap between the two
		// means it is still ahead; otherwise it has been passed and next wraps to 0.
		if (near_station_ind == stations.size()-1) {
			loc_1.setLatitude(stations.get(near_station_ind-1).get_lat());
			loc_1.setLongitude(stations.get(near_station_ind-1).get_lng());
			if (myloc.distanceTo(loc_1) < loc_0.distanceTo(loc_1)){
				prev_station_index = near_station_ind-1;
				next_station_index = near_station_ind;
			} else {
				prev_station_index = near_station_ind;
				next_station_index = 0;
			}
		} else {
			loc_1.setLatitude(stations.get(near_station_ind+1).get_lat());
			loc_1.setLongitude(stations.get(near_station_ind+1).get_lng());
			// With stations at 0, 500 and 1000 m on a line and the device at 450 m, the nearest is
			// 1 and 550 > 500 gives prev 0, next 1; at 550 m, 450 < 500 gives prev 1, next 2.
			if (myloc.distanceTo(loc_1) > loc_0.distanceTo(loc_1)) {
				next_station_index = near_station_ind;
				// Before the first station, prev wraps to the last station.
				if (near_station_ind == 0) prev_station_index = stations.size()-1;
				else prev_station_index = near_station_ind-1;
			} else {
				prev_station_index = near_station_ind;
				next_station_index = near_station_ind+1;
			}
		}
	}

	/**
	 * Starting the minimum at 10000 metres means stations farther than 10 km never match, so it
	 * returns -1 for those and for an empty list; on a tie the earliest index wins.
	 */
	private int findNearestStationIndex(Location myloc, List<Place> stations) {
		int i_min = -1;
		float dis_min = 10000;
		Location loc = new Location("loc");
		for (int i = 0; i < stations.size(); i++) {
			Place ll = stations.get(i);
			loc.setLatitude(ll.get_lat());
			loc.setLongitude(ll.get_lng());
			float dis = myloc.distanceTo(loc);
			if (dis_min > dis){
				dis_min = dis;
				i_min = i;
			} 
		}
		return i_min;
	}

	/**
	 * Same search over the route points, using the up list for 0 and the down list for any other
	 * value; with no match it returns index -1 and distance 10000.
	 */
	private PointDistance findNearestPointIndex(Location myloc, int updown) {
		int i_min = -1;
		float dis_min = 10000;
		Location loc = new Location("loc");
		if (updown == 0) {
			for (int i = 0; i < uppoints.size(); i++) {
				Point p = uppoints.get(i);
				loc.setLatitude(p.get_lat());
				loc.setLongitude(p.get_lng());
				float dis = myloc.distanceTo(loc);
				if (dis_min > dis){
					dis_min = dis;
					i_min = i;
				} 
			}
		} else {  
			for (int i = 0; i < downpoints.size(); i++) {
				Point p = downpoints.get(i);
				loc.setLatitude(p.get_lat());
				loc.setLongitude(p.get_lng());
				float dis = myloc.distanceTo(loc);
				if (dis_min > dis){
					dis_min = dis;
					i_min = i;
				} 
			}
		}
		return new PointDistance(i_min, dis_min);
	}

	/**
	 * Up when the up-point index moved forward and the down index did not; down is the mirror
	 * case. The two cases exclude each other, so both or neither moving returns -1. For example,
	 * baseline up 10 and down 40, then up 12 and down 38, gives 0.
	 */
	private int findUpDown() {
		int tmp_updown = -1;
		if (near_up.getIndex() > near_up_old.getIndex() && near_down.getIndex() <= near_down_old.getIndex()) {
			tmp_updown = 0;
		} 
		if (near_down.getIndex() > near_down_old.getIndex() && near_up.getIndex() <= near_up_old.getIndex()) {
			tmp_updown = 1;
		}
		if (tmp_updown > -1) {
			toast("UPDOWN: "+tmp_updown);
		}
		return tmp_updown;
	}



	/**
	 * Pairs a route-point index with its distance in metres from findNearestPointIndex.
	 */
	private class PointDistance {
		int index;
		float distance;

		public PointDistance(int index, float distance) {
			this.index = index;
			this.distance = distance;
		}
		public int getIndex() {
			return index;
		}
		public float getDistance() {
			return distance;
		}

	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	/**
	 * Location updates start only once the client is connected and are delivered to
	 * onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.requestLocationUpdates(
				REQUEST,
				this);
	}

	@Override
	public void onDisconnected() {
	}

	private void toast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
	
	private void stop() {
		stopSelf();
	}

	
	/**
	 * Returns an empty string when the telephony service gives no device id.
	 */
	public String getImei() {
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		//get the IMEI code
		String device_id = telephonyManager.getDeviceId();
		Log.d("IMEI_CODE", String.valueOf(device_id));
		if ( device_id == null) {
			device_id = "";
		}
		return device_id;
	}
	
	public String getAndroiId() {
		// Reads the device's ANDROID_ID from secure settings.
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String tmp_android = androidId.toString();
		Log.d("ANDROID_ID", tmp_android);
		return tmp_android;
	}



	
}
