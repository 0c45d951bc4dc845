/*
 * Runs the same start, run and report cycle as ab, but the status comes from client b's
 * d(Context). A null listener is allowed, and then both onStart and onComplete are skipped.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;

import com.umeng.socialize.controller.listener.SocializeListeners;

class ac
  extends ai
{
  final c a;
  private final SocializeListeners.SocializeClientListener b;
  private final b c_3;
  private final Context d;
  
  ac(c controller, SocializeListeners.SocializeClientListener listener, b client, Context context)
  {
    this.a = controller;
    this.b = listener;
    this.c_3 = client;
    this.d = context;
  }
  
  @Override
  protected void a(Object object)
  {
    a((Integer)object);
  }
  
  @Override
  protected Object c()
  {
    return b();
  }
  
  @Override
  protected void a()
  {
    super.a();
    if (this.b != null) {
      this.b.onStart();
    }
  }
  
  protected Integer b()
  {
    return this.c_3.d(this.d);
  }
  
  protected void a(Integer status)
  {
    super.a(status);
    // Non-200 statuses go to c.access$3000 with null before the listener, if any, hears of them.
    // This call still happens when the listener is null.
    if (200 != status.intValue()) {
      c.access$3000(this.a, null, status);
    }
    if (this.b != null) {
      this.b.onComplete(status, this.a.a_3);
    }
  }
}
