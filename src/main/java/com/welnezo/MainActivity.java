package com.welnezo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.meedan.ShareMenuModule;
import com.meedan.ShareMenuPackage;
import com.calrifen.CalrifenModule;
import com.calrifen.CalrifenPackage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Dessicrivo il codice che porta avanti la SplashScreen
    SplashScreen.show(this);
    // Colore della command bar (sotto)
    autoSetTheme();
    // Crash report di Bugly
    if (savedInstanceState == null) {
      CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);
      CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    CalrifenModule calrifen = this.getCalrifenModule();
    if (calrifen != null)
      calrifen.checkCreate();

    checkSharedData();

    // super.onCreate gets null so the activity never restores saved fragment state after process
    // death; theme and splash are set up before it so the first frame uses them.
    super.onCreate(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    // The parent call and theme refresh are posted to the UI thread so window and theme changes
    // run there.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MainActivity.super.onConfigurationChanged(newConfig);
        autoSetTheme();
      }
    });
  }


  /*******
  NFC CODE
  *******/

  // Inoltra il nuovo intent al modulo Calrifen
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Log.i("SmackNfc", "onNewIntent");

    CalrifenModule calrifen = this.getCalrifenModule();
    if (calrifen != null)
      calrifen.onNewIntent(intent);
  }

  private void checkSharedData() {
    Intent intent = getIntent();
    String action = intent.getAction();

    // Only view and edit intents are handed to the share menu module.
    if (action != null && (action.compareTo(Intent.ACTION_VIEW) == 0 ||
            action.compareTo(Intent.ACTION_EDIT) == 0)) {
      ShareMenuModule shareMenu = this.getShareMenuModule();
      if (shareMenu != null)
        shareMenu.onNewIntent(intent);
    }
  }

  private boolean isDarkModeEnabled() {
        /*
            Check the UI Mode flags using a bitwise operator to see
            if Dark Mode is enabled or not.
        */

    //Controllo il tema del device
    Boolean system = (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

    // A non-empty "theme" preference overrides the system setting; an empty or missing value falls
    // back to the system night flag.
    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.aptrock_pref", Context.MODE_PRIVATE);
    String theme = sharedPref.getString("theme", "");

    if (!theme.isEmpty()) {
      Boolean manual = theme.equals("dark");

      // Night mode is forced to the user's choice, whatever a choice before it forced; without a
      // choice it follows the system again.
      if (manual)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
      else
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

      return manual;
    }

    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    return system;
  }


  private void autoSetTheme() {
        /*
            User might have enabled Dark Mode in Android system settings.
            We check if it's enabled and change the style to our Dark Theme.
            If it's not enabled then we change back to our default Light Theme.
        */


    View decorView = getWindow().getDecorView();
    if (isDarkModeEnabled()) {
      // Dark theme gives the bar a black colour and clears every visibility flag, so the
      // navigation buttons are drawn light on it.
      setTheme(R.style.AppThemeDark);
      // Colore della command bar (sotto)
      getWindow().setNavigationBarColor(Color.BLACK);
      decorView.setSystemUiVisibility(0);
    } else {
      setTheme(R.style.AppTheme);
      // Colore della command bar (sotto)
      getWindow().setNavigationBarColor(Color.WHITE);
      // Rimuove il flag status bar light; the light-navigation-bar flag draws dark buttons on the
      // white bar.
      decorView.setSystemUiVisibility((decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
              | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

  }


  private ShareMenuModule getShareMenuModule() {
    ShareMenuPackage shareMenuPackage = null;

    ReactInstanceManager reactInstanceManager = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    List<ReactPackage> packages = reactInstanceManager.getPackages();

    // Packages are matched by class name suffix; the first match wins, and with no match the
    // method dereferences null and throws.
    for (ReactPackage reactPackage : packages) {
      if (!reactPackage.getClass().getName().endsWith("ShareMenuPackage"))
        continue;

      shareMenuPackage = (ShareMenuPackage) reactPackage;
      break;
    }

    return shareMenuPackage.getShareMenuModule();
  }

  private CalrifenModule getCalrifenModule() {
    CalrifenPackage calrifenPackage = null;

    ReactInstanceManager reactInstanceManager = ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    List<ReactPackage> packages = reactInstanceManager.getPackages();

    for (ReactPackage reactPackage : packages) {
      if (!reactPackage.getClass().getName().endsWith("CalrifenPackage"))
        continue;

      calrifenPackage = (CalrifenPackage) reactPackage;
      break;
    }

    return calrifenPackage.getCalrifenModule();
  }

  // RN
  @Override
  protected String getMainComponentName() {
    return "WelneZo";
  }
}
