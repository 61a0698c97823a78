package mn.btgt.driverbus.database;

/**
 * One point of a route's up or down line.
 */
public class Point {

    double _lat;
    double _lng;

    // constructor
    public Point(double lat, double lng) {
        this._lat = lat;
        this._lng = lng;
    }

    //getting values
    public double get_lat() {
        return this._lat;
    }

    public double get_lng() {
        return this._lng;
    }
}
