/*
 * Takes a meal photo with the system camera app and returns it to the web layer as a size-limited,
 * base64-encoded JPEG. takePhoto validates the size limits, creates one temporary file in the
 * cache, shares it with the camera through a FileProvider URI and launches the capture intent.
 * onPhotoResult then decodes, orients, downscales and recompresses that file. The capture field is
 * the shared state between these steps: while it is set, new requests are refused. clearCapture
 * resets it, revokes the URI grant and deletes the file, and load removes stale files left behind
 * by earlier runs.
 */
package com.dalvevia.sandbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "CookMealCamera")
public class MealCameraPlugin extends Plugin {
  /**
   * The same read/write mask is granted on the intent and revoked in clearCapture, so every grant
   * given out is also taken back.
   */
  private static final int URI_FLAGS =
      Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
  /**
   * Holds the single pending capture file; non-null means a camera intent is outstanding.
   */
  private File capture;

  private File captureDirectory() {
    return new File(getContext().getCacheDir(), "meal-camera");
  }

  @Override
  public void load() {
    File[] files = captureDirectory().listFiles();
    if (files == null) return;
    // Only files named with the capture- prefix and last modified more than one hour ago are
    // deleted, for example files left over when the process died before a result arrived.
    long cutoff = System.currentTimeMillis() - 60L * 60L * 1000L;
    for (File file : files) {
      if (file.getName().startsWith("capture-") && file.lastModified() < cutoff) file.delete();
    }
  }

