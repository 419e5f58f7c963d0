/*
 * Always calls startForegroundService, unlike androidx, which calls startService below API 26.
 */
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for androidx.core's ContextCompat, which the registries here don't serve: only the
 * member that the app calls.
 */
public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
