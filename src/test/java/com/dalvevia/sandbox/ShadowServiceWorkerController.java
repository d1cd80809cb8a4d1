/*
 * Robolectric shadow, switched on by AppTest's @Config, that replaces
 * ServiceWorkerController.getInstance so bridge startup receives a controller it can call. The
 * returned controller offers no settings and ignores any client it is given.
 */
package com.dalvevia.sandbox;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only stand-in for the WebView provider's service-worker controller, which Robolectric lacks: it does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    // A new anonymous controller is built on every call, and nothing is kept between calls.
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
