/*
 * Gathers a device and user summary plus a logcat dump and an optional screenshot, and hands them
 * to the system share chooser. It also sends SDK messages to logcat under the "LayerSDK" tag,
 * filtered by a process-wide log level. The two static volatile settings are read by every logging
 * call. The public log methods all funnel into one private method, which chooses the output by
 * level and adds the caller's frame and a timestamp when the level is not MINIMAL. A separate
 * check decides whether an exception is worth reporting before it is logged.
 */
package com.calroto.sdk.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.transport.exception.TransportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Logging {
    /**
     * Volatile, so a level set on one thread is seen by logging calls on any other thread. At the
     * MINIMAL default, verbose and debug messages are dropped and messages carry no caller prefix.
     */
    private static volatile LayerClient.LogLevel logLevel = LayerClient.LogLevel.MINIMAL;
    /**
     * Controls whether user IDs, the device token and the screenshot go into the shared log. Off
     * by default, so each of these is left out or replaced by a placeholder.
     */
    private static volatile boolean piiEnabled = false;

    private Logging() {
    }

    public static void setLogLevel(LayerClient.LogLevel logLevel) {
        Logging.logLevel = logLevel;
    }

    public static void setPiiEnabled(boolean piiEnabled) {
        Logging.piiEnabled = piiEnabled;
    }

    /**
     * Writes the logcat dump, and the screenshot if allowed, into the app's cache directory, then
     * opens a chooser to send them. Any exception along the way is printed and swallowed, so the
     * chooser is simply never shown. That includes a null client at the context lookup, a null
     * activity at the final start call, or a failing logcat process. If no cache directory exists,
     * the method returns before anything is written.
     */
    public static void sendLogs(LayerClient client, Activity from) {
        try {
            String timeStamp = new SimpleDateFormat("MM/dd/yy, hh:mm:ss aa zzz").format(new Date());
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker in the device name: with manufacturer "M" and model "M 5"
            // this gives "M 5 (product) ", while model "5" gives "M 5 (product) " as well.
            if (model.startsWith(manufacturer)) {
                model = model + " (" + Build.PRODUCT + ") ";
            } else {
                model = manufacturer + " " + model + " (" + Build.PRODUCT + ") ";
            }
            String layerUserId = "unknown";
            String providerUserId = "unknown";
            // The user IDs stay "unknown" unless PII is enabled and the client has a session.
            if (client != null && piiEnabled) {
                LayerClientImpl clientImpl = (LayerClientImpl) client;
                if (clientImpl != null && clientImpl.getSession() != null) {
                    layerUserId = clientImpl.getSession().getUserId().toString();
                    providerUserId = clientImpl.getSession().getProviderUserId();
                }
            }
            Context applicationContext = ((LayerClientImpl) client).getContext();
            String userAgent = DeviceUtils.getUserAgent(applicationContext);
            String sdkVerison = DeviceUtils.getSdkVersion();
            String deviceToken = piiEnabled ? DeviceUtils.getDeviceToken(applicationContext) : "<not included>";

            StringBuilder builder = new StringBuilder();
            builder.append("## Log Info").append("\r\n");
            appendField(builder, "Time", timeStamp);
            appendField(builder, "Platform", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            appendField(builder, "Device", model);
            appendField(builder, "SDK", sdkVerison);
            appendField(builder, "Layer User ID", layerUserId);
            appendField(builder, "Provider User ID", providerUserId);
            appendField(builder, "Device Token", deviceToken);
            appendField(builder, "User Agent", userAgent);

            // Prefers external cache storage and falls back to internal cache storage.
            File directory = applicationContext.getExternalCacheDir();
            if (directory == null) {
                directory = applicationContext.getCacheDir();
            }
            if (directory == null) {
                return;
            }
            ArrayList<Uri> uris = new ArrayList<>();

            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileName = timeStamp + ".log";

            int max_number_of_line_logs = 5000;
            boolean all_process = true;
            File logFile = new File(directory, fileName);
            // Dumps the last 5000 logcat lines to the file. Because all_process is true, the "-s
            // LayerSDK" tag filter is left out and every tag is included. waitFor blocks the
            // calling thread until the dump has finished, so the file is complete before it is
            // shared.
            String command = String.format("logcat -t %d %s -f %s", max_number_of_line_logs, all_process ? "" : "-s LayerSDK", logFile.getAbsolutePath());
            Process log = Runtime.getRuntime().exec(command);
            log.waitFor();
            // Passing false for ownerOnly makes the file readable by everyone, because the
            // receiving app opens it through a file Uri.
            logFile.setReadable(true, false);
            uris.add(Uri.fromFile(logFile));

            // A screenshot is taken only when PII is on and an activity was given. The activity
            // also needs a focused view; otherwise this is noted at debug level and only the log
            // file is sent.
            if (piiEnabled && from != null) {
                fileName = timeStamp + ".jpg";
                File screenshotFile = null;
                View currentView = from.getCurrentFocus();
                if (currentView == null) {
                    Log.d("LayerSDK", "No getCurrentFocus");
                } else {
                    View rootView = currentView.getRootView();
                    if (rootView == null) {
                        Log.d("LayerSDK", "No getRootView");
                    } else {
                        rootView.setDrawingCacheEnabled(true);
                        // The bitmap is copied out of the drawing cache before caching is turned
                        // off, because turning it off can release the cached bitmap. The copy is
                        // written as JPEG at quality 75 and then recycled.
                        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                        rootView.setDrawingCacheEnabled(false);

                        screenshotFile = new File(directory, fileName);
                        OutputStream os = new FileOutputStream(screenshotFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                        os.flush();
                        os.close();
                        bitmap.recycle();
                        screenshotFile.setReadable(true, false);
                    }
                }
                if (screenshotFile != null) {
                    uris.add(Uri.fromFile(screenshotFile));
                }
            }

            // The summary text goes in EXTRA_TEXT and the files go in EXTRA_STREAM. The chooser
            // lets the user pick any app that handles sending multiple items.
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Layer Android SDK Logs");
            shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(Intent.createChooser(shareIntent, "Send Layer SDK log"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logDebug(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void logException(Throwable throwable) {
        log(Log.ERROR, "Exception", throwable);
    }

    public static void logError(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    public static void logVerbose(int level, String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void logEnter() {
        log(Log.VERBOSE, "Enter", null);
    }

    public static void logExit() {
        log(Log.VERBOSE, "Exit", null);
    }

    /**
     * Returns true only when the exception passed the reportability check and was therefore logged
     * at error level.
     */
    public static boolean logReportableException(Throwable e) {
        if (!isReportable(e)) return false;
        logException(e);
        return true;
    }

    /**
     * At MINIMAL the raw message is used. At the other levels, the timestamp and the first frame
     * outside this class are put in front of it. Exceptions thrown while formatting or writing are
     * printed and never reach the caller.
     */
    private static void log(int logLevel, String message, Throwable throwable) {
        try {
            String logSentence = null;
            if (Logging.logLevel == LayerClient.LogLevel.MINIMAL) {
                logSentence = message;
            } else {
                logSentence = describeCaller() + " : " + message;
            }

            switch (logLevel) {
                // Verbose output appears only at VERBOSE. DETAILED returns at once, and MINIMAL
                // falls through to the break, so both drop the message. Debug output appears at
                // DETAILED or VERBOSE.
                case Log.VERBOSE:
                    if (Logging.logLevel == LayerClient.LogLevel.VERBOSE) {
                        if (throwable == null) {
                            Log.v("LayerSDK", logSentence);
                        } else {
                            Log.v("LayerSDK", logSentence, throwable);
                        }
                    } else if (Logging.logLevel == LayerClient.LogLevel.DETAILED) {
                        return;
                    }
                    break;
                case Log.DEBUG:
                    if (Logging.logLevel == LayerClient.LogLevel.DETAILED || Logging.logLevel == LayerClient.LogLevel.VERBOSE) {
                        if (throwable == null) {
                            Log.d("LayerSDK", logSentence);
                        } else {
                            Log.d("LayerSDK", logSentence, throwable);
                        }
                    }
                    break;
                case Log.INFO:
                    if (throwable == null) {
                        Log.i("LayerSDK", logSentence);
                    } else {
                        Log.i("LayerSDK", logSentence, throwable);
                    }
                    break;
                case Log.WARN:
                    if (throwable == null) {
                        Log.w("LayerSDK", logSentence);
                        Log.w("LayerSDK", getStackTraceString());
                    } else {
                        Log.w("LayerSDK", logSentence, throwable);
                    }
                    break;
                case Log.ASSERT:
                    if (throwable == null) {
                        Log.w("LayerSDK", logSentence);
                        Log.w("LayerSDK", getStackTraceString());
                    } else {
                        Log.w("LayerSDK", logSentence, throwable);
                    }
                    // falls through: assertions are also logged as errors
                case Log.ERROR:
                    // With no throwable, a stack trace of the current thread is written after the
                    // message, so the caller can still be found.
                    if (throwable == null) {
                        Log.e("LayerSDK", logSentence);
                        Log.e("LayerSDK", getStackTraceString());
                    } else {
                        Log.e("LayerSDK", logSentence, throwable);
                    }
                    break;
                default:
                    throw new AssertionError("Unsupported logging level");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appendField(StringBuilder builder, String name, Object value) {
        builder.append(" * ").append(name).append(": ").append((value == null) ? "null" : value).append("\r\n");
    }

    /**
     * Skips native frames, frames from any class whose name contains "logging" (in any case), and
     * getStackTrace methods. This strips the stack-capture calls and this class from traces; a
     * caller class with "logging" in its name is hidden too.
     */
    private static boolean isLoggingFrame(StackTraceElement element) {
        if (element.isNativeMethod()) return true;
        String className = element.getClassName();
        String methodName = element.getMethodName();
        return className.toLowerCase().contains("logging") || methodName.toLowerCase().contains("getstacktrace");
    }

    /**
     * Returns the timestamp and the first frame that passes the filter. Because the frames run
     * from innermost to outermost, that frame is the nearest caller outside the logging code. If
     * every frame is filtered out, it returns an empty string.
     */
    private static String describeCaller() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : elements) {
            if (!isLoggingFrame(element)) {
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz").format(new Date());
                return timeStamp + " : " + element.toString();
            }
        }

        return "";
    }

    /**
     * Lists every frame that passes the filter, innermost first, one per line.
     */
    private static String getStackTraceString() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder();
        builder.append("Stack Trace\r\n");
        for (StackTraceElement element : elements) {
            if (!isLoggingFrame(element)) {
                builder.append(element.toString()).append("\r\n");
            }
        }
        return builder.toString();
    }

    /**
     * Determines whether the given {@link Throwable} should be reported. Layer exceptions are
     * unwrapped to their cause; retryable transport failures are not reportable.
     *
     * @param e The Throwable to check
     * @return whether the Throwable is reportable
     */
    private static boolean isReportable(Throwable e) {
        // Unwraps nested LayerExceptions by following their causes. A chain that ends in null
        // returns false, so a LayerException without a cause is not reportable. A self-cause stops
        // the loop and leaves e on that LayerException.
        for (; ; ) {
            if (e == null) return false;
            if (!(e instanceof LayerException)) break;
            Throwable cause = e.getCause();
            if (cause == e) {
                break;
            } else {
                e = cause;
            }
        }
        // For example, a LayerException wrapping a TransportException of type RETRYABLE_CHALLENGE
        // returns false. A TransportException with a null type, or any other type, returns true,
        // as does any other non-null throwable.
        if (e instanceof TransportException) {
            TransportException transportException = (TransportException) e;
            if (transportException.getType() == null) return true;
            switch (transportException.getType()) {
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_CHALLENGE:
                    return false;
            }
            return true;
        }
        return true;
    }
}
