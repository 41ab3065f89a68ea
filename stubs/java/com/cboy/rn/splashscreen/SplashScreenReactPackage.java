// Stand-in for a third-party React Native package: plain, it adds no modules.
package com.cboy.rn.splashscreen;

import com.facebook.react.shell.MainReactPackage;

public class SplashScreenReactPackage extends MainReactPackage {
}
