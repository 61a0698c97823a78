/*
 * Holds one road's description as a mutable object with getters and setters: id, name, status,
 * display color and size, point lists, station lists, and start and end point numbers. Which
 * fields get filled depends on the constructor. One sets only id, name and status, one sets a
 * single _points string, and one sets separate _uppoints and _downpoints strings. Nothing here
 * parses the strings or keeps the combined and split point fields in step.
 */
package mn.btgt.driverbus.database;

public class Road {

    int _id;
    String _name;
    int _status;

    /**
     * Color and size are kept as raw strings, so any conversion into numbers or colors has to
     * happen in the caller.
     */
    String _color;
    String _size;
    String _points;

    String _upstation;
    String _downstation;

    /**
     * These are plain ints with no range check, and the class does not tie them to positions
     * inside the point strings.
     */
    int _startpoint;
    int _endpoint;

    String _uppoints;
    String _downpoints;

    // Empty constructor
    public Road() {

    }

    // constructor
    public Road(int id, String name, int status) {
        // Every other field keeps its default: null for the strings and 0 for _startpoint and
        // _endpoint.
        this._id = id;
        this._name = name;
        this._status = status;
    }

    public Road(int id, String name, String color, String size, String points, String upstation, String downstation, int startpoint, int endpoint, int status) {
        this._id = id;
        this._name = name;
        this._color = color;
        this._size = size;
        // This constructor fills _points but leaves _uppoints and _downpoints null. Code that
        // reads the split lists gets null for a Road built this way.
        this._points = points;
        this._upstation = upstation;
        this._downstation = downstation;
        this._startpoint = startpoint;
        this._endpoint = endpoint;
        this._status = status;
    }

    public Road(int id, String name, String color, String size, String uppoints, String downpoints, String upstation, String downstation, int startpoint, int endpoint, int status) {
        this._id = id;
        this._name = name;
        this._color = color;
        this._size = size;
        // Here _points stays null instead. The two point strings come before the two station
        // strings in the argument list, and since all four are Strings, a swapped argument still
        // compiles.
        this._uppoints = uppoints;
        this._downpoints = downpoints;
        this._upstation = upstation;
        this._downstation = downstation;
        this._startpoint = startpoint;
        this._endpoint = endpoint;
        this._status = status;
    }

    //getting and setting values
    public int get_id() {
        return this._id;
    }

    public String get_color() {
        return _color;
    }

    public void set_color(String _color) {
        this._color = _color;
    }

    public String get_size() {
        return _size;
    }

    public void set_size(String _size) {
        this._size = _size;
    }

    public String get_points() {
        return this._points;
    }

    public void set_points(String _points) {
        this._points = _points;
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

    public int get_status() {
        return this._status;
    }

    public void set_status(int _status) {
        this._status = _status;
    }

    public String get_upstation() {
        return _upstation;
    }

    public void set_upstation(String _upstation) {
        this._upstation = _upstation;
    }

    public String get_downstation() {
        return _downstation;
    }

    public void set_downstation(String _downstation) {
        this._downstation = _downstation;
    }

    public int get_startpoint() {
        return _startpoint;
    }

    public void set_startpoint(int _startpoint) {
        this._startpoint = _startpoint;
    }

    public int get_endpoint() {
        return _endpoint;
    }

    public void set_endpoint(int _endpoint) {
        this._endpoint = _endpoint;
    }

    public String get_uppoints() {
        return _uppoints;
    }

    public void set_uppoints(String _uppoints) {
        this._uppoints = _uppoints;
    }

    public String get_downpoints() {
        return _downpoints;
    }

    public void set_downpoints(String _downpoints) {
        this._downpoints = _downpoints;
    }
}
