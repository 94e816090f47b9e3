package com.jalvolix.ar;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Represent a texture. */
public class Texture {

  private static final String TAG = Texture.class.getSimpleName();

  /** pixel data of texture */
  public byte[] data;

  /** width of texture */
  public int width;

  /** height of texture */
  public int height;

  /**
   * Load texture.
   *
   * @param path assets path
   * @param assetManager asset manager
   * @return bitmap of texture
   */
   public static Bitmap loadTextureFromApk(String path, AssetManager assetManager) {
    InputStream inputStream = null;

    try {
      // ACCESS_BUFFER asks for the whole asset to be readable as one buffer, suiting a single
      // decode pass.
      inputStream = assetManager.open(path, AssetManager.ACCESS_BUFFER);
    } catch (IOException e) {
      // A missing asset is only logged; callers get null and must check for it.
      Log.i(TAG, e.getMessage());
      return null;
    }

    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

    // Returns null if the bytes are not a decodable image; the stream is closed either way.
    Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
    try {
      bufferedInputStream.close();
    } catch (IOException e) {
      Log.i(TAG, e.getMessage());
    }
    return bitmap;
  }
}
