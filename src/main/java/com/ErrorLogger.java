/*
 * Writes an error under the adnw log tag as category, code and exception.
 */
package com;

import android.content.Context;
import android.util.Log;

public class ErrorLogger {
    public static void logError(Context context, String category, int code, Exception exception) {
        Log.e("adnw", category + " error " + code, exception);
    }
}
