/*
 * Wraps one call to controller c's a(Context, UMToken) for a client listener. a() signals onStart,
 * c() runs the call and returns its Integer status, and a(Object) casts that status back and
 * reports it. Unlike ac, it calls the listener with no null check, so the listener must be
 * non-null.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;

import com.umeng.socialize.bean.UMToken;
import com.umeng.socialize.controller.listener.SocializeListeners;

class ab
  extends ai
{
  final c a;
  private final SocializeListeners.SocializeClientListener b;
  private final Context c_3;
  private final UMToken d;
  
  ab(c controller, SocializeListeners.SocializeClientListener listener, Context context, UMToken token)
  {
    this.a = controller;
    this.b = listener;
    this.c_3 = context;
    this.d = token;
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
    this.b.onStart();
  }
  
  protected Integer b()
  {
    return this.a.a(this.c_3, this.d);
  }
  
  protected void a(Integer status)
  {
    super.a(status);
    // Any status other than 200, for example 404, is first passed to c.access$3000 with null.
    // onComplete still follows with that status and the controller's a_3.
    if (200 != status.intValue()) {
      c.access$3000(this.a, null, status);
    }
    this.b.onComplete(status, this.a.a_3);
  }
}
