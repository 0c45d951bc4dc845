// Replacement for the a_vcard library's log shim a_vcard.android.util.Log: passes on to android.util.Log.
package a_vcard.android.util;

public class Log {
	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}
}
