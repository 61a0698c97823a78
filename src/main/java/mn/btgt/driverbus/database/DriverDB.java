/*
 * Stores bus stops (points), routes (roads), vehicles, areas, recorded GPS fixes and name/value
 * settings in one SQLite file, and turns rows into Place, Road, Point, LatLng and LocationRow
 * objects. Almost every method opens the database through the helper, runs one query or write and
 * closes it before returning. Some methods call others that do the same, such as
 * getEndPointByRoadId with getPlaceName, or the ordered getPointsByRoad with getPointById. Routes
 * point at stops through comma-separated id strings and store their lines as "lat,lng|lat,lng"
 * text, and the updown argument picks the up (0) or down (any other value) variant.
 */
package mn.btgt.driverbus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every row reader below maps columns by position, for example getString(1) for name, so the
 * column order in each CREATE TABLE is part of the contract; adding or reordering a column there
 * means updating each reader of that table.
 */
public class DriverDB extends SQLiteOpenHelper {

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and recreates every table empty.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "navigatordb.db";
	public static final String TABLE_VEHICLE = "vehicles";
	public static final String TABLE_POINT = "points";
	public static final String TABLE_AREA = "areas";
	public static final String TABLE_ROAD = "roads";
	public static final String TABLE_LOCATION = "locations";
	public static final String TABLE_SETTINGS = "settings";

	/**
	 * Column names shared by several tables; the points, roads and locations tables also use
	 * literal names such as this_mp3, uppoints and time, which appear as plain strings throughout
	 * the class.
	 */
	public static final String _ID = "_id";
	public static final String STATUS = "status";
	public static final String NAME = "name";
	/**
	 * Only the areas table has this column, and updateByStatusKey filters on it.
	 */
	public static final String KEY = "key";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String DESC = "desc";
	public static final String EXTRA = "extra";
	public static final String COLOR = "color";
	public static final String SIZE = "size";
	public static final String POINTS = "points";
	public static final String VALUE = "value";

	public DriverDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Vehicles, areas and locations use AUTOINCREMENT ids, while points and roads use plain
		// INTEGER PRIMARY KEY so that addPoint and addRoad can store the id the caller passes.
		String CREATE_VEHICLES = "CREATE TABLE " + TABLE_VEHICLE + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT,"
				+ STATUS + " INTEGER," + EXTRA + " TEXT); ";
		// Column positions 0 to 8: _id, name, desc, lat, lng, status, this_mp3, next_mp3, extra,
		// as read by getAllPoints, getPointsByRoad and getPointById.
		String CREATE_POINTS = "CREATE TABLE " + TABLE_POINT + " (" + _ID
				+ " INTEGER PRIMARY KEY, " + NAME + " TEXT," + DESC + " TEXT,"
				+ LAT + " DOUBLE," + LNG + " DOUBLE," + STATUS + " INTEGER,"
				+ "this_mp3" + " TEXT," + "next_mp3" + " TEXT," + EXTRA
				+ " TEXT );";
		String CREATE_AREAS = "CREATE TABLE " + TABLE_AREA + " (" + _ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT,"
				+ KEY + " TEXT," + DESC + " TEXT," + COLOR + " TEXT," + SIZE
				+ " TEXT," + POINTS + " TEXT," + STATUS + " INTEGER," + EXTRA
				+ " TEXT );";
		// Positions 0 to 11. upstation and downstation hold comma-separated point ids, uppoints
		// and downpoints hold "lat,lng|lat,lng" text, and startpoint and endpoint hold point ids
		// that getPlaceName resolves to names.
		String CREATE_ROADS = "CREATE TABLE " + TABLE_ROAD + " (" + _ID
				+ " INTEGER PRIMARY KEY, " + NAME + " TEXT," + COLOR
				+ " TEXT," + SIZE + " TEXT," + POINTS + " TEXT,"
				+ "uppoints TEXT," + "downpoints TEXT," + "upstation TEXT,"
				+ "downstation TEXT," + "startpoint INTEGER,"
				+ "endpoint INTEGER," + STATUS + " INTEGER);";
		// Positions 0 to 7 as read by getAllLocations. The increasing AUTOINCREMENT ids let
		// deleteLocations remove everything up to a given id.
		String CREATE_LOCATION = "CREATE TABLE " + TABLE_LOCATION + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + LAT
				+ " DOUBLE," + LNG + " DOUBLE," + "time LONG,"
				+ "speed FLOAT," + "accuracy FLOAT," + "altitude DOUBLE,"
				+ "battery INTEGER );";
		// name is the primary key, so db.replace in addOrUpdateSetting overwrites the existing row
		// for a name instead of adding a second one.
		String CREATE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " "
				+ "(name TEXT PRIMARY KEY, " + VALUE + " TEXT );";

