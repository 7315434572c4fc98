package com.calroto.sdk.internal.alerters;

/**
 * Alerter for connection information.
 */
public interface ConnectionAlerter {

}
