package com.calroto.sdk.internal.alerters;

/**
 * Alerter for user authentication information.
 */
public interface AuthAlerter {

}
