/*
 * Exercises DriverDB under Robolectric: it stores stations, roads, status rows, location fixes and
 * settings, then reads them back through the query helpers. The tests expect each run to start
 * from an empty store. JUnit builds a new instance per test, so the db field opens a new DriverDB
 * on the application Robolectric supplies. Road rows carry station id lists and "lat,lng|lat,lng"
 * route strings for each direction, which the reads turn into ordered Place, Point and LatLng
 * lists.
 */
package mn.btgt.driverbus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriverDBTest {
	private final DriverDB db = new DriverDB(RuntimeEnvironment.getApplication());

	/**
	 * Stores four points with ids 1 to 4, named A to D, each 0.01 degrees further north. Each has
	 * the clips this_<id>.mp3 and next_<id>.mp3, giving eight clip names in all.
	 */
	private void addStations() {
		String[] names = { "A", "B", "C", "D" };
		for (int i = 0; i < names.length; i++) {
			db.addPoint(new Place(i + 1, names[i], "", 47.9 + i * 0.01, 106.9, "this_" + (i + 1) + ".mp3",
					"next_" + (i + 1) + ".mp3"));
		}
	}

	@Test
	public void stationsAndRoutesReadBackInStoredOrder() {
		addStations();
		db.addRoad(new Road(5, "R5", "#f00", "5", "47.9,106.9|47.92,106.91", "47.92,106.91|x,1|47.9,106.9",
				"3,1,2", "2,1", 3, 4, 1));

		// Direction 0 follows the sequence "3,1,2", so the names come back as C, A, B rather than
		// in id order. Direction 1 uses "2,1" and gives two points.
		List<Place> up = db.getPointsByRoad(5, 0, true);
		assertEquals("C", up.get(0).get_name());
		assertEquals("A", up.get(1).get_name());
		assertEquals("B", up.get(2).get_name());
		assertEquals("this_3.mp3", up.get(0).get_thismp3());
		assertEquals(2, db.getPointsByRoad(5, 1, true).size());
		// Direction 0's route string holds two well-formed pairs, so there are two points, the
		// second at longitude 106.91.
		List<Point> points = db.getRoutePointsByRoad(5, 0, true);
		assertEquals(2, points.size());
		assertEquals(106.91, points.get(1).get_lng(), 0);
		// Parsing stops at the first malformed pair.
		assertEquals(1, db.getRoutePointsByRoad(5, 1, true).size());
		// In direction 1, "47.92,106.91" is the only pair before the malformed "x,1", so one
		// LatLng comes back, at latitude 47.92.
		List<LatLng> down = db.getUpDownPointsByBoad("5", 1);
		assertEquals(1, down.size());
		assertEquals(47.92, down.get(0).latitude, 0);
		// The start and end names are those of points 3 and 4, the two ids passed after the
		// sequences.
		assertEquals("C", db.getStartPointByRoadId("5"));
		assertEquals("D", db.getEndPointByRoadId("5"));
		assertEquals("R5", db.getRoadName("5"));
		// Four points with two clips each give 8.
		assertEquals(8, db.countMp3s());
		assertEquals(8, db.getMp3List().size());
		// A point stored without clips gives NULLs, which the list leaves out.
		db.addPoint(new Place(9, "E", "", 47.95, 106.9, null, null));
		assertEquals(8, db.getMp3List().size());
	}

	@Test
	public void statusCallsOnVehiclesAndAreas() {
		SQLiteDatabase sql = db.getWritableDatabase();
		// Inserts three vehicle rows and three area rows, all with status 0. The asserts treat
		// their ids as 1 to 3 in insertion order.
		for (int i = 1; i <= 3; i++) {
			ContentValues v = new ContentValues();
			v.put(DriverDB.NAME, "bus" + i);
			v.put(DriverDB.STATUS, 0);
			sql.insert(DriverDB.TABLE_VEHICLE, null, v);
			ContentValues a = new ContentValues();
			a.put(DriverDB.KEY, "k" + i);
			a.put(DriverDB.STATUS, 0);
			sql.insert(DriverDB.TABLE_AREA, null, a);
		}
		sql.close();

		// Ids 1 and 2 get 4 and 5 pairwise, id 3 gets 6 and area key k2 gets 9; then vehicle 2 is
		// removed.
		db.updateStatus(new long[] { 1, 2 }, new int[] { 4, 5 });
		db.updateStatus(3, 6);
		db.updateByStatusKey(DriverDB.TABLE_AREA, "k2", 9);
		db.delete_byID(2);

		SparseIntArray byId = db.getAllStatusById(DriverDB.TABLE_VEHICLE);
		// Only vehicles 1 and 3 remain after the delete. Area row 2 keeps its 9, so delete_byID
		// touched only the vehicle table.
		assertEquals(2, byId.size());
		assertEquals(4, byId.get(1));
		assertEquals(6, db.getAllStatusByKey(DriverDB.TABLE_VEHICLE).get("3").intValue());
		assertEquals(9, db.getStatusById(DriverDB.TABLE_AREA, "2"));
		assertEquals(0, db.getStatusById(DriverDB.TABLE_AREA, "1"));
		// A missing row reads as -1, unlike an existing row with status 0.
		assertEquals(-1, db.getStatusById(DriverDB.TABLE_VEHICLE, "2"));
	}

	@Test
	public void fixesComeBackByTime() {
		// Fixes are stored out of time order (30, 10, 20) so the reads can show they sort by time.
		db.addLocation(new LocationRow(47.9, 106.9, 30L, 1f, 5f, 1300, 70));
		db.addLocation(new LocationRow(47.8, 106.8, 10L, 2f, 6f, 1300, 71));
		db.addLocation(new LocationRow(47.7, 106.7, 20L, 3f, 7f, 1300, 72));

		assertEquals(3, db.getLocationRowCount());
		List<LocationRow> all = db.getAllLocations();
		// Ascending time gives 10 (longitude 106.8), then 20 (106.7), then 30 (battery 70).
		assertEquals(10L, all.get(0).get_time());
		assertEquals(106.7, all.get(1).get_longitude(), 0);
		assertEquals(70, all.get(2).get_battery());
		// Gives the two earliest fixes, times 10 and 20, not the latest.
		List<LocationRow> first = db.getLastNLocations(2);
		assertEquals(2, first.size());
		assertEquals(20L, first.get(1).get_time());
		db.truncate(DriverDB.TABLE_LOCATION);
		assertEquals(0, db.getLocationRowCount());
	}

	@Test
	public void settingsAreReplacedAndEmptyWhenAbsent() {
		// An absent setting gives an empty string, not null.
		assertEquals("", db.getSettingByName("dataver"));
		// The second write for the same name replaces the first, leaving one row.
		db.addOrUpdateSetting(new Setting("dataver", "3"));
		db.addOrUpdateSetting(new Setting("dataver", "4"));
		assertEquals("4", db.getSettingByName("dataver"));
		assertEquals(1, db.getRowCount(DriverDB.TABLE_SETTINGS));
	}

	@Test
	public void haveDataOnlyAboveOneRoadAndOnePoint() {
		addStations();
		db.addRoad(new Road(1, "R1", "", "", "", "", "1,2", "2,1", 1, 2, 1));
		// Four points and one road are not enough; adding a second road makes haveData true.
		assertFalse(db.haveData());
		db.addRoad(new Road(2, "R2", "", "", "", "", "3,4", "4,3", 3, 4, 1));
		assertTrue(db.haveData());
	}
}
