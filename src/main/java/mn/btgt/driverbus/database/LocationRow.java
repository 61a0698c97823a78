/*
 * Holds one recorded location sample (coordinates, time, speed, accuracy, altitude, battery level
 * and a free-form extra string) as a plain mutable object with one getter and one setter per
 * field. It does no validation or conversion: each setter stores its argument as given, and each
 * getter returns the stored value.
 */
package mn.btgt.driverbus.database;

public class LocationRow {

    /**
     * This field is package-private, like the others, so code in the same package can read or
     * write it directly without the accessors. A value set that way is what the getters then
     * return.
     */
    int _id;
    double _latitude;
    double _longitude;
    long _time;
    float _speed;
    float _accuracy;
    double _altitude;
    int _battery;
    String _extra;

    // Empty constructor
    public LocationRow() {

    }

    // constructor
    public LocationRow(int id, double latitude, double longitude, long time, float speed, float accuracy, double altitude, int battery, String extra) {
        // The full constructor copies all nine arguments in order. Latitude must come before
        // longitude; both are doubles, so swapping them still compiles.
        this._id = id;
        this._latitude = latitude;
        this._longitude = longitude;
        this._time = time;
        this._speed = speed;
        this._accuracy = accuracy;
        this._altitude = altitude;
        this._battery = battery;
        this._extra = extra;
    }

    // constructor
    public LocationRow(double latitude, double longitude, long time, float speed, float accuracy, double altitude, int battery) {
        // This constructor leaves _id at 0 and _extra at null, so call set_id and set_extra
        // afterwards if those values are needed.
        this._latitude = latitude;
        this._longitude = longitude;
        this._time = time;
        this._speed = speed;
        this._accuracy = accuracy;
        this._altitude = altitude;
        this._battery = battery;
    }

    //getting and setting values
    public int get_id() {
        return this._id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public double get_latitude() {
        return this._latitude;
    }

    public void set_latitude(double _latitude) {
        this._latitude = _latitude;
    }

    public double get_longitude() {
        return this._longitude;
    }

    public void set_longitude(double _longitude) {
        this._longitude = _longitude;
    }

    public long get_time() {
        return this._time;
    }

    public void set_time(long _time) {
        this._time = _time;
    }

    public float get_speed() {
        return this._speed;
    }

    public void set_speed(float _speed) {
        this._speed = _speed;
    }

    public float get_accuracy() {
        return this._accuracy;
    }

    public void set_accuracy(float _accuracy) {
        this._accuracy = _accuracy;
    }

    public double get_altitude() {
        return this._altitude;
    }

    public void set_altitude(double _altitude) {
        this._altitude = _altitude;
    }

    public int get_battery() {
        return this._battery;
    }

    public void set_battery(int _battery) {
        this._battery = _battery;
    }

    public String get_extra() {
        return this._extra;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }
}
