/*
 * Declares the PushAlerter interface, which has no members.
 */
package com.calroto.sdk.internal.push;

public interface PushAlerter {

}
