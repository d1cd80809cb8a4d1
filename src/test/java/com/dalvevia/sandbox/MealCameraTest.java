/*
 * Tests CookMealCamera's takePhoto through the bridge, with the test acting as the camera app.
 * Each test posts takePhoto and waits for the capture intent. It then writes a JPEG at the
 * EXTRA_OUTPUT URI, or leaves the file empty, delivers the activity result and reads the bridge's
 * answer. The checks cover scaling to maxEdge, turning the photo upright from EXIF, the byte
 * limit, rejection of bad sizes and of a second open call, cancellation and an empty capture.
 * After each case, no capture file may be left in the cache folder.
 */
package com.dalvevia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The web side takes a meal photo; the test plays the camera app. */
public class MealCameraTest extends AppTest {
  /** FileProvider keeps its roots in a static map, which outlives each test's cache folder here. */
  @Override
  protected void beforeStart() throws Exception {
    // Reads the private field sCache by reflection; if FileProvider does not have that field,
    // getDeclaredField throws and every test here fails before the app starts.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  private static JSONObject sizes(int maxEdge, int maxBytes) throws Exception {
    return new JSONObject().put("maxEdge", maxEdge).put("maxBytes", maxBytes);
  }

  private IntentForResult cameraIntent() throws Exception {
    // The camera is launched asynchronously, so the test polls for the started intent until it
    // appears.
    IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    return started;
  }

  /**
   * list returns null when the folder does not exist, which counts as no captures.
   */
  private String[] captures() {
    String[] names = captureDirectory().list();
    return names == null ? new String[0] : names;
  }

  @Test
  public void photoComesBackUprightAndWithinLimits() throws Exception {
    String callback = post("CookMealCamera", "takePhoto", sizes(1024, 200_000));
    IntentForResult camera = cameraIntent();
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The test writes where the plugin will read: in the capture folder, under the name the output
    // URI ends with.
    File capture = new File(captureDirectory(), output.getLastPathSegment());
    try (OutputStream stream = new FileOutputStream(capture)) {
      // A 3000 by 2000 landscape image tagged as rotated 90 degrees should come back in portrait,
      // with its long edge at most 1024 and its size at most 200,000 bytes.
      Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
    }
    ExifInterface exif = new ExifInterface(capture.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

    JSONObject answer = answer(callback);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // The photo comes back as base64 JPEG text in data.jpegBase64.
    byte[] jpeg = Base64.decode(answer.getJSONObject("data").getString("jpegBase64"), Base64.DEFAULT);
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertTrue("upright", photo.getHeight() > photo.getWidth());
    assertTrue(Math.max(photo.getWidth(), photo.getHeight()) <= 1024);
    assertTrue(jpeg.length <= 200_000);
    // The plugin deletes its capture file once it has answered.
    assertEquals(0, captures().length);
  }

  @Test
  public void badSizesSecondCallCancelAndEmptyPhoto() throws Exception {
    // A maxEdge of 100 is outside what the plugin accepts, so the call is rejected before any
    // camera opens.
    assertEquals("照片尺寸设置有误。", error(call("CookMealCamera", "takePhoto", sizes(100, 200_000))));

    String first = post("CookMealCamera", "takePhoto", sizes(1024, 200_000));
    IntentForResult camera = cameraIntent();
    // A second takePhoto made while the first is still waiting for the camera is rejected, and the
    // first call stays open.
    assertEquals("相机已打开。", error(call("CookMealCamera", "takePhoto", sizes(1024, 200_000))));
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, new Intent());
    // Cancelling resolves the first call with cancelled set to true rather than rejecting it, and
    // leaves no capture file.
    assertTrue(answer(first).getJSONObject("data").getBoolean("cancelled"));
    assertEquals(0, captures().length);

    String empty = post("CookMealCamera", "takePhoto", sizes(1024, 200_000));
    // RESULT_OK with nothing written to the output file is rejected rather than answered with an
    // empty photo.
    shadowOf(activity).receiveResult(cameraIntent().intent, Activity.RESULT_OK, new Intent());
    assertEquals("无法读取刚拍摄的照片，请重拍或选照片。", error(answer(empty)));
    assertEquals(0, captures().length);

    // checkActivities(true) makes startActivity throw when no activity resolves the intent, as on
    // a device without a camera app.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("当前设备无法打开相机，可以从相册选照片。", error(call("CookMealCamera", "takePhoto", sizes(1024, 200_000))));
    assertEquals(0, captures().length);
  }
}
