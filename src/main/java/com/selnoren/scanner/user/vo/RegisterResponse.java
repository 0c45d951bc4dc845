package com.selnoren.scanner.user.vo;

/**
 * The account server's answer to user/login and user/register, read with Gson: the user's uuid,
 * the session token sent with every later request, payment_status (1 = paid account) and the
 * account status, stored as login_status.
 */
public class RegisterResponse {
	public String uuid;
	public String token;
	public int payment_status;
	public int status;
}
