// Stand-in for a third-party React Native package: plain, it adds no modules.
package com.babisoft.ReactNativeLocalization;

import com.facebook.react.shell.MainReactPackage;

public class ReactNativeLocalizationPackage extends MainReactPackage {
}