  @PluginMethod
  public void takePhoto(PluginCall call) {
    Integer maxEdge = call.getInt("maxEdge");
    Integer maxBytes = call.getInt("maxBytes");
    // Accepts only maxEdge from 256 to 2048 and maxBytes from 16384 to 1048576, both inclusive;
    // onPhotoResult reads these values from the call again and unboxes them.
    if (
      maxEdge == null ||
      maxEdge < 256 ||
      maxEdge > 2048 ||
      maxBytes == null ||
      maxBytes < 16384 ||
      maxBytes > 1024 * 1024
    ) {
      call.reject("照片尺寸设置有误。");
      return;
    }
    if (this.capture != null) {
      call.reject("相机已打开。");
      return;
    }
    try {
      File directory = captureDirectory();
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Cannot create camera cache");
      }
      // The capture- prefix matches the cleanup filter in load.
      this.capture = File.createTempFile("capture-", ".jpg", directory);
      Uri uri = captureUri(this.capture);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      intent.setClipData(ClipData.newRawUri("Cook meal photo", uri));
      intent.addFlags(URI_FLAGS);
      // A failed launch is rolled back through execute, the same path the result callback uses, so
      // the capture field is cleared there.
      getActivity().runOnUiThread(() -> {
        try {
          startActivityForResult(call, intent, "onPhotoResult");
        } catch (ActivityNotFoundException | SecurityException | IllegalStateException error) {
          execute(() -> {
            clearCapture();
            call.reject("当前设备无法打开相机，可以从相册选照片。");
          });
        }
      });
    } catch (IOException | IllegalArgumentException | SecurityException error) {
      clearCapture();
      call.reject("无法准备临时照片，请重试。");
    }
  }

  @ActivityCallback
  private void onPhotoResult(PluginCall call, ActivityResult result) {
    execute(() -> {
    // If no saved call comes back, the file is still cleared, so the next takePhoto is not
    // blocked.
    if (call == null) {
      clearCapture();
      return;
    }
    try {
      // Cancelling resolves with a cancelled flag rather than rejecting; the finally block still
      // deletes the file.
      if (result.getResultCode() != Activity.RESULT_OK) {
        call.resolve(new JSObject().put("cancelled", true));
        return;
      }
      byte[] jpeg = prepareJpeg(
        this.capture,
        call.getInt("maxEdge"),
        call.getInt("maxBytes")
      );
      call.resolve(new JSObject().put("jpegBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    } catch (Exception error) {
      call.reject("无法读取刚拍摄的照片，请重拍或选照片。");
    } finally {
      clearCapture();
    }
    });
  }

  private Uri captureUri(File file) {
    return FileProvider.getUriForFile(
      getContext(),
      getContext().getPackageName() + ".fileprovider",
      file
    );
  }

  private void clearCapture() {
    // The field is nulled before cleanup, so a repeated call does nothing and a new capture can
    // start at once.
    File file = this.capture;
    this.capture = null;
    if (file == null) return;
    try {
      getContext().revokeUriPermission(captureUri(file), URI_FLAGS);
    } catch (RuntimeException ignored) {
      // A failed revocation is ignored; the file is still deleted below.
    } finally {
      file.delete();
    }
  }

  /**
   * Maps the EXIF orientation to a rotation or mirror, then appends the uniform scale with
   * postScale so it applies after the flip; transpose is a 90° rotation followed by a horizontal
   * mirror.
   */
  private static Matrix photoTransform(int orientation, float scale) {
    Matrix matrix = new Matrix();
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90);
        break;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      default:
        break;
    }
    matrix.postScale(scale, scale);
    return matrix;
  }

  private static byte[] prepareJpeg(File file, int maxEdge, int maxBytes)
      throws IOException {
    // Rejects a missing or empty file, or one over 40 MiB, before any decoding.
    if (file == null || !file.isFile() || file.length() == 0 || file.length() > 40L * 1024L * 1024L) {
      throw new IOException("Invalid camera file");
    }
    String path = file.getAbsolutePath();
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid camera image");

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // Doubles the sample size while the sampled edge is still at least twice maxEdge, e.g. 4000 px
    // with maxEdge 1024 stops at 2 and gives about 2000 px, which the matrix then scales to 1024.
    int largest = Math.max(bounds.outWidth, bounds.outHeight);
    while (largest / options.inSampleSize >= maxEdge * 2) options.inSampleSize *= 2;
    Bitmap decoded = BitmapFactory.decodeFile(path, options);
    if (decoded == null) throw new IOException("Cannot decode camera image");

    Bitmap current = decoded;
    try {
      ExifInterface exif = new ExifInterface(path);
      int orientation = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
      );
      // The factor is capped at 1, so small photos are never enlarged.
      float factor = Math.min(1f, maxEdge / (float) Math.max(decoded.getWidth(), decoded.getHeight()));
      // Bitmap.createBitmap may return the source itself for an identity transform, which is why
      // later recycling compares against decoded.
      current = Bitmap.createBitmap(
        decoded,
        0,
        0,
        decoded.getWidth(),
        decoded.getHeight(),
        photoTransform(orientation, factor),
        true
      );
      // Runs up to four passes, each trying qualities 88, 76, 64 and 50, and returns the first
      // result within maxBytes. After each pass both sides shrink to 3/4, e.g. 1024, 768, 576,
      // then 432 px.
      for (int scalePass = 0; scalePass < 4; scalePass++) {
        int[] qualities = { 88, 76, 64, 50 };
        for (int quality : qualities) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          if (current.compress(Bitmap.CompressFormat.JPEG, quality, output) && output.size() <= maxBytes) {
            return output.toByteArray();
          }
        }
        Bitmap smaller = Bitmap.createScaledBitmap(
          current,
          Math.max(1, current.getWidth() * 3 / 4),
          Math.max(1, current.getHeight() * 3 / 4),
          true
        );
        // Frees the intermediate bitmap but leaves decoded to the finally block, and skips
        // recycling if scaling returned the same object.
        if (current != decoded && current != smaller) current.recycle();
        current = smaller;
      }
      throw new IOException("Camera image remains too large");
    } finally {
      // Runs on both return and throw; the returned bytes are already copied out of the bitmap.
      if (current != decoded) current.recycle();
      decoded.recycle();
    }
  }
}
