package mn.btgt.driverbus.database;

/**
 * Name and value of one row of the settings table.
 */
public class Setting {

    String _name;
    String _value;

    // constructor
    public Setting(String name, String value) {
        this._name = name;
        this._value = value;
    }

    //getting values
    public String get_name() {
        return this._name;
    }

    public String get_value() {
        return this._value;
    }
}
