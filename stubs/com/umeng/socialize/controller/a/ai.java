// Stand-in for the Umeng social SDK's obfuscated task base com.umeng.socialize.controller.a.ai, which
// the first commit's ab/ac/ad extend: a() runs before on the caller's thread, c() in the background,
// a(result) afterwards on the main thread.
package com.umeng.socialize.controller.a;

import android.os.Handler;
import android.os.Looper;

abstract class ai {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	protected void a() {
	}

	protected void a(Object result) {
	}

	protected abstract Object c();

	final void execute() {
		a();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = c();
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						a(result);
					}
				});
			}
		}, "socialize").start();
	}
}
