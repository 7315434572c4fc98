/*
 * Runnable that forwards an authentication challenge nonce, captured when it is built, to each
 * registered authentication listener in turn, giving every listener the same nonce string and the
 * owning client.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.listeners.LayerAuthenticationListener;

import java.util.Iterator;

final class LayerClientImpl$6
  implements Runnable
{
  final String nonce;
  final LayerClientImpl this$0;

  LayerClientImpl$6(LayerClientImpl impl, String nonce)
  {
    this.this$0 = impl;
    this.nonce = nonce;
  }

  @Override
  public final void run()
  {
    Iterator iterator = this.this$0.authenticationListeners.iterator();
    while (iterator.hasNext()) {
      ((LayerAuthenticationListener)iterator.next()).onAuthenticationChallenge(this.this$0, this.nonce);
    }
  }
}
