package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics' native crash kit (Fabric is not served; native code does not run
 * here): a kit that does nothing.
 */
public class CrashlyticsNdk extends Kit {
}
