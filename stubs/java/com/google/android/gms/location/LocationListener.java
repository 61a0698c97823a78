// Stand-in for the legacy Google Play services client (no version holding LocationClient is
// served): receives the fixes that LocationClient hands on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
