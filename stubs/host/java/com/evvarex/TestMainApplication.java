// Stand-in for the phone's part of the app's start. A phone gives every app a native library
// folder, which SoLoader.init reads; Robolectric leaves it unset. Robolectric creates this class in
// place of the manifest's MainApplication when it is on the class path.
package com.evvarex;

public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getDir("lib", MODE_PRIVATE).getPath();
        super.onCreate();
    }
}
