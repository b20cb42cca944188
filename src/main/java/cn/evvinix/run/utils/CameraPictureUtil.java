/*
 * Launches the system camera, crop and gallery-picker screens from an Activity or Fragment, and
 * reads their results back. Camera and named-crop calls first create an empty file under
 * LocalFileUtil.getCameraDir. They save its absolute path in the shared static lastImagePath,
 * which a result handler later reads through getLastImagePath. Results reach the caller's
 * onActivityResult under request code 101 for the camera, 103 for cropping and 100 for the
 * gallery. getBitmapFromIntent reads a crop result, and getImageFromGallery2 turns a picked image
 * into a file path.
 */
package cn.evvinix.run.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;

import java.io.File;
import java.io.IOException;

/**
 * 拍照，照片裁剪，从图库选取照片等操作
 */
public class CameraPictureUtil {

    /**
     * Path of the newest file made by takePhoto, takePhotoFromFragment or cropImage with a file
     * name. It is static, so each such call overwrites it, and it stays null until one succeeds.
     */
    private static String lastImagePath;

    /**
     * 获取裁剪图片
     */
    public static Bitmap getBitmapFromIntent(Intent data) {
        Bitmap rst = null;
        // cropImage sets return-data to true, so the cropped bitmap comes back in the "data"
        // extra. The result is null when the extras or that key are missing, and data itself must
        // not be null.
        Bundle extras = data.getExtras();
        if (extras != null) {
            rst = extras.getParcelable("data");
            if (rst != null) {
                // Logs height times row bytes, the pixel memory: a 320x320 ARGB_8888 bitmap has
                // 1280 row bytes, giving 409600.
                LogUtil2.debug("CameraPictureUtil",
                        "crop image size------->"
                                + rst.getHeight() * rst.getRowBytes());
            }
        }

        return rst;
    }

    public static String getLastImagePath() {
        return lastImagePath;
    }

    public static String takePhoto(Activity activity) {
        String imgPath = null;
        try {
            //这里直接用当前时间命名,防止重复
            String fileName = System.currentTimeMillis() + ".jpg";

            File file = new File(LocalFileUtil.getCameraDir(activity), fileName);
            // The empty file gives the camera a fixed target to write into. If it is not created,
            // exists() is false, no camera starts and null is returned.
            file.createNewFile();
            if (file.exists()) {
                Uri photoUri = Uri.fromFile(file);
                imgPath = file.getAbsolutePath();
                lastImagePath = imgPath;
                LogUtil2.debug("CameraPictureUtil", "生成的图片途径是：" + imgPath);
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 101 marks a camera capture; the photo then sits at the returned
                // path, also kept in lastImagePath.
                activity.startActivityForResult(intent, 101);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showToast(activity, R.string.sd_createiamge_failed);
        }
        return imgPath;
    }


    /**
     * 从图库获取图片
     *
     * @param activity 需确保不为null
     * @param data     需确保不为null
     * @return 图片路径，出错时返回空字符串
     */
    public static String getImageFromGallery2(Activity activity, Intent data) {
        String path = "";
        try {
            Uri uri = data.getData();
            // Asks the media provider for the DATA column, which holds the file path of the picked
            // content URI.
            String[] fileColumns = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(uri,
                    fileColumns, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor
                        .getColumnIndex(fileColumns[0]);
                path = cursor.getString(column_index);
                cursor.close();
            } else {
                path = uri.getPath();
            }
            LogUtil2.debug("CameraPictureUtil",
                    "getImageFromGallery() returned: " + path);
        } catch (Exception e) {
            LogUtil2.error("CameraPictureUtil",
                    e != null ? e.getMessage() : "error");
            return "";
        }
        return path;
    }


    /**
     * 从Fragment打开相机
     */
    public static String takePhotoFromFragment(Fragment fragment) {
        String imgPath = null;
        // Works like takePhoto, but it starts through the fragment, so the fragment's own
        // onActivityResult gets code 101. The activity is used only for the camera directory and
        // the toast.
        Activity activity = fragment.getActivity();
        try {
            //这里直接用当前时间命名,防止重复
            String fileName = System.currentTimeMillis() + ".jpg";

            File file = new File(LocalFileUtil.getCameraDir(activity), fileName);
            LogUtil2.debug("CameraPictureUtil", "[camera img path] = " + file.getAbsolutePath());
            file.createNewFile();
            if (file.exists()) {
                Uri photoUri = Uri.fromFile(file);
                imgPath = file.getAbsolutePath();
                lastImagePath = imgPath;
                LogUtil2.debug("CameraPictureUtil", "生成的图片途径是：" + imgPath);
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                fragment.startActivityForResult(intent, 101);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showToast(activity, R.string.sd_createiamge_failed);
        }
        return imgPath;
    }

    /**
     * 裁剪图片
     */
    public static void cropImage(Activity activity, Uri uri, int maxOutputX,
                                 int maxOutputY, String fileName) {
        // Opens the crop screen with a 1:1 aspect ratio, sized by outputX and outputY. Because
        // return-data is true, getBitmapFromIntent can read the result.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", maxOutputX);
        intent.putExtra("outputY", maxOutputY);
        intent.putExtra("return-data", true);
        // With a file name, it also asks the cropper to write to that file and records the path.
        // An IOException only drops the output file, and the crop still starts.
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(LocalFileUtil.getCameraDir(activity), fileName);
            try {
                file.createNewFile();
                lastImagePath = file.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // startActivityForResult throws if no app handles the crop action, and cropImageSafely
        // catches that.
        activity.startActivityForResult(intent, 103);
    }

    public static void cropImageSafely(Activity activity, Uri uri, String fileName) {
        // Caps the crop at 320 by 320 and turns any exception into a log entry and a toast.
        int maxWidth = 320;
        int maxHeight = 320;
        try {
            cropImage(activity, uri, maxWidth, maxHeight, fileName);
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("CameraPictureUtil", "crop error", e);
            }
            MyApplication.getInstance().showToast(R.string.toast_fail_to_crop_image);
        }
    }

    /**
     * 打开选择图片浏览器
     */
    public static void pickImage(Activity activity) {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Intent intent = new Intent(Intent.ACTION_PICK, contentUri);
        // Starts the picker only if some app handles ACTION_PICK for external images, since
        // starting with no handler would throw. Otherwise it toasts through the application
        // instance.
        if (activity.getPackageManager()
                .queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivityForResult(intent, 100);
        } else {
            MyApplication instance = MyApplication.getInstance();
            instance.showToast(R.string.toast_fail_to_open_photo_file);
        }
    }

    public static void pickImageFromFragment(Fragment fragment) {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Intent intent = new Intent(Intent.ACTION_PICK, contentUri);
        // Also requires the fragment to be attached, because getActivity is null otherwise.
        if (fragment.getActivity() != null && fragment.getActivity().getPackageManager()
                .queryIntentActivities(intent, 0).size() > 0) {
            fragment.startActivityForResult(intent, 100);
        } else {
            MyApplication instance = MyApplication.getInstance();
            instance.showToast(R.string.toast_fail_to_open_photo_file);
        }
    }

}
