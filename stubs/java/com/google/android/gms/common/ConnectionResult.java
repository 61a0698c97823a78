// Stand-in for the legacy Google Play services client (no version holding LocationClient is
// served): the result handed to OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {
}
