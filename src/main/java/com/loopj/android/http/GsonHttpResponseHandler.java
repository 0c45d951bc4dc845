/*
 * Parses a successful response body into T with Gson, using the Type given at construction, and
 * hands the result to onGsonSuccess. By default a parse error and a request failure both end by
 * setting App.progress to -1 and App.isSync to false. A failure is first routed by exception type
 * to a hook that logs it.
 */
package com.loopj.android.http;

import com.google.gson.Gson;

import com.selnoren.scanner.App;
import com.selnoren.scanner.util.L;

import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;

/**
 * Gson回调抽象类,解析json成对象
 * 
 * 
 */
public abstract class GsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {
	/**
	 * Shared by all instances; a Gson object can be reused across threads and calls.
	 */
	private static Gson mGson = new Gson();
	private Type mType;

	/**
	 * type should be the full generic type of T, for example one taken from a TypeToken, because
	 * erasure hides T at run time.
	 */
	public GsonHttpResponseHandler(Type type) {
		super();
		this.mType = type;
	}

	public abstract void onGsonSuccess(int statusCode, T data);

	/**
	 * 发起异步请求
	 */
	@Override
	public void onStart() {

	}

	@Override
	public void onSuccess(int statusCode, String content) {
		super.onSuccess(statusCode, content);
		L.d("GsonHttpResponseHandler", content);
		try {
			// The try also covers onGsonSuccess, so an exception thrown by a subclass's success
			// code is reported through onGsonError just like a parse failure.
			T data = mGson.fromJson(content, mType);
			onGsonSuccess(statusCode, data);
		} catch (Exception e) {
			onGsonError(e);
		}
	}

	public void onGsonError(Exception e) {
		App.progress = -1f;
		App.isSync = false;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// Only three exception types reach a hook; any other Throwable goes straight to the state
		// reset below, and its content is not passed anywhere.
		if (error instanceof HttpResponseException) {
			onHttpFailure((HttpResponseException) error, content);
		} else if (error instanceof ConnectException) {
			onConnectError((ConnectException) error, content);
		} else if (error instanceof UnknownHostException) {
			onUnknownHost((UnknownHostException) error, content);
		}
		App.progress = -1f;
		App.isSync = false;
	}

	/**
	 * 处理远程调用异常
	 * 
	 * @param e
	 * @param content
	 */
	public void onUnknownHost(UnknownHostException e, String content) {
		System.out.println("unknown host");
		L.printStatckTrack(e);

	}

	/**
	 * 处理远程异常
	 * 
	 * @param error
	 * @param content
	 */
	public void onHttpFailure(HttpResponseException error, String content) {
		System.out.println("http failure");
		L.printStatckTrack(error);

	}

	/**
	 * 处理远程异常
	 * 
	 * @param error
	 * @param content
	 */
	public void onConnectError(Exception error, String content) {
		System.out.println("connect error");
		L.printStatckTrack(error);

	}

	@Override
	public void onFinish() {

	}
}
