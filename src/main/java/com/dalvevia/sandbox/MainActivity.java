/*
 * Starts the Capacitor bridge activity with the app's two local plugins registered.
 */
package com.dalvevia.sandbox;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start. npm plugins load from assets/capacitor.plugins.json; the app's own are registered here. */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registration has to come before super.onCreate, which builds the bridge from the plugins
    // registered at that moment.
    registerPlugin(CookingChannelsPlugin.class);
    registerPlugin(MealCameraPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
