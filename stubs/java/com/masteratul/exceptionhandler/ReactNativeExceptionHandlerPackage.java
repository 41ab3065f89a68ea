// Stand-in for a third-party React Native package: plain, it adds no modules.
package com.masteratul.exceptionhandler;

import com.facebook.react.shell.MainReactPackage;

public class ReactNativeExceptionHandlerPackage extends MainReactPackage {
}
