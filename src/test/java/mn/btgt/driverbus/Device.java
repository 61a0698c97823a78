package mn.btgt.driverbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the device supplies (IMEI, ANDROID_ID) and the app's launch as the manifest gives it. */
final class Device {
	static final String IMEI = "356938035643809";
	static final String ANDROID_ID = "a1b2c3d4e5f6a7b8c9";

	static Context setUp() throws Exception {
		// LocalBroadcastManager is a process-wide singleton that Robolectric does not reset: drop
		// the one an earlier test left, with its receivers and its application.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(IMEI);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
				ANDROID_ID);
		return context;
	}

	/** Opens the activity that the manifest's launcher intent names. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch(Context context) throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<MainActivity> type = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void storeTodaysRoute(Context context, int routeId) {
		SharedPreferences.Editor e = context.getSharedPreferences(MainActivity.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE).edit();
		e.putInt(MainActivity.ROUTEID, routeId);
		e.putString(MainActivity.ROUTEDATE, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		e.putString(MainActivity.COMPANY, "Автобус-1 ХК");
		e.putString(MainActivity.BUSNAME, "УБА 1234");
		e.putString(MainActivity.PERSON, "Бат");
		e.commit();
	}
}
