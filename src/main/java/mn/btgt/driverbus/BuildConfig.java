package mn.btgt.driverbus;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
