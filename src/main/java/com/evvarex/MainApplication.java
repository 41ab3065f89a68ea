/*
 * Application object that stores a random user id on first start and configures the React Native
 * host with its packages, including the Bluetooth bridge package. It also owns the single static
 * BluetoothDataWrapper. The activity calls initGlobal once its checks pass, which creates the
 * wrapper and hands it to the bridge package. Lifecycle calls are forwarded to the wrapper and
 * ignored while it is still null.
 */
package com.evvarex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.babisoft.ReactNativeLocalization.ReactNativeLocalizationPackage;
import com.cboy.rn.splashscreen.SplashScreenReactPackage;
import com.evvarex.hardwire.BluetoothDataWrapper;
import com.evvarex.react.BluetoothProviderRP;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.oblador.vectoricons.VectorIconsPackage;

import im.shimo.react.prompt.RNPromptPackage;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Assigned only when the host builds its package list; linkDataWrapper dereferences it, so
   * initGlobal relies on getPackages having run first.
   */
  BluetoothProviderRP bluetoothProviderRP;

  private final Random rng = new SecureRandom();
  /**
   * Sixty-two symbols, so each character drawn with the SecureRandom above carries about 5.95
   * bits.
   */
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  /**
   * Null until initGlobal runs; each call to initGlobal replaces it with a new instance.
   */
  public static BluetoothDataWrapper dataWrapper;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off, so the host loads the bundled JavaScript instead of contacting a
      // development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {

      bluetoothProviderRP = new BluetoothProviderRP();

      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new VectorIconsPackage(),
          new SplashScreenReactPackage(),
          new RNPromptPackage(),
          new ReactNativeLocalizationPackage(),
          new ReactNativeExceptionHandlerPackage(),
          bluetoothProviderRP
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before any activity's onCreate, so MainActivity can already read the id.
    this.generateUUID();
    SoLoader.init(this, /* native exopackage */ false);

  }

  private void generateUUID() {
    Context context = getApplicationContext();

    SharedPreferences sharedPref = context.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    String oldUUID = sharedPref.getString(getApplicationContext().getString(R.string.user_uuid_key),"");

    // An empty value means no id yet; an existing id is kept, so it persists across restarts until
    // app data is cleared.
    if(!oldUUID.equals(""))return;

    SharedPreferences.Editor editor = sharedPref.edit();
    // With 32 characters in groups of 8, the id is four blocks of eight joined by three dashes, 35
    // characters in all.
    editor.putString(getString(R.string.user_uuid_key), this.randomUUID(32, 8, '-'));
    editor.apply();

  }

  private char randomChar() {
    return ALPHABET.charAt(rng.nextInt(ALPHABET.length()));
  }

  // count random chars, with a separator between every group of separatorGroup chars
  private String randomUUID(int count, int separatorGroup, char separator) {
    final StringBuilder builder = new StringBuilder();
    int groupLength = 0;

    while (count > 0) {
      // For count 32 and group 8, the separator goes before the 9th, 17th and 25th characters,
      // never first (groupLength starts at 0) or last (the loop ends when count reaches 0).
      if (groupLength == separatorGroup) {
        builder.append(separator);
        groupLength = 0;
      }
      count--;
      groupLength++;
      builder.append(randomChar());
    }
    return builder.toString();
  }

  public void initGlobal(){
    dataWrapper = new BluetoothDataWrapper(getApplicationContext());
    this.linkDataWrapper();
  }

  /**
   * Only unregisters the adapter-state receiver; the static wrapper stays in place.
   */
  public void destroyGlobal(){
    if(dataWrapper == null) return;
    dataWrapper.removeListener();
  }

  public void linkDataWrapper(){
    this.bluetoothProviderRP.setDataWrapper(dataWrapper);
  }

  public void applicationDidBecomeActive(){
    if(dataWrapper==null) return;

    dataWrapper.applicationDidBecomeActive();
  }

  public void applicationDidEnterBackground(){
    if(dataWrapper==null) return;

    dataWrapper.applicationDidEnterBackground();
  }
}
