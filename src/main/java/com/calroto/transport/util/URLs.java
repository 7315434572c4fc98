/*
 * Builds java.net.URL objects from strings and rethrows the checked MalformedURLException as an
 * unchecked IllegalStateException, so callers need no try block.
 */
package com.calroto.transport.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLs {

    public static URL create(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + urlString);
        }
    }

    public static URL appendPath(URL url, String path) {
        String urlString = url.toString();
        try {
            String separator = urlString.endsWith("/") ? "" : "/";
            path = path.startsWith("/") ? path.substring(1) : path;
            return new URL(urlString + separator + path);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad url " + url + "/" + path);
        }
    }
}
