/*
 * Carries a string error code inside a checked exception and maps it to a fixed user-facing
 * message. The code is stored at construction and read back through getErrorDetail, which picks
 * the message with a chain of string comparisons.
 */
package mn.btgt.library;

public class SecurityError extends Exception{ 
	private static final long serialVersionUID = -6424294396518688256L;
	/**
	 * NETWORK_ERR has its own message in getErrorDetail. NETWORK_OTHER has no branch there, so an
	 * error built with it gets the default message.
	 */
	public static String NETWORK_ERR = "-9999";
	public static String NETWORK_OTHER = "-9998";
	public String error_code;
	public SecurityError(String code){
		// No message is passed to Exception, so getMessage() returns null, and the readable text
		// comes only from getErrorDetail.
		super();
		error_code = code;
    }
	public String getErrorDetail(){
		String aldaa_msg;
		// Each test calls equals on the literal rather than on error_code, so a null code raises
		// no NullPointerException and falls through to the final else. For example, a code of
		// "-9998" or null matches none of the branches and returns the default text.
		if (("-900").equals(error_code)) {
			aldaa_msg = "\u00d0\u201d\u00d0\u00b0\u00d0\u00bc\u00d0\u00b6\u00d1\u0192\u00d1\u0192\u00d0\u00bb\u00d0\u00b0\u00d0\u00bb\u00d1\u201a\u00d0\u00b0\u00d0\u00bd\u00d0\u00b4 \u00d0\u00b0\u00d0\u00bb\u00d0\u00b4\u00d0\u00b0\u00d0\u00b0 \u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d0\u00bb\u00d0\u00b0\u00d0\u00b0";
		}else if (("-11").equals(error_code)) {
			aldaa_msg = "\u00d0\u00a2\u00d0\u00b0 \u00d0\u00b1\u00d2\u00af\u00d1\u20ac\u00d1\u201a\u00d0\u00b3\u00d1\ufffd\u00d0\u00bb\u00d0\u00b3\u00d2\u00af\u00d0\u00b9 \u00d0\u00b1\u00d0\u00b0\u00d0\u00b9\u00d0\u00bd\u00d0\u00b0";
		}else if (("-10").equals(error_code)) {
			aldaa_msg = "\u00d0\u00a1\u00d0\u00b5\u00d1\u20ac\u00d0\u00b2\u00d0\u00b5\u00d1\u20ac \u00d0\u00b0\u00d1\u2021\u00d0\u00b0\u00d0\u00b0\u00d0\u00bb\u00d0\u00b0\u00d0\u00bb\u00d1\u201a\u00d0\u00b0\u00d0\u00b9 \u00d0\u00b1\u00d0\u00b0\u00d0\u00b9\u00d0\u00bd\u00d0\u00b0";
		} else if (("0").equals(error_code)) {
			aldaa_msg = "\u00d0\ufffd\u00d0\u00bc\u00d0\u00b6\u00d0\u00b8\u00d0\u00bb\u00d1\u201a\u00d0\u00b3\u00d2\u00af\u00d0\u00b9 \u00d0\u00b1\u00d0\u00be\u00d0\u00bb\u00d1\ufffd\u00d0\u00be\u00d0\u00bd";
		} else if (("1").equals(error_code)) {
			aldaa_msg = "\u00d0\ufffd\u00d0\u00bc\u00d0\u00b6\u00d0\u00b8\u00d0\u00bb\u00d1\u201a\u00d1\u201a\u00d0\u00b0\u00d0\u00b9 \u00d0\u00b1\u00d0\u00be\u00d0\u00bb\u00d1\ufffd\u00d0\u00be\u00d0\u00bd";
		} else if (NETWORK_ERR.equals(error_code)) {
			aldaa_msg = "\u00d0\u00a1\u00d0\u00b5\u00d1\u20ac\u00d0\u00b2\u00d0\u00b5\u00d1\u20ac\u00d1\u201a\u00d0\u00b5\u00d0\u00b9 \u00d0\u00a5\u00d0\u00be\u00d0\u00bb\u00d0\u00b1\u00d0\u00be\u00d0\u00b3\u00d0\u00b4\u00d0\u00be\u00d0\u00b6 \u00d1\u2021\u00d0\u00b0\u00d0\u00b4\u00d0\u00b0\u00d1\u2026\u00d0\u00b3\u00d2\u00af\u00d0\u00b9 \u00d0\u00b1\u00d0\u00b0\u00d0\u00b9\u00d0\u00bd\u00d0\u00b0";
		} else {
			aldaa_msg = "\u00d0\u201d\u00d0\u00b0\u00d0\u00bc\u00d0\u00b6\u00d1\u0192\u00d1\u0192\u00d0\u00bb\u00d0\u00b0\u00d0\u00bb\u00d1\u201a\u00d0\u00b0\u00d0\u00b4 \u00d0\u00b0\u00d0\u00bb\u00d0\u00b4\u00d0\u00b0\u00d0\u00b0 \u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d0\u00bb\u00d0\u00b0\u00d0\u00b0";
		}
		return aldaa_msg;
	}
}
