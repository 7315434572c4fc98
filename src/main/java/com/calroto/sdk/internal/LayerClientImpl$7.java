/*
 * Runnable that reports one LayerException to every registered authentication listener through
 * onAuthenticationError, handing each the same exception instance and the owning client, in the
 * order the listener collection iterates them.
 */
package com.calroto.sdk.internal;

import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.listeners.LayerAuthenticationListener;

import java.util.Iterator;

final class LayerClientImpl$7
  implements Runnable
{
  final LayerException exception;
  final LayerClientImpl this$0;

  LayerClientImpl$7(LayerClientImpl impl, LayerException exception)
  {
    this.this$0 = impl;
    this.exception = exception;
  }

  @Override
  public final void run()
  {
    Iterator iterator = this.this$0.authenticationListeners.iterator();
    while (iterator.hasNext()) {
      ((LayerAuthenticationListener)iterator.next()).onAuthenticationError(this.this$0, this.exception);
    }
  }
}
