package com.dorrevik.android.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public abstract class BitmapUtils {

    public static Bitmap drawable2Bitmap(Drawable drawable) {
        // The intrinsic size is used, so a drawable reporting -1 or 0 (for example a plain colour)
        // makes createBitmap throw. An alpha channel is kept unless the drawable reports itself
        // opaque.
        Bitmap bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static byte[] bitmap2ByteArray(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compression is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos); // PNG
        return baos.toByteArray();
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredWidth Desired width of the bitmap
     * @param desiredHeight Desired height of the bitmap
     */
    public static int findBestSampleSize(
        int actualWidth,
        int actualHeight,
        int desiredWidth,
        int desiredHeight) {
        double ratio;
        float n = 1.0f;

        // The smaller ratio is used so neither side drops below its target. For example, 1000x800
        // decoded for 300x300 gives min(3.33, 2.67) = 2.67, so the sample size is 2.
        ratio = Math.min( ( double ) actualWidth / ( double ) desiredWidth, ( double ) actualHeight / ( double ) desiredHeight );

        // Only powers of two are produced; a ratio below 2 gives 1, so the image is never
        // downsampled when it is already smaller than the target.
        while (( n * 2 ) <= ratio ) {
            n *= 2;
        }

        return ( int ) n;
    }

    public static int findBestSampleSize(long size, BitmapFactory.Options options) {
        int sampleSize = 1;

        // Keeps incrementing until the pixel count divided by sampleSize squared is at most size.
        // For example, 2000x2000 with size 1,000,000 stops at 2, since 4,000,000 / 4 = 1,000,000.
        while (options.outWidth *
            options.outHeight * (1 / Math.pow(sampleSize, 2)) > size) {
            sampleSize++;
        }

        return sampleSize;
    }

    /**
     * Returns the given width and height unchanged.
     */
    public static int[] getWidthOrHeightResizedDimension(
        int width,
        int height,
        int fitWidth,
        int fitHeight) {
        return new int[] {width, height};
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum edge length to limit primary dimension to.
     * @param maxSecondary Maximum edge length to limit secondary dimension to.
     * @param actualPrimary Actual dimension of the edge whose scale will be used.
     * @param actualSecondary The dimension corresponding to actualPrimary which is
     *        to be scaled to fit within maxSecondary.
     */
    public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
            int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            // Zero in both limits means no limit, so the dimension is unchanged.
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // Only the secondary limit is set, so this side scales by the same ratio. For example,
            // max height 200 on 400x800 gives width 400 * 0.25 = 100.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        // Shrinks the primary side when keeping the aspect ratio would push the other side past
        // its limit. For example, limits 100x100 on 400x800 give 100 * 2 = 200 > 100, so the
        // primary becomes 50.
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    public static Bitmap parseSpecialBitmap(byte[] bytes, Bitmap.Config config, int maxWidth, int maxHeight) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();

        if ((maxHeight == 0) && (maxWidth == 0)) {
            options.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } else {
            // The first pass only reads bounds into options, so the full image is not decoded yet.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            int desiredWidth = BitmapUtils.getResizedDimension(
                maxWidth, maxHeight,
                actualWidth, actualHeight);

            int desiredHeight = BitmapUtils.getResizedDimension(
                maxHeight, maxWidth,
                actualHeight, actualWidth);

            // Must be reset, or the second decode would return no bitmap.
            options.inJustDecodeBounds = false;

            options.inSampleSize = BitmapUtils.findBestSampleSize(
                actualWidth, actualHeight,
                desiredWidth, desiredHeight);

            Bitmap tempBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            // Only rescales when a side still exceeds a positive limit. Sampling alone can leave
            // the result between the desired and maximum sizes.
            if ((tempBitmap != null) && ((maxWidth > 0 && tempBitmap.getWidth() > maxWidth || (maxHeight > 0
                && tempBitmap.getHeight() > maxHeight)))) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap,
                    desiredWidth, desiredHeight, true);

                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        return bitmap;
    }

    public static Bitmap parseSpecialBitmap(
        String localPath,
        Bitmap.Config config,
        int maxWidth, int maxHeight) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if ((maxHeight == 0) && (maxWidth == 0)) {
            options.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeFile(localPath, options);
        } else {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            int desiredWidth = BitmapUtils.getResizedDimension(
                maxWidth, maxHeight,
                actualWidth, actualHeight);

            int desiredHeight = BitmapUtils.getResizedDimension(
                maxHeight, maxWidth,
                actualHeight, actualWidth);

            options.inJustDecodeBounds = false;

            options.inSampleSize = BitmapUtils.findBestSampleSize(
                actualWidth, actualHeight,
                desiredWidth, desiredHeight);
            Bitmap tempBitmap = BitmapFactory.decodeFile(localPath, options);

            // Unlike the byte[] variant, this rescales whenever the size differs from the desired
            // one, including scaling up.
            if ((tempBitmap != null) && ((tempBitmap.getWidth() != desiredWidth || tempBitmap.getHeight() != desiredHeight))) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap,
                    desiredWidth, desiredHeight, true);

                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        return bitmap;
    }
}
