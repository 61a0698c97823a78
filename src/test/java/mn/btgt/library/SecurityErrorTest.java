/*
 * Checks that SecurityError maps each error code string to a message. "-10" and the NETWORK_ERR
 * constant each get their own message, and any other code, null included, falls to a shared
 * default.
 */
package mn.btgt.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityErrorTest {
	// The messages as they stand in SecurityError.
	private static final String SERVER_OFF = "\u00d0\u00a1\u00d0\u00b5\u00d1\u20ac\u00d0\u00b2\u00d0\u00b5\u00d1\u20ac \u00d0\u00b0\u00d1\u2021\u00d0\u00b0\u00d0\u00b0\u00d0\u00bb\u00d0\u00b0\u00d0\u00bb\u00d1\u201a\u00d0\u00b0\u00d0\u00b9 \u00d0\u00b1\u00d0\u00b0\u00d0\u00b9\u00d0\u00bd\u00d0\u00b0";
	private static final String NETWORK = "\u00d0\u00a1\u00d0\u00b5\u00d1\u20ac\u00d0\u00b2\u00d0\u00b5\u00d1\u20ac\u00d1\u201a\u00d0\u00b5\u00d0\u00b9 \u00d0\u00a5\u00d0\u00be\u00d0\u00bb\u00d0\u00b1\u00d0\u00be\u00d0\u00b3\u00d0\u00b4\u00d0\u00be\u00d0\u00b6 \u00d1\u2021\u00d0\u00b0\u00d0\u00b4\u00d0\u00b0\u00d1\u2026\u00d0\u00b3\u00d2\u00af\u00d0\u00b9 \u00d0\u00b1\u00d0\u00b0\u00d0\u00b9\u00d0\u00bd\u00d0\u00b0";
	private static final String OTHER = "\u00d0\u201d\u00d0\u00b0\u00d0\u00bc\u00d0\u00b6\u00d1\u0192\u00d1\u0192\u00d0\u00bb\u00d0\u00b0\u00d0\u00bb\u00d1\u201a\u00d0\u00b0\u00d0\u00b4 \u00d0\u00b0\u00d0\u00bb\u00d0\u00b4\u00d0\u00b0\u00d0\u00b0 \u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d0\u00bb\u00d0\u00b0\u00d0\u00b0";

	@Test
	public void eachCodeGivesItsOwnMessage() {
		assertEquals(SERVER_OFF, new SecurityError("-10").getErrorDetail());
		assertEquals(NETWORK, new SecurityError(SecurityError.NETWORK_ERR).getErrorDetail());
		// "-010" equals -10 as a number but gets the default, so codes are matched as text.
		assertEquals(OTHER, new SecurityError("-010").getErrorDetail());
		// A null code gives the default message rather than throwing.
		assertEquals(OTHER, new SecurityError(null).getErrorDetail());
	}
}
