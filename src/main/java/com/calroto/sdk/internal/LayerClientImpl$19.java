/*
 * Callback for SimpleTask completion that does nothing in either case; the failure Throwable it
 * receives is not inspected or rethrown.
 */
package com.calroto.sdk.internal;

import com.calroto.execution.task.SimpleTask;

final class LayerClientImpl$19
  implements SimpleTask.CompleteCallback
{
  final LayerClientImpl this$0;

  LayerClientImpl$19(LayerClientImpl impl)
  {
    this.this$0 = impl;
  }

  @Override
  public final void onFailure(Throwable error) {}

  @Override
  public final void onSuccess() {}
}
