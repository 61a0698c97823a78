/*
 * Holds one bus station as a mutable value object: the full constructor fills the id, name,
 * description, coordinates and both clip file names, and a getter and setter pair reads and
 * replaces each field. The fields are package-private, so code in the database package can also
 * reach them without the accessors.
 */
package mn.btgt.driverbus.database;

/**
 * Bus station record, one row of the points table. this_mp3 and next_mp3 name the clips played
 * when the bus nears this station and when it is the next one.
 */
public class Place {

    int _id;
    String _name;
    String _desc;
    /**
     * Latitude and longitude in decimal degrees; the tests place stations at 47.918 and longitudes
     * 0.01 apart.
     */
    double _lat;
    double _lng;
    /**
     * The full constructor leaves _status and _extra out, so they stay 0 and null until their
     * setters run.
     */
    int _status;
    /**
     * Only a file name such as this_1.mp3 is kept, not a path; the tests look for the files in the
     * UBBus folder under Downloads.
     */
    String _thismp3;
    String _nextmp3;
    String _extra;

    // Empty constructor
    public Place() {

    }

    // constructor
    public Place(int id, String name, String desc, double lat, double lng, String thismp3, String nextmp3) {
        this._id = id;
        this._name = name;
        this._desc = desc;
        this._lat = lat;
        this._lng = lng;
        this._thismp3 = thismp3;
        this._nextmp3 = nextmp3;
    }

    //getting and setting values
    public int get_id() {
        return this._id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_name() {
        return this._name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_desc() {
        return this._desc;
    }

    public void set_desc(String _desc) {
        this._desc = _desc;
    }

    public double get_lat() {
        return this._lat;
    }

    public void set_lat(double _lat) {
        this._lat = _lat;
    }

    public double get_lng() {
        return this._lng;
    }

    public void set_lng(double _lng) {
        this._lng = _lng;
    }

    public int get_status() {
        return this._status;
    }

    public void set_status(int _status) {
        this._status = _status;
    }

    public String get_thismp3() {
        return this._thismp3;
    }

    public void set_thismp3(String _thismp3) {
        this._thismp3 = _thismp3;
    }

    public String get_nextmp3() {
        return this._nextmp3;
    }

    public void set_nextmp3(String _nextmp3) {
        this._nextmp3 = _nextmp3;
    }

    public String get_extra() {
        return this._extra;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }
}
