// Stand-in for the legacy Google Play services client (no version holding LocationClient is
// served): hands location requests on to the platform's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final List<android.location.LocationListener> listeners =
			new ArrayList<android.location.LocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Connects at once; like the real client, it reports onConnected later on the main thread. */
	@Override
	public void connect() {
		handler.post(() -> callbacks.onConnected(null));
	}

	/** Ends every location request made through this client. */
	@Override
	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
		for (android.location.LocationListener l : listeners) manager.removeUpdates(l);
		listeners.clear();
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		android.location.LocationListener l = listener::onLocationChanged;
		listeners.add(l);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
				request.smallestDisplacement, l, Looper.getMainLooper());
	}
}
