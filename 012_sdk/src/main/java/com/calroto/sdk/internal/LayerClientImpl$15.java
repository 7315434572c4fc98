/*
 * Runnable that stamps a push event with a stored id and persists it as a one-element list through
 * the client's store, dropping the event when the store cannot find that id.
 */
package com.calroto.sdk.internal;

import com.calroto.transport.core.PushEvent;

import java.util.Arrays;
import java.util.UUID;

final class LayerClientImpl$15
  implements Runnable
{
  final UUID uuid;
  final PushEvent pushEvent;
  final LayerClientImpl this$0;

  LayerClientImpl$15(LayerClientImpl impl, UUID uuid, PushEvent pushEvent)
  {
    this.this$0 = impl;
    this.uuid = uuid;
    this.pushEvent = pushEvent;
  }

  @Override
  public final void run()
  {
    // Nothing to do if the store does not know this id.
    if (this.this$0.getStore().find(this.uuid) == null) {
      return;
    }
    // The id is set before validation, so an event rejected below still carries it, while an
    // unknown id returns earlier without checking either seq.
    this.pushEvent.setUuid(this.uuid);
    if (!this.pushEvent.hasClientSeq()) {
      throw new IllegalArgumentException("Push event with no client seq encountered");
    }
    if (!this.pushEvent.hasSeq()) {
      throw new IllegalArgumentException("Push event with no seq encountered");
    }
    this.this$0.getStore().persistPushEvents(Arrays.asList(new PushEvent[] { this.pushEvent }));
  }
}
