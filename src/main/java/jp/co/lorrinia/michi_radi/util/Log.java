/*
 * Offers the same v, d, i, w and e signatures as android.util.Log for the app's classes, but every
 * method body is empty, so no call writes any log output.
 */
package jp.co.lorrinia.michi_radi.util;

public final class Log {

    private static final String TAG = "MICHI_RADI";

    private Log() {
    }

    public static void v(String tag, String msg) {
    }

    public static void v(String tag, String msg, Throwable t) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String tag, Throwable t) {
    }

    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable t) {
    }

    public static void i(String tag, String msg) {
    }

    public static void w(String tag, String msg, Throwable t) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable t) {
    }

}
