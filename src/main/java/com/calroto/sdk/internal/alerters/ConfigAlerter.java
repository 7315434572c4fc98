package com.calroto.sdk.internal.alerters;

/**
 * Alerter for configuration information.
 */
public interface ConfigAlerter {

}
