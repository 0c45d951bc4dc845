/*
 * Fetches comments through client b's a(Context, long) using the stored timestamp, and reports the
 * result to an optional FetchCommetsListener. c() returns the c.e result of b(), and a(Object)
 * casts it back before reporting. a() only adds the listener's onStart.
 */
package com.umeng.socialize.controller.a;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

class ad
  extends ai
{
  final c a;
  private final SocializeListeners.FetchCommetsListener b;
  private final b c_3;
  private final Context d;
  private final long e;
  
  ad(c controller, SocializeListeners.FetchCommetsListener listener, b client, Context context, long timestamp)
  {
    this.a = controller;
    this.b = listener;
    this.c_3 = client;
    this.d = context;
    this.e = timestamp;
  }
  
  @Override
  protected void a(Object object)
  {
    a((com.umeng.socialize.c.e)object);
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
  
  /**
   * A SocializeException is logged under the tag c.c_4 and turned into null, which the report step
   * maps to -102.
   */
  protected com.umeng.socialize.c.e b()
  {
    try
    {
      return this.c_3.a(this.d, this.e);
    }
    catch (SocializeException ex)
    {
      Log.e(c.c_4, ex.toString());
    }
    return null;
  }
  
  protected void a(com.umeng.socialize.c.e response)
  {
    if (this.b != null) {
      // A result gives the listener its n and a fields, while a null result becomes status -102
      // with no data. Both cases also pass the controller's a_3.
      if (response != null) {
        this.b.onComplete(response.n, response.a, this.a.a_3);
      } else {
        this.b.onComplete(-102, null, this.a.a_3);
      }
    }
  }
}
