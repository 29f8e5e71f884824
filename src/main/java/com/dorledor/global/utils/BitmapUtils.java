package com.dorledor.global.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * JPEG quality on the 0–100 scale.
     */
    private static final int JPEG_QUALITY = 90;
    /**
     * Longest side of a compressed bitmap, in pixels
     */
    private static final int MAX_BITMAP_SIDE = 1024;

    /**
     * Decodes a bitmap from the stream and closes the stream
     */
    public static Bitmap decodeStream(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inPurgeable is deprecated and has effect only before Android 5.
        options.inPurgeable = true;
        try {
            // Returns null when the data cannot be decoded. The stream is closed in either case.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into the cache directory
     * @return the file, null if it could not be written
     */
    public static File convertBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        // Overwrites any cache file that has the same name.
        File file = new File(context.getCacheDir(), fileName);
        if (writeJpeg(bitmap, file))
            return file;
        return null;
    }

    /**
     * Writes the bitmap as a JPEG into the directory, creating it if needed
     * @return the name of the written file (without the directory), null on failure
     */
    public static String saveImageIntoExternalStorage(Bitmap bitmap, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists() && !dir.mkdirs())
            return null;
        // The name comes from the current time in ms, so two saves in the same millisecond write
        // the same file.
        String fileName = "catwalk_" + System.currentTimeMillis() + ".jpg";
        if (writeJpeg(bitmap, new File(dir, fileName)))
            return fileName;
        return null;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // compress returns false on failure. The file is then left in place, possibly empty or
            // partial.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
            outputStream.flush();
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Crops the centred square of the smaller side
     */
    public static Bitmap centerCropBitmap(Bitmap bitmap) {
        // E.g. 1200×800 gives side 800, x 200, y 0: the middle 800×800.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        return Bitmap.createBitmap(bitmap, x, y, side, side);
    }

    /**
     * Decodes JPEG bytes (e.g. from the camera)
     */
    public static Bitmap toBitmap(byte[] data) {
        // Returns null for bytes that cannot be decoded; data must not be null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Scales the bitmap down so its longest side is at most MAX_BITMAP_SIDE, keeping the aspect ratio.
     * A bitmap that is small enough is returned as is.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longestSide = Math.max(width, height);
        if (longestSide <= MAX_BITMAP_SIDE)
            return bitmap;
        // E.g. 4000×3000: scale 0.256 gives 1024×768.
        float scale = (float) MAX_BITMAP_SIDE / longestSide;
        // Math.max keeps a very thin side from rounding to 0: 5000×2 would give 1024×0.4, rounded
        // to 0, so it becomes 1.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
