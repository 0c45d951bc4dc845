// Stand-in for the USC speech SDK's error table cn.gardario.asr.b: turns an engine code into a USCError,
// null for success (0).
package cn.gardario.asr;

import cn.gardario.common.USCError;

public class b {
	public static final int OK = 0;
	public static final int ERR_RECORD = -61001;
	public static final int ERR_NETWORK = -70002;

	public static USCError c(int code) {
		switch (code) {
		case OK:
			return null;
		case ERR_RECORD:
			return new USCError(code, "microphone not available");
		case ERR_NETWORK:
			return new USCError(code, "network error");
		default:
			return new USCError(code, "recognition error " + code);
		}
	}
}
