/*
 * Talks to a remote HTTP API for the driver app and keeps the local DriverDB in step with it. The
 * public get and upload methods build a POST parameter list and hand it to a GetData AsyncTask.
 * That task runs the request off the UI thread, then on the UI thread stores the returned JSON
 * rows and announces the result through a LocalBroadcastManager intent whose action names the
 * operation. Location upload sends all stored location rows in one string and deletes them only
 * after the server reports success. GetMp3Data downloads each media file listed in the database
 * that has no match in Downloads/UBBus, broadcasting progress after each name.
 */
package mn.btgt.driverbus;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import mn.btgt.driverbus.database.DriverDB;
import mn.btgt.driverbus.database.LocationRow;
import mn.btgt.driverbus.database.Place;
import mn.btgt.driverbus.database.Road;
import mn.btgt.driverbus.database.Setting;
import mn.btgt.library.ConnectionDetector;
import mn.btgt.library.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpData {
	Context context;
	DriverDB db;
	protected static final String SHARED_PREFS_NAME = "driverbus_preferences";
	protected static final String APP_NAME = "driverbus";	
	protected static final String ROUTEID = "routeid";
	protected static final String ROUTEDATE = "routedate";
	protected static final String UPDOWN = "updown";
	
	Intent intentRoutes;
	Intent intentBusStations;
	/**
	 * Set by collectTodaysRoute and copied into every broadcast from sendMessage; until such a
	 * response arrives routeid stays 0 and the strings stay null.
	 */
	int routeid = 0;
	int dataver;
	String company;
	String bus;
	String person;
	String routedate;
	
    String androidId;
    String imei;
	JSONParser j_parser;

	private static final String URL_GET_BUS_STOPS = "http://transit.example/api.php/point";
	private static final String URL_GET_ROUTES = "http://transit.example/api.php/route_all";
	private static final String URL_GET_TODAYS_ROUTE = "http://transit.example/api.php/myroute";
	private static final String URL_SEND_LOCATION = "http://transit.example/api.php/tracker";
	private static final String URL_GET_MEDIA = "http://transit.example/api.php/media";
	
	
	/**
	 * imei goes into every request and into the request hash, while androidId is added only for
	 * functionId 3 and 4.
	 */
	public HttpData(Context context, String imei, String androidId) 
	{
		this.context = context;
		this.imei = imei;
		this.androidId = androidId;
		this.db = new DriverDB(context);
		this.j_parser = new JSONParser();
		intentBusStations = new Intent("");
	}
	
	public void getBusStations()
	{
		getData(1, URL_GET_BUS_STOPS);
	}
	public void getRoutes()
	{
		getData(2, URL_GET_ROUTES);
	}
	public void getTodaysInfo()
	{
		getData(3, URL_GET_TODAYS_ROUTE);
	}
	public void uploadLocation()
	{
		getData(4, URL_SEND_LOCATION);
	}
	/**
	 * functionId picks both the extra parameters and the collector that handles the response, 1 to
	 * 4 matching the four wrappers above. Without a connection nothing is queued and only a toast
	 * is shown, so no broadcast follows.
	 */
	public void getData(int functionId, String url)
	{
		if (this.isConnectedToInternet()) 
		{
			
			
			int lastLocationId = 0;
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("imei", this.imei));
			// "time" must stay the second entry: GetData.doInBackground hashes params.get(1)
			// together with the imei.
			params.add(new BasicNameValuePair(
			"time", String.valueOf(System.currentTimeMillis())));
			if (functionId==3 || functionId==4)
			{
				params.add(new BasicNameValuePair("androidid", this.androidId));
			}
			// Each row becomes seven comma-separated fields (time, latitude, longitude, speed,
			// battery, accuracy, extra) and rows are joined by "|", so two rows give
			// "t1,...,x1|t2,...,x2" with rowcount 2. With no stored rows neither entry is added,
			// but the request is still sent.
			if (functionId==4)
			{
								
				StringBuilder sb = new StringBuilder();
				String prefix = "";
				List<LocationRow> locations = this.db.getAllLocations();
				if (locations.size()>0)
				{
				    for(LocationRow loc : locations){
				        sb.append(prefix);
				        sb.append(String.valueOf(loc.get_time())).append(",");
				        sb.append(String.valueOf(loc.get_latitude())).append(",");
				        sb.append(String.valueOf(loc.get_longitude())).append(",");
				        sb.append(String.valueOf(loc.get_speed())).append(",");
				        sb.append(String.valueOf(loc.get_battery())).append(",");
				        sb.append(String.valueOf(loc.get_accuracy())).append(",");
				        sb.append(String.valueOf(loc.get_extra()));
				        // The highest id in the batch is kept so that, once the server confirms,
				        // it can be passed to deleteLocations.
				        lastLocationId = Math.max(lastLocationId, loc.get_id());
				        
				        prefix = "|";
				    }
					params.add(new BasicNameValuePair("longstr", sb.toString()));				
					params.add(new BasicNameValuePair("rowcount", String.valueOf(locations.size())));
				}	
			}
			
			GetData c = new GetData(functionId, url);
			// Set before execute so that onPostExecute can read it.
			c.lastLocationId = lastLocationId;
			c.execute(params);
		}
		else
		{
			Toast.makeText(this.context, R.string.not_connected_to_internet, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * An unknown functionId leaves the action empty. The "message" extra is 1 for success and 0
	 * otherwise. The route fields are whatever the last today's-route response set.
	 */
	private void sendMessage(boolean success, int functionId) {
	    // We are going to send an Intent with the message action defined
		Log.d("sender", "Broadcasting message");
		String name="";
		switch (functionId) {
		case 1:
			name = "getBusStations";
			break;
		case 2:
			name = "getRoutes";
			break;
		case 3:
			name = "getTodaysRoute";
			break;

		case 4:
			name = "uploadLocation";
			break;	

		default:
			break;
		}
	    
	    Intent intent = new Intent(name);
	    
	    intent.putExtra("message", success ? 1 : 0);
	    intent.putExtra("routeid", routeid);
	    intent.putExtra("company", company);
	    intent.putExtra("bus", bus);
	    intent.putExtra("person", person);
	    // Broadcast it
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * The table is emptied first, so a row that fails JSON parsing stops the loop, keeps only the
	 * earlier rows and reports failure. An empty array also reports failure, because success turns
	 * true only after a row is added.
	 */
	private void collectBusStations(JSONArray data)
	{
		boolean success = false;
		Log.d("COLLECT BusStations", "" + data);
		db.truncate(DriverDB.TABLE_POINT);
		for (int i=0; i<data.length(); i++) {
			try {
				JSONObject row = data.getJSONObject(i);
				
				int my_id = row.getInt("id");
				Place new_point = new Place(	my_id, row.getString("name"), "", 
												row.getDouble("lat"), 
												row.getDouble("lng"),row.getString("t"), row.getString("n"));
			
				db.addPoint(new_point);
				success = true;	
			}
			catch (JSONException e) {
				e.printStackTrace();
				success = false;
				break;
			}
		}
		sendMessage(success, 1);
	}
	/**
	 * Same pattern as collectBusStations: the road table is emptied, and the first bad row stops
	 * the import and reports failure.
	 */
	private void collectRoutes(JSONArray data)
	{
		boolean success = false;
		Log.d("COLLECT Routes", "" + data);
		db.truncate(DriverDB.TABLE_ROAD);

		for (int i=0; i<data.length(); i++) {
			try {
				JSONObject row = data.getJSONObject(i);
				
				Road new_road = new Road(	row.getInt("id"),row.getString("name"),row.getString("color"), 
											row.getString("size"), 
											row.getString("up_points"), row.getString("down_points"),
											row.getString("busstops_up"), row.getString("busstops_down"),
											row.getInt("start_point"), 
											row.getInt("end_point"),1);
				db.addRoad(new_road);
				success = true;	
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
				break;
			}
		}
		sendMessage(success, 2);
	}
	
	/**
	 * Nothing is cleared here and each row overwrites the route fields, so the last row wins.
	 * dataver is read before it is updated, and dataverold is written only when no dataver was
	 * stored yet. On the first run both therefore hold the server value, and afterwards only
	 * dataver follows it.
	 */
	private void collectTodaysRoute(JSONArray data)
	{
		boolean success = false;
		Log.d("COLLECT Todays Route", "" + data);
		for (int i=0; i<data.length(); i++) {
			try {
				JSONObject row = data.getJSONObject(i);
				
				routeid = row.getInt("route_id");
				company = row.getString("company");
				bus = row.getString("bus");
				person = row.getString("person");
				dataver = row.getInt("dataver");
				Setting s = new Setting("dataver", String.valueOf(dataver));
				Setting s1 = new Setting("dataverold", String.valueOf(dataver));
				String dv = db.getSettingByName("dataver");
				
				db.addOrUpdateSetting(s);
				if (dv.length()==0)
				{
					db.addOrUpdateSetting(s1);
				}
				
				success = true;	
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
				break;
			}
		}
		sendMessage(success, 3);
	}
	
	/**
	 * success and data are written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs afterwards on the UI thread. The returned list is not the payload; it is only empty or
	 * null.
	 */
	public class GetData extends AsyncTask<List<NameValuePair>, Void, List<NameValuePair>> {
		boolean success = false;
		
		JSONArray data = null;
		String url="";
		int functionId;
		int lastLocationId;
		
		public GetData(int functionId, String url) {
			this.functionId = functionId;
			this.url = url;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
					
		}
	
		@Override
		protected List<NameValuePair> doInBackground(List<NameValuePair>... params) {
			
			// Making HTTP request
			List<NameValuePair> result = new LinkedList<NameValuePair>();
			try {
				// The signature sent with the request is the MD5 hex of the imei, a fixed
				// separator and the "time" value taken from the parameter list.
				String nuuts = MD5_Hash(imei+"-SALT-"+params[0].get(1).getValue());
				Log.d("POST: ", params[0].toString());
				JSONObject response = j_parser.makeHttpRequest(url, "POST", nuuts, APP_NAME, params[0]);
				Log.d("Response: ", response.toString());
				// Only message 1 counts as success; any other value, or an exception such as a
				// missing key, leaves success false.
				int message = response.getInt("message"); 
				
				Log.d("DATA Message", String.valueOf(message));
				if (message==1)
				{
					success = true;
					data = response.getJSONArray("data");
				}
				
			}
			catch (Exception e) {
				Log.d("SEND1", "error: " + e.toString());
				result = null;
			}
			return result;
	  }

		@Override
		protected void onPostExecute(List<NameValuePair> result) {
			if (success)
			{
				switch (functionId) {
				case 1:
					collectBusStations(data);
					break;
				case 2:
					collectRoutes(data);
					break;
				case 3:
					collectTodaysRoute(data);
					break;
				case 4:
					// Stored locations are deleted only here, after the server confirmed the
					// upload, so a failed upload leaves them to be sent again next time.
					db.deleteLocations(lastLocationId);
					sendMessage(true, functionId);
					break;						
				default:
					break;
				}
			}
			else
			{
				// On failure the same operation is still broadcast, with message 0, so listeners
				// always hear back.
				Toast.makeText(context, "Алдаа гарлаа!", Toast.LENGTH_SHORT).show();
				sendMessage(success, functionId);
			}
		}
	}
	
	
	
	
	
	
	/**
	* Downloads the mp3 files that are not yet stored locally.
	*/
	public void getMp3Data()
	{
		// The "name" entry is empty and is only logged by the task; each file request builds its
		// own parameters.
		if (this.isConnectedToInternet()) 
		{
			Log.d("INTERNET", "connected to internet");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("name", ""));
			GetMp3Data c = new GetMp3Data();
			c.execute(params);
		}
		else
		{
			Toast.makeText(this.context, "Интернетэд холбогдоогүй байна!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Sent after each listed name, whether it was downloaded or skipped, as index/total. The pair
	 * -2/-3 marks failure of the whole run.
	 */
	private void sendMp3BroadCast(int i, int total) {
	    // We are going to send an Intent with the message action defined
		Log.d("sender", "Broadcasting mp3 message: "+i+"/"+total);
		Intent intent = new Intent("getMp3s");
	    // Broadcast it
		intent.putExtra("index", i);
		intent.putExtra("total", total);
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Counts files in Downloads/UBBus whose name contains mp3 as a substring, so "a.mp3" also
	 * matches "ba.mp3". A missing folder gives 0.
	 */
	private int getMp3Count(final String mp3)
	{
		int file_count = 0;
		File[] listFile = null;
		final File mediaDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_DOWNLOADS), "UBBus");
		if (mediaDir.isDirectory()) {
			listFile = mediaDir.listFiles(new FilenameFilter() {		
				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains(mp3);
				}
			});
		}
		if (listFile != null) {
			file_count = listFile.length;
		}   
		return file_count;

	}
	
	/**
	 * Creates the folder if it does not exist and returns null when it cannot be created.
	 */
	private String getOutputMediaDir() {
	    File mediaDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_DOWNLOADS), "UBBus");
	    String dir = null;
	    if (mediaDir.exists() || mediaDir.mkdirs()) {
	     	dir = mediaDir.getAbsolutePath();
	    } else {
	        Log.d("BTGTManager", "failed to create directory");
	    }

	    return dir;
	}

	/**
	 * Both paths are made canonical, and a name that resolves outside the folder, such as
	 * "../x.mp3", yields null instead of a file.
	 */
	private File getMediaFile(String dir, String name) throws IOException {
		File base = new File(String.valueOf(dir)).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return target;
	}
	/**
	 * success starts true and only an exception clears it; the first exception ends the loop for
	 * all remaining names.
	 */
	public class GetMp3Data extends AsyncTask<List<NameValuePair>, Void, List<NameValuePair>> {
		boolean success = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
	
		@Override
		protected List<NameValuePair> doInBackground(List<NameValuePair>... params) {
			// Making HTTP request
			List<NameValuePair> result = new LinkedList<NameValuePair>();
			try {
				Log.d("GET: ", params[0].toString());
				List<String> mp3s = db.getMp3List();
				int i = 0;
				for (String mp3 : mp3s) {
					int file_count = getMp3Count(mp3);
					File outFile = null;
					// Only names with no matching file are fetched; the others go straight to the
					// progress broadcast.
					if (file_count == 0)
					{
						outFile = getMediaFile(getOutputMediaDir(), mp3);
						if (outFile == null)
						{
							Log.d("FileName", "skipped: " + mp3);
						}
					}
					if (outFile != null)
					{
						List<NameValuePair> mp3_params = new LinkedList<NameValuePair>();
						mp3_params.add(new BasicNameValuePair("imei", imei));
						mp3_params.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
						mp3_params.add(new BasicNameValuePair("name", mp3));
						// A null stream means nothing is written, but the name still counts as
						// processed.
						InputStream input = j_parser.makeHttpRequestFile(URL_GET_MEDIA, "POST", mp3_params);
						if (input != null) 
					    {
							FileOutputStream output = new FileOutputStream(outFile);
							Log.d("FileName", outFile.getPath());
							int count;
							byte data[] = new byte[4096];
							try {
								// Copies in 4096-byte chunks until read returns -1.
								while ((count = input.read(data)) != -1) {
									output.write(data, 0, count);
								}
							} catch (IOException e) {
								// A partial file would count as downloaded later, so it is removed.
								outFile.delete();
								throw e;
							} finally {
								output.close();
								input.close();
							}
					    }
					}
					i++;
					sendMp3BroadCast(i,mp3s.size());
				}
				
			}
			catch (Exception e) {
				Log.d("SEND1", "error: " + e.toString());
				success = false;
				result = null;
			}
			return result;
	  }

		@Override
		protected void onPostExecute(List<NameValuePair> result) {
			if (!success)
			{
				Toast.makeText(context, "Алдаа гарлаа!", Toast.LENGTH_SHORT).show();
				sendMp3BroadCast(-2, -3);
			}
		}
	}	
	
	/**
	 * BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a gives 31
	 * hex characters rather than 32.
	 */
	public static String MD5_Hash(String s) {
	    MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	    m.update(s.getBytes(),0,s.length());
	    return new BigInteger(1,m.digest()).toString(16);
	}
	
	private boolean isConnectedToInternet()
	{
		ConnectionDetector cd = new ConnectionDetector(context);
		//is internet connected?
		return cd.isConnectingToInternet();
		 
	}
	/**
	 * Starts from ANDROID_ID and, when it is longer than 15 characters, keeps characters 1 to 15;
	 * a 16-character id therefore loses its first character. A telephony device id of exactly 15
	 * characters replaces it.
	 */
	public String getImeiOrAndroiId() {
        String androidId = Settings.Secure.getString(
        		context.getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        String tmp_imei = androidId.toString();
        if (tmp_imei.length()>15)
        {
        	tmp_imei = tmp_imei.substring(1, 16);
        }
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = telephonyManager.getDeviceId();
        if (device_id != null && device_id.length() == 15)
        {
            tmp_imei = device_id;
        }

        return tmp_imei;
	}	
}
