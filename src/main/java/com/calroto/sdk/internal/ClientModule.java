/*
 * Empty marker interface; it declares no methods for implementers.
 */
package com.calroto.sdk.internal;

public interface ClientModule {
}
