/*
 * Checks two HttpData helpers under Robolectric: MD5_Hash's hex output for known inputs, and how
 * getImeiOrAndroiId chooses between the telephony device id and ANDROID_ID.
 */
package mn.btgt.driverbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDataTest {

	@Test
	public void md5HashIsTheDigestAsAHexNumber() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HttpData.MD5_Hash("abc"));
		// The digest 0ca7cc... is written without its leading zero.
		assertEquals("ca7ccdbcec37ade52cd0d50cb67302c", HttpData.MD5_Hash("356938035643809-SALT-15"));
	}

	@Test
	public void imeiWhenItHas15DigitsElseAndroidId() throws Exception {
		Context context = Device.setUp();
		HttpData http = new HttpData(context, Device.IMEI, Device.ANDROID_ID);
		assertEquals(Device.IMEI, http.getImeiOrAndroiId());

		// The same HttpData object is asked again after the shadow changes, so the expected
		// answers need it to read the device values at each call, not from its constructor
		// arguments.
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("35693803564380");
		// A 14-digit id fails the 15-digit rule, so the expected value is ANDROID_ID's characters
		// 1 to 15.
		assertEquals(Device.ANDROID_ID.substring(1, 16), http.getImeiOrAndroiId());

		shadowOf(phone).setDeviceId(null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "f00dfeed");
		// With no device id, an ANDROID_ID shorter than 16 characters is expected back whole.
		assertEquals("f00dfeed", http.getImeiOrAndroiId());
	}
}
