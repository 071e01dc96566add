/*
 * Fields are static, so every caller in the process sees the same values.
 */
package com;

import android.os.Bundle;

/** Settings shared by everything that runs in this process. */
public class ProcessSettings {
    public static boolean isAdsProcess;
    public static Bundle settingsBundle;
}
