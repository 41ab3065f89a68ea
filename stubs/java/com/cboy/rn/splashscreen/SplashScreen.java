// Stand-in for a third-party React Native package: plain, there is no splash screen to show.
package com.cboy.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity, boolean fullScreen) {
    }
}
