package com.calroto.sdk.internal;

import com.calroto.common.async.AsyncRequest;

/**
 * Neither the success nor the failure of the request has any further effect.
 */
final class LayerClientImpl$19
  implements AsyncRequest.Callback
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
