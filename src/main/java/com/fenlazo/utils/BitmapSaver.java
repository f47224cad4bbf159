/*
 * Static helpers that write a bitmap as a full-quality JPEG into a directory, decode an image file
 * back into a bitmap, and name a new timestamped JPEG file in the app's external pictures folder.
 */
package com.fenlazo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的保存与读取
 */
public class BitmapSaver {

    /**
     * 把图片以JPEG保存到 dir/name.jpg
     */
    public static void save(Bitmap bitmap, String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The extension is added here, so name must be given without .jpg; an existing file of
        // that name is overwritten. Write errors are only printed, and the caller is not told.
        try (FileOutputStream fos = new FileOutputStream(new File(folder, name + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 在应用的图片目录下为该类照片新建一个文件
     */
    public static File createImageFile(Context context, String type) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, type + "_" + System.currentTimeMillis() + ".jpg");
    }
}
