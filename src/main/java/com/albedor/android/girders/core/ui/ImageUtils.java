package com.albedor.android.girders.core.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for dealing with image files anything that does not fit into the other packages will probably end up in
 * this class
 */
public final class ImageUtils {

  private static final String LOG_TAG = "ImageUtils";

  /**
   * Color matrix for achieving the negative effect of an image
   */
  private static float[] negativeMatrix = {
      -1.0f, 0.0f, 0.0f, 0.0f, 255.0f, // red
      0.0f, -1.0f, 0.0f, 0.0f, 255.0f, // green
      0.0f, 0.0f, -1.0f, 0.0f, 255.0f, // blue
      0.0f, 0.0f, 0.0f, 1.0f, 0.0f // alpha
  };

  /**
   * Color matrix for a highlighted version of an image
   */
  private static float[] highlightedMatrix = {
      -1.0f, 10.0f, 50.0f, 0.0f, 255.0f, // red
      0.0f, -1.0f, 0.0f, 0.0f, 255.0f, // green negative
      0.0f, 0.0f, -1.0f, 0.0f, 255.0f, // blue negative
      0.0f, 0.0f, 0.0f, 1.0f, 0.0f // alpha
  };

  /**
   * Private constructor.
   */
  private ImageUtils() {

  }

  /**
   * Loads a drawable from the assets folder of the application.
   * 
   * @param filePathInAssets
   *          the file path to the assets folder included the image file name
   * @param originalDensity
   *          the original density of the image
   * @return a drawable containing the image
   */
  public static Drawable loadImageFromAssets(final String filePathInAssets, final int originalDensity) {

    final BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDensity = originalDensity;

    final Context context = GirdersApp.getInstance();
    Drawable drawable = null;

    InputStream is = null;
    try {
      is = context.getAssets().open(filePathInAssets, AssetManager.ACCESS_BUFFER);

      final Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
      if (bm != null) {
        drawable = new BitmapDrawable(context.getResources(), bm);
      } else {
        Log.e(LOG_TAG, "Image '" + filePathInAssets + "' cannot be decoded");
      }
    } catch (final FileNotFoundException notFound) {
      Log.e(LOG_TAG, "Image '" + filePathInAssets + "' does not exists in assets");
    } catch (final Exception e) {
      Log.e(LOG_TAG, "Error reading image '" + filePathInAssets + "' from assets", e);
    } finally {
      IOUtils.closeQuietly(is);
    }

    return drawable;
  }

  /**
   * Loads a bitmap drawable found inside the files dir or its parent directory of the currently running app
   * 
   * @param filePathInFiles
   *          the file path inside the file directory of the application
   * @param originalDensity
   *          the original density of the image
   * @param fromFiles
   *          where to load from: false -> from the parent of the files dir, true -> from files dir
   * @return a drawable containing the image
   */
  public static Drawable loadImageFromFilesystem(final String filePathInFiles, final int originalDensity,
      final boolean fromFiles) {
    Drawable drawable = null;

    final Context context = GirdersApp.getInstance();
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDensity = originalDensity;

    final File filesDir = context.getFilesDir();

    final File dir;
    if (fromFiles) {
      dir = filesDir;
    } else {
      dir = filesDir.getParentFile();
    }

    try {

      File file = new File(dir, filePathInFiles);

      final Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
      if (bm != null) {
        drawable = new BitmapDrawable(context.getResources(), bm);
      } else {
        Log.e(LOG_TAG, "Image '" + filePathInFiles + "' cannot be decoded");
      }
    } catch (final Exception e) {
      Log.e(LOG_TAG, "Error reading image '" + filePathInFiles + "' from file system");
    }

    return drawable;
  }

  /**
   * Applies a color matrix to a bitmap and returns its negative version
   * 
   * @param sampleBitmap
   *          the bitmap of the image
   * @return the negative version of the original bitmap
   **/
  public static Bitmap getNegativeBitmap(Bitmap sampleBitmap) {
    Bitmap bitmap = getBitmapFromMatrix(sampleBitmap, negativeMatrix);
    return bitmap;
  }

  /**
   * Applies a color matrix to a bitmap and returns its highlighted version
   * 
   * @param sampleBitmap
   *          the bitmap of the image
   * @return the highlighted version of the original bitmap
   **/
  public static Bitmap getHighlightedBitmap(Bitmap sampleBitmap) {
    return getBitmapFromMatrix(sampleBitmap, highlightedMatrix);
  }

  public static Drawable getDrawableWithBadge(int baseDrawable, int badgeDrawable) {
    final Context context = GirdersApp.getInstance();
    final Resources resources = context.getResources();

    BitmapDrawable drawableBase = (BitmapDrawable) resources.getDrawable(baseDrawable);
    BitmapDrawable drawableBadge = (BitmapDrawable) resources.getDrawable(badgeDrawable);

    return getDrawableWithBadge(drawableBase, drawableBadge, false);
  }

  public static Drawable getDrawableWithBadge(BitmapDrawable drawableBase, BitmapDrawable drawableBadge,
      boolean addPadding) {
    Drawable[] layers = new Drawable[2];
    layers[0] = drawableBase;
    layers[1] = drawableBadge;

    drawableBase.setGravity(android.view.Gravity.CENTER);
    drawableBadge.setGravity(android.view.Gravity.TOP | android.view.Gravity.RIGHT);

    LayerDrawable layeredDrawable = new LayerDrawable(layers);
    if (addPadding) {
      int deltaPadding = 7;
      int bottomPadding = 3;
      layeredDrawable.setLayerInset(0, deltaPadding, bottomPadding, deltaPadding, bottomPadding);
    }

    return layeredDrawable;
  }

  private static Bitmap getBitmapFromMatrix(Bitmap sampleBitmap, float[] colorTransform) {
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.set(colorTransform);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
    Bitmap rBitmap = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
    Paint paint = new Paint();
    paint.setColorFilter(filter);
    // the filtered pixels replace the copy's instead of being blended over them
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    Canvas myCanvas = new Canvas(rBitmap);
    myCanvas.drawBitmap(rBitmap, 0, 0, paint);
    return rBitmap;
  }

}