		// SQLiteOpenHelper runs onCreate inside a transaction, so if one statement throws, none of
		// the tables are kept.
		db.execSQL(CREATE_VEHICLES);
		db.execSQL(CREATE_POINTS);
		db.execSQL(CREATE_AREAS);
		db.execSQL(CREATE_ROADS);
		db.execSQL(CREATE_LOCATION);
		db.execSQL(CREATE_SETTINGS);
		Log.d("DBBB", "created");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped whatever oldVersion is, so all stored routes, stops, locations
		// and settings are lost and haveData returns false until the data is inserted again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AREA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROAD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		db.setVersion(newVersion);
		Log.d("DBB", "" + newVersion);
		onCreate(db);

	}

	/**
	 * Inserts with the caller's id. insertOrThrow throws SQLException when a row with that _id
	 * already exists, so reloading the stops needs the table emptied first, for example with
	 * truncate(TABLE_POINT).
	 */
	public void addPoint(Place pointItem) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, pointItem.get_id());
		values.put(NAME, pointItem.get_name());
		values.put(DESC, pointItem.get_desc());
		values.put(LAT, pointItem.get_lat());
		values.put(LNG, pointItem.get_lng());
		values.put(STATUS, pointItem.get_status());
		values.put("this_mp3", pointItem.get_thismp3());
		values.put("next_mp3", pointItem.get_nextmp3());
		values.put(EXTRA, pointItem.get_extra());
		db.insertOrThrow(TABLE_POINT, null, values);
		db.close();

	}

	/**
	 * Stores the station and point strings as given; getStationsByRoad, getRoutePointsByRoad and
	 * getUpDownPointsByBoad later split them by "," and "|", so they must arrive in those formats.
	 */
	public void addRoad(Road roadItem) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_ID, roadItem.get_id());
		values.put(NAME, roadItem.get_name());
		values.put(COLOR, roadItem.get_color());
		values.put(SIZE, roadItem.get_size());
		values.put(POINTS, roadItem.get_points());

		values.put("uppoints", roadItem.get_uppoints());
		values.put("downpoints", roadItem.get_downpoints());

		values.put("upstation", roadItem.get_upstation());
		values.put("downstation", roadItem.get_downstation());

		values.put("startpoint", roadItem.get_startpoint());
		values.put("endpoint", roadItem.get_endpoint());

		values.put(STATUS, roadItem.get_status());
		db.insertOrThrow(TABLE_ROAD, null, values);
		db.close();

	}

	// Getting all points
	public List<Place> getAllPoints() {
		// Rows come back sorted by name; an empty table gives an empty list.
		List<Place> pointList = new ArrayList<Place>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_POINT
				+ " ORDER BY name ASC ";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Place pointItem = new Place();

				pointItem.set_id(cursor.getInt(0));
				pointItem.set_name(cursor.getString(1));
				pointItem.set_desc(cursor.getString(2));
				pointItem.set_lat(cursor.getDouble(3));
				pointItem.set_lng(cursor.getDouble(4));
				pointItem.set_status(cursor.getInt(5));
				pointItem.set_thismp3(cursor.getString(6));
				pointItem.set_nextmp3(cursor.getString(7));
				pointItem.set_extra(cursor.getString(8));

				// Adding point to list
				pointList.add(pointItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// return point list
		return pointList;
	}

	/**
	 * Splices the stored station string straight into an IN clause: upstation "12,7,30" becomes
	 * WHERE _id IN (12,7,30). The rows come back in whatever order SQLite returns them, not in
	 * route order, and an id repeated in the string yields one row.
	 */
	public List<Place> getPointsByRoad(int route_id, int updown) {
		List<Place> pointList = new ArrayList<Place>();

		String selectQuery = "SELECT * FROM " + TABLE_POINT + " WHERE " + _ID
				+ " IN (" + getStationsByRoad(route_id, updown) + ")";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Place pointItem = new Place();

				pointItem.set_id(cursor.getInt(0));
				pointItem.set_name(cursor.getString(1));
				pointItem.set_desc(cursor.getString(2));
				pointItem.set_lat(cursor.getDouble(3));
				pointItem.set_lng(cursor.getDouble(4));
				pointItem.set_status(cursor.getInt(5));
				pointItem.set_thismp3(cursor.getString(6));
				pointItem.set_nextmp3(cursor.getString(7));

				pointItem.set_extra(cursor.getString(8));

				// Adding point to list
				pointList.add(pointItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// return point list
		return pointList;
	}

	/**
	 * Keeps the stored route order by fetching each id in turn with getPointById, which opens and
	 * closes the database once per stop. A repeated id appears twice, and an id with no matching
	 * row adds an empty Place instead of being skipped; an empty station string splits to [""] and
	 * adds one such empty Place.
	 */
	public List<Place> getPointsByRoad(int route_id, int updown,
			boolean ordered) {
		List<Place> pointList = new ArrayList<Place>();

		// Looks up each station in the road's stored order
		String[] ids = getStationsByRoad(route_id, updown).split(",");
		for (int i = 0; i < ids.length; i++)
			pointList.add(getPointById(ids[i]));

		return pointList;
	}

	/**
	 * Returns the raw comma-separated station id string for one direction of a route, or "" when
	 * no road has that id.
	 */
	public String getStationsByRoad(int route_id, int updown) {
		String up = "", down = "";
		String selectQuery = "SELECT upstation, downstation FROM "
				+ TABLE_ROAD + " WHERE " + _ID + "=" + route_id;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				up = cursor.getString(0);
				down = cursor.getString(1);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// updown 0 keeps upstation; any other value, such as 1 or -1, returns downstation.
		if (updown != 0)
			up = down;
		return up;
	}

	/**
	 * Same lookup as getStationsByRoad but returns the "lat,lng|lat,lng" line text from uppoints
	 * or downpoints.
	 */
	public String getRoutePointsString(int route_id, int updown) {
		String up = "", down = "";
		String selectQuery = "SELECT uppoints, downpoints FROM " + TABLE_ROAD
				+ " WHERE " + _ID + "=" + route_id;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				up = cursor.getString(0);
				down = cursor.getString(1);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		if (updown != 0)
			up = down;
		return up;
	}

	/**
	 * Splits on "|" and then ",": "47.91,106.92|47.92,106.93" gives two Points. Parsing stops at
	 * the first pair that fails, keeping the points already added; an empty string fails on the
	 * first pair and gives an empty list.
	 */
	public List<Point> getRoutePointsByRoad(int route_id, int updown,
			boolean ordered) {
		List<Point> pointList = new ArrayList<Point>();

		// Points are stored as "lat,lng|lat,lng|..."
		String[] pairs = this.getRoutePointsString(route_id, updown).split(
				"\\|");
		try {
			for (int i = 0; i < pairs.length; i++) {
				String[] tmp = pairs[i].split(",");
				Point p = new Point(Double.parseDouble(tmp[0]),
						Double.parseDouble(tmp[1]));
				pointList.add(p);
			}
		} catch (Exception e) {

		}

		return pointList;
	}

	/**
	 * Same positional mapping as getRoadByKey, over every road sorted by name.
	 */
	public List<Road> getAllRoads() {
		List<Road> roadList = new ArrayList<Road>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_ROAD
				+ " ORDER BY name ASC ";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Road roadItem = new Road();
				roadItem.set_id(cursor.getInt(0));
				roadItem.set_name(cursor.getString(1));
				roadItem.set_color(cursor.getString(2));
				roadItem.set_size(cursor.getString(3));
				roadItem.set_points(cursor.getString(4));

				roadItem.set_uppoints(cursor.getString(5));
				roadItem.set_downpoints(cursor.getString(6));

				roadItem.set_upstation(cursor.getString(7));
				roadItem.set_downstation(cursor.getString(8));

				roadItem.set_startpoint(cursor.getInt(9));
				roadItem.set_endpoint(cursor.getInt(10));

				roadItem.set_status(cursor.getInt(11));
				// Adding road to list
				roadList.add(roadItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// return road list
		return roadList;
	}

	// Getting road
	public Road getRoadByKey(String roadId) {

		// When no row matches, the Road is returned as its constructor left it, so callers cannot
		// tell a missing road from an empty one by the return value alone.
		Road roadItem = new Road();

		String selectQuery = "SELECT  * FROM " + TABLE_ROAD + " WHERE "
				+ _ID + "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is bound as text; SQLite converts it for the INTEGER PRIMARY KEY comparison, so
		// "5" matches the road with id 5.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { roadId });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				roadItem.set_id(cursor.getInt(0));
				roadItem.set_name(cursor.getString(1));
				roadItem.set_color(cursor.getString(2));
				roadItem.set_size(cursor.getString(3));
				roadItem.set_points(cursor.getString(4));

				roadItem.set_uppoints(cursor.getString(5));
				roadItem.set_downpoints(cursor.getString(6));

				roadItem.set_upstation(cursor.getString(7));
				roadItem.set_downstation(cursor.getString(8));

				roadItem.set_startpoint(cursor.getInt(9));
				roadItem.set_endpoint(cursor.getInt(10));

				roadItem.set_status(cursor.getInt(11));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return roadItem;
	}

	// Deleting single vehicle
	public void delete_byID(int id) {
		// Only the vehicles table is touched.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_VEHICLE, _ID + "=" + id, null);
		db.close();
	}

	public void truncate(String tablename) {
		SQLiteDatabase db = this.getWritableDatabase();
		// An empty where clause makes SQLiteDatabase.delete omit WHERE, so every row goes; the
		// table and its AUTOINCREMENT counter remain.
		db.delete(tablename, "", null);
		db.close();
	}

	/**
	 * Deletes the location rows up to and including lastId, the highest id that an upload sent.
	 * Rows stored after that upload started keep their higher ids and stay.
	 */
	public void deleteLocations(int lastId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// With ids 1 to 10 stored and lastId 6, rows 1 to 6 are deleted and 7 to 10 remain.
		db.delete(TABLE_LOCATION, _ID + "<=?", new String[] { String.valueOf(lastId) });
		db.close();
	}

	public long getRowCount(String tablename) {
		SQLiteDatabase db = this.getReadableDatabase();
		// queryNumEntries runs SELECT COUNT(*) on the table.
		long row_count = DatabaseUtils.queryNumEntries(db, tablename);
		db.close();
		return row_count;
	}

	/**
	 * Maps _id to status for any table that has both columns (vehicles, points, areas, roads);
	 * locations and settings have no status column, so the query fails for them.
	 */
	public SparseIntArray getAllStatusById(String tablename) {

		SparseIntArray status_map = new SparseIntArray();
		String selectQuery = "SELECT " + _ID + "," + STATUS + " FROM "
				+ tablename;
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					status_map.put(cursor.getInt(0), cursor.getInt(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return status_map;
	}

	/**
	 * Keys are the _id values read as text, for example id 12 becomes "12"; the key column is not
	 * read.
	 */
	public HashMap<String, Integer> getAllStatusByKey(String tablename) {
		HashMap<String, Integer> status_map = new HashMap<String, Integer>();
		String selectQuery = "SELECT " + _ID + "," + STATUS + " FROM "
				+ tablename;
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					status_map.put(cursor.getString(0), cursor.getInt(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return status_map;
	}

	// Get status of a single row
	public int getStatusById(String tablename, String key_id) {
		// -1 is returned when no row has that id.
		int status = -1;
		String selectQuery = "SELECT " + STATUS + " FROM " + tablename
				+ " WHERE " + _ID + "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { key_id });
			if (cursor.moveToFirst()) {
				do {
					status = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return status;
	}

	/**
	 * The arrays are parallel: status[i] is written to the vehicle with id ids[i], so status needs
	 * at least ids.length entries. Each update runs on its own, so updates done before an
	 * exception stay applied.
	 */
	public void updateStatus(long[] ids, int[] status) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (int i = 0; i < ids.length; i++) {
			ContentValues values = new ContentValues();
			values.put(STATUS, status[i]);
			String strFilter = "_id=" + ids[i];
			db.update(TABLE_VEHICLE, values, strFilter, null);
		}

		db.close();
	}

	/**
	 * Single-row form of the update above, also on vehicles only.
	 */
	public void updateStatus(long id, int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATUS, status);
		String strFilter = "_id=" + id;
		db.update(TABLE_VEHICLE, values, strFilter, null);
		db.close();
	}

	/**
	 * Matches on the key column, which only the areas table has; any other table name fails with
	 * no such column.
	 */
	public void updateByStatusKey(String tablename, String key_id, int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(STATUS, status);
		String strFilter = "key=?";
		db.update(tablename, values, strFilter,
				new String[] { String.valueOf(key_id) });
		db.close();
	}

	public String getRoadName(String routeid) {
		// "" is returned when no road has that id.
		String name = "";
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_ROAD
				+ " WHERE _id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { routeid });
			if (cursor.moveToFirst()) {
				do {
					name = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return name;
	}

	/**
	 * Fills only id, name and the two station strings; the remaining fields stay as new Road()
	 * sets them. Integer.valueOf runs only after a row matched.
	 */
	public Road getRoadById(String routeid) {
		Road road = new Road();
		String selectQuery = "SELECT " + NAME + ", upstation, downstation FROM " + TABLE_ROAD
				+ " WHERE _id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { routeid });
			if (cursor.moveToFirst()) {
				do {
					road.set_id(Integer.valueOf(routeid));
					road.set_name(cursor.getString(0));
					road.set_upstation(cursor.getString(1));
					road.set_downstation(cursor.getString(2));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return road;
	}

	public Place getPointById(String point_id) {
		// An unmatched id returns an empty Place rather than null, which the ordered
		// getPointsByRoad passes on.
		Place point = new Place();
		String selectQuery = "SELECT  * FROM " + TABLE_POINT + " WHERE "
				+ _ID + "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db
					.rawQuery(selectQuery, new String[] { point_id });
			if (cursor.moveToFirst()) {
				do {
					point.set_id(cursor.getInt(0));
					point.set_name(cursor.getString(1));
					point.set_desc(cursor.getString(2));
					point.set_lat(cursor.getDouble(3));
					point.set_lng(cursor.getDouble(4));
					point.set_status(cursor.getInt(5));
					point.set_thismp3(cursor.getString(6));
					point.set_nextmp3(cursor.getString(7));
					point.set_extra(cursor.getString(8));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return point;
	}

	public String getPlaceName(int bus_stop_id) {
		// "" is returned when no stop has that id.
		String name = "";
		String selectQuery = "SELECT " + NAME + " FROM " + TABLE_POINT
				+ " WHERE _id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String
					.valueOf(bus_stop_id) });
			if (cursor.moveToFirst()) {
				do {
					name = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return name;
	}

	/**
	 * Reads the endpoint stop id and then resolves its name through getPlaceName, which reopens
	 * the database after this method has closed it. When the road is missing, endpoint stays 0 and
	 * the result is the name of stop 0 if one exists, otherwise "".
	 */
	public String getEndPointByRoadId(String routeid) {
		int endpoint = 0;
		String selectQuery = "SELECT endpoint FROM " + TABLE_ROAD
				+ " WHERE _id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { routeid });
			if (cursor.moveToFirst()) {
				do {
					endpoint = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return getPlaceName(endpoint);
	}

	/**
	 * Same as getEndPointByRoadId but for the startpoint column.
	 */
	public String getStartPointByRoadId(String routeid) {
		int startpoint = 0;
		String selectQuery = "SELECT startpoint FROM " + TABLE_ROAD
				+ " WHERE _id=?";
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null) {
			Cursor cursor = db.rawQuery(selectQuery, new String[] { routeid });
			if (cursor.moveToFirst()) {
				do {
					startpoint = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return getPlaceName(startpoint);
	}

	/**
	 * updown 0 reads uppoints, any other value downpoints. The text is split like in
	 * getRoutePointsByRoad, but returned as LatLng for the map, and the cursor stays open until
	 * parsing ends.
	 */
	public List<LatLng> getUpDownPointsByBoad(String routeid, int updown) {
		List<LatLng> points = new ArrayList<LatLng>();
		String value;
		if (updown == 0)
			value = "uppoints";
		else
			value = "downpoints";
		String pointslist = "";
		String selectQuery = "SELECT " + value + " FROM " + TABLE_ROAD

		+ " WHERE _id=?";

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, new String[] { routeid });
		if (cursor.moveToFirst()) {
			do {
				pointslist = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		try {
			// The length check returns an empty list for "" without parsing. A NULL column leaves
			// pointslist null, and the exception from length() is caught, so that also gives an
			// empty list.
			if (pointslist.length() > 0) {
				String[] str_temp = pointslist.split("\\|");
				for (int i = 0; i < str_temp.length; i++) {
					String[] ll_tmp = str_temp[i].split(",");
					LatLng ll = new LatLng(Double.parseDouble(ll_tmp[0]),
							Double.parseDouble(ll_tmp[1]));
					points.add(ll);
				}
			}
		} catch (Exception e) {

		}
		cursor.close();
		db.close();
		return points;
	}

	public boolean haveData() {
		boolean hasData = false;

		try {
			// Both tables need more than one row: a single road or a single stop still counts as
			// no data. Any exception, for example a missing table, leaves false.
			if (getRowCount(TABLE_ROAD) > 1 && getRowCount(TABLE_POINT) > 1) {
				hasData = true;
			}
		} catch (Exception e) {

		}

		return hasData;
	}

	/**
	 * The two DISTINCT queries run separately, so a file used as both this_mp3 and next_mp3
	 * appears twice in the list. NULL values and values of length 1 or less are skipped.
	 */
	public List<String> getMp3List() {
		List<String> mp3s = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT DISTINCT this_mp3 FROM points";
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Length must exceed 1, so "" and one-character names are skipped.
				if (cursor.getString(0) != null && cursor.getString(0).length() > 1)
					mp3s.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		selectQuery = "SELECT DISTINCT next_mp3 FROM points";
		cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				if (cursor.getString(0) != null && cursor.getString(0).length() > 1)
					mp3s.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		db.close();
		return mp3s;
	}

	public int countMp3s() {
		int count = 0;
		// COUNT(DISTINCT) ignores NULL but counts "" and one-character names, and counts a file
		// once per column. With this_mp3 values "a.mp3", "" and NULL, this_mp3 adds 2 here while
		// getMp3List adds 1.
		String selectQuery = "SELECT COUNT(DISTINCT this_mp3)+COUNT(DISTINCT next_mp3) FROM points";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				count = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * _id is left out so SQLite assigns the next AUTOINCREMENT id. Returns true only when
	 * insertOrThrow gives a row id; an exception is printed and gives false.
	 */
	public boolean addLocation(LocationRow lr) {
		long ret = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(LAT, lr.get_latitude());
		values.put(LNG, lr.get_longitude());

		values.put("time", lr.get_time());
		values.put("speed", lr.get_speed());
		values.put("accuracy", lr.get_accuracy());
		values.put("altitude", lr.get_altitude());
		values.put("battery", lr.get_battery());

		if (db != null)
			try {
				ret = db.insertOrThrow(TABLE_LOCATION, null, values);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		if (ret != -1)
			return true;
		else
			return false;
	}

	/**
	 * Rows come back oldest time first. If reading fails part way, the exception is logged and the
	 * rows read so far are still returned.
	 */
	public List<LocationRow> getAllLocations() {
		List<LocationRow> locationRowList = new ArrayList<LocationRow>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_LOCATION
				+ " ORDER BY time";

		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null)
			try {
				Cursor cursor = db.rawQuery(selectQuery, null);

				// looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
						LocationRow locationRow = new LocationRow();
						locationRow.set_id(cursor.getInt(0));
						locationRow.set_latitude(cursor.getDouble(1));
						locationRow.set_longitude(cursor.getDouble(2));
						locationRow.set_time(cursor.getLong(3));
						locationRow.set_speed(cursor.getFloat(4));
						locationRow.set_accuracy(cursor.getFloat(5));
						locationRow.set_altitude(cursor.getDouble(6));
						locationRow.set_battery(cursor.getInt(7));
						// Adding location to list
						locationRowList.add(locationRow);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				Log.d("DB", "db busy");
				e.printStackTrace();
			}
		db.close();

		// return location list
		return locationRowList;
	}

	/**
	 * Sorting ascending with LIMIT returns the num earliest fixes: with 200 rows and num 50, the
	 * 50 oldest by time. A negative num means no limit in SQLite.
	 */
	public List<LocationRow> getLastNLocations(int num) {
		List<LocationRow> locationRowList = new ArrayList<LocationRow>();
		String selectQuery = "SELECT  * FROM " + TABLE_LOCATION
				+ " ORDER BY time LIMIT " + num;

		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null)
			try {
				Cursor cursor = db.rawQuery(selectQuery, null);
				// looping through all rows and adding to list
				if (cursor.moveToFirst()) {
					do {
						LocationRow locationRow = new LocationRow();
						locationRow.set_id(cursor.getInt(0));
						locationRow.set_latitude(cursor.getDouble(1));
						locationRow.set_longitude(cursor.getDouble(2));
						locationRow.set_time(cursor.getLong(3));
						locationRow.set_speed(cursor.getFloat(4));
						locationRow.set_accuracy(cursor.getFloat(5));
						locationRow.set_altitude(cursor.getDouble(6));
						locationRow.set_battery(cursor.getInt(7));
						// Adding location to list
						locationRowList.add(locationRow);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				Log.d("DB", "db busy");
				e.printStackTrace();
			}
		db.close();

		// return location list
		return locationRowList;
	}

	public long getLocationRowCount() {
		// -2 is returned when the count query throws.
		long row_count = -2;
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null)
			try {
				row_count = DatabaseUtils.queryNumEntries(db, TABLE_LOCATION);
			} catch (Exception e) {
			}
		return row_count;
	}

	// Adding a new key value
	public void addOrUpdateSetting(Setting s) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(NAME, s.get_name());
		values.put(VALUE, s.get_value());
		// Inserting or replacing row
		db.replace(TABLE_SETTINGS, null, values);
		db.close(); // Closing database connection
	}

	// Getting a setting by name
	public String getSettingByName(String setting_name) {
		// "" is returned when no setting has that name; a stored NULL value comes back as null.
		String value = "";
		String selectQuery = "SELECT value FROM " + TABLE_SETTINGS
				+ " WHERE name=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { setting_name });
		if (cursor.moveToFirst()) {
			do {
				value = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return value;

	}

}
