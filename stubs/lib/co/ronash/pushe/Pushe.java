// Stand-in for the Pushe push service's Pushe class, written for this project: only the members the
// app calls. No push service is contacted.
package co.ronash.pushe;

import android.content.Context;

public class Pushe {
    public static void initialize(Context context, boolean showDialog) {
    }

    /** A stable, non-null device id (the same for every call on this app). */
    public static String getPusheId(Context context) {
        return "pid_" + Integer.toHexString(context.getPackageName().hashCode());
    }
}
