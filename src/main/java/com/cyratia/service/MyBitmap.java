/*
 * Produces recoloured bitmaps from resources and saves bitmaps as JPEG files. Both builders apply
 * one colour matrix that zeroes the source colour channels, puts the red, green and blue of col in
 * the offset column and keeps alpha, so every pixel becomes col with the source's transparency.
 * bitmap_from_image keeps the decoded image's size, while bitmap_from_drawable draws into a fixed
 * 128x128 bitmap.
 */
package com.cyratia.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;

public class MyBitmap {

    public static Bitmap bitmap_from_image(Context context, int resId, int col) {

        int r = Color.red(col);
        int g = Color.green(col);
        int b = Color.blue(col);

        Bitmap orig = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap dst_bitmap = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst_bitmap);

        Paint paint = new Paint();
        // Offsets are 0..255 values, as ColorMatrix expects, so col 0xFFFF0000 turns every pixel
        // into 255,0,0.
        float mat[] = {0f, 0f, 0f, 0f, r, 0f, 0f, 0f, 0f, g, 0f, 0f, 0f, 0f, b, 0f, 0f, 0f, 1f, 0f};
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new ColorMatrix(mat));
        paint.setColorFilter(filter);
        canvas.drawBitmap(orig, 0f, 0f, paint);

        return dst_bitmap;
    }

    public static Bitmap bitmap_from_drawable(Context context, int resId, int col) {

        int r = Color.red(col);
        int g = Color.green(col);
        int b = Color.blue(col);

        Drawable d = context.getDrawable(resId);
        Bitmap dst_bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst_bitmap);

        float mat[] = {0f, 0f, 0f, 0f, r, 0f, 0f, 0f, 0f, g, 0f, 0f, 0f, 0f, b, 0f, 0f, 0f, 1f, 0f};
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new ColorMatrix(mat));
        d.setColorFilter(filter);
        // Insets the drawable 12 pixels on each side, leaving a 104x104 image centred in the
        // 128x128 bitmap.
        d.setBounds(12, 12, 128 - 12, 128 - 12);
        d.draw(canvas);

        return dst_bitmap;
    }


    public static void writeBitmap(File file, Bitmap bmp) {
        try {
            // Any exception from opening, compressing or closing is caught and ignored, so the
            // caller gets no result either way.
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) { }
    }

}
