/*
 * Runnable that calls onDeauthenticated with the owning client on each registered authentication
 * listener in iteration order; an exception from one listener skips the remaining ones.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.listeners.LayerAuthenticationListener;

import java.util.Iterator;

final class LayerClientImpl$5
  implements Runnable
{
  final LayerClientImpl this$0;

  LayerClientImpl$5(LayerClientImpl impl)
  {
    this.this$0 = impl;
  }

  @Override
  public final void run()
  {
    Iterator iterator = this.this$0.authenticationListeners.iterator();
    while (iterator.hasNext()) {
      ((LayerAuthenticationListener)iterator.next()).onDeauthenticated(this.this$0);
    }
  }
}
