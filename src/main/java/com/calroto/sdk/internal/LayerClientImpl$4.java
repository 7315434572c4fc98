/*
 * Runnable that tells every registered authentication listener that authentication succeeded,
 * passing the owning client and the user id captured at construction; a listener that throws stops
 * delivery to those after it.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.listeners.LayerAuthenticationListener;

import java.util.Iterator;

final class LayerClientImpl$4
  implements Runnable
{
  final String userId;
  final LayerClientImpl this$0;

  LayerClientImpl$4(LayerClientImpl impl, String userId)
  {
    this.this$0 = impl;
    this.userId = userId;
  }

  @Override
  public final void run()
  {
    Iterator iterator = this.this$0.authenticationListeners.iterator();
    while (iterator.hasNext()) {
      ((LayerAuthenticationListener)iterator.next()).onAuthenticated(this.this$0, this.userId);
    }
  }
}
