// Stand-in for a third-party React Native package: plain, it adds no modules.
package im.shimo.react.prompt;

import com.facebook.react.shell.MainReactPackage;

public class RNPromptPackage extends MainReactPackage {
}
