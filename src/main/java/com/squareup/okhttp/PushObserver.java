/*
 * Callback interface that is handed a pushed Response and answers with a boolean.
 */
package com.squareup.okhttp;

public interface PushObserver {

    boolean onPush(Response promise);
}
