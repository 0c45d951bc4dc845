// Stand-in for the USC speech SDK's USCError (cn.gardario.common): what went wrong in a recognition.
package cn.gardario.common;

public class USCError {
	public int code;
	public String msg;

	public USCError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
