/*
 * Checks that launching MainActivity registers the three plugins on the bridge and that startup
 * removes only stale capture files. beforeStart creates one file dated two hours back and one new
 * file, and after setup only the new one remains.
 */
package com.dalvevia.sandbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Android launches MainActivity. */
public class StartTest extends AppTest {
  private File old;
  private File fresh;

  @Override
  protected void beforeStart() throws Exception {
    File directory = captureDirectory();
    // mkdirs returns true only if it creates the folder, so the folder must not exist when the
    // test begins.
    assertTrue(directory.mkdirs());
    old = new File(directory, "capture-old.jpg");
    fresh = new File(directory, "capture-fresh.jpg");
    assertTrue(old.createNewFile() && fresh.createNewFile());
    // Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
  }

  @Test
  public void startLoadsThePluginsAndClearsStaleCaptures() {
    for (String plugin : new String[] { "CookMealCamera", "CookingChannels", "LocalNotifications" }) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertFalse(old.exists());
    assertTrue(fresh.exists());
  }
}
