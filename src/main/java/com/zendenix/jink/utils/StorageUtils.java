/*
 * Provides app file locations and writes bytes, bitmaps or streams to files. init must be given
 * the Application before any method that calls checkInit, which is most of them, and
 * getInternalFile, so the avatar getters rely on it too. getInternalFile returns a fixed,
 * lower-cased file in a "Jink" folder under internal storage, and getFile creates a new uniquely
 * named .jpg in public Pictures when external storage is mounted. The save overloads write
 * synchronously and return success. The saveInBackground overloads run them on an AsyncTask and
 * then report the destination file to an optional SaveFileCallback.
 */
package com.zendenix.jink.utils;

import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    /**
     * This static field is shared by every method and stays null until init runs.
     */
    private static ContextWrapper mWrapper;

    public static void init(Application application){
        mWrapper = application;
    }

    /**
     * Throws IllegalStateException when init has not been called.
     */
    private static void checkInit(){
        if (mWrapper == null){
            throw new IllegalStateException("Must call init() first.");
        }
    }

    /**
     * String.hashCode is fixed by the Java specification, so this prefix, and the three avatar
     * names built from it, are the same on every run.
     */
    public final static int AVATAR_PHOTO_NAME_PREFIX = "MASTER".hashCode();
    public final static String AVATAR_PHOTO_FILE_NAME = AVATAR_PHOTO_NAME_PREFIX+"_avatar.png";
    public final static String AVATAR_PHOTO_FILE_NAME_OLD = AVATAR_PHOTO_NAME_PREFIX+"_avatar_old.png";
    public final static String AVATAR_PHOTO_FILE_NAME_FAIL = AVATAR_PHOTO_NAME_PREFIX+"_avatar_fail.png";

    /**
     * The name is lower-cased, so "A.png" and "a.png" resolve to the same file. The file is
     * created when missing, but if creation throws IOException the exception is only printed and
     * the File is still returned.
     */
    public static File getInternalFile(String filename){
        checkInit();
        File root = mWrapper.getFilesDir();
        File rootFile = new File(root, "Jink");
        if (!rootFile.exists()){
            rootFile.mkdir();
        }
        File f = new File(rootFile, filename.toLowerCase());
        if (!f.exists()){
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }


    /**
     * createTempFile inserts generated characters between the prefix and ".jpg", so each call
     * gives a new file. A name shorter than three characters makes it throw
     * IllegalArgumentException, which the IOException handler below does not catch.
     */
    public static File getFile(String filename){
        checkInit();
        File root;
        if (isExternalStorageWritable()) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            root = mWrapper.getFilesDir();
        }
        File f;
        try {
            f = File.createTempFile(filename.toLowerCase(), ".jpg", root);
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to a fixed file in the app directory
            File rootFile = new File(root, "Jink");
            if (!rootFile.exists()){
                rootFile.mkdir();
            }
            f = new File(rootFile, filename.toLowerCase());
            if (!f.exists()){
                try {
                    f.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return f;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; read-only and every other state return false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        }
        return false;
    }

    public static File getAvatarFile(){
        return getInternalFile(AVATAR_PHOTO_FILE_NAME);
    }

    public static File getOldAvatarFile(){
        return getInternalFile(AVATAR_PHOTO_FILE_NAME_OLD);
    }

    public static File getFailAvatarFile(){
        return getInternalFile(AVATAR_PHOTO_FILE_NAME_FAIL);
    }

    public static void saveAvatarFile(byte[] bytes){
        checkInit();
        saveInBackground(getAvatarFile(), bytes, null);
    }

    public static void saveAvatarFile(byte[] bytes, SaveFileCallback listener){
        checkInit();
        saveInBackground(getAvatarFile(), bytes, listener);
    }

    public static void saveAvatarFile(Bitmap b){
        checkInit();
        saveInBackground(getAvatarFile(), b, null);
    }

    public static void saveAvatarFile(Bitmap b, SaveFileCallback listener){
        checkInit();
        saveInBackground(getAvatarFile(), b, listener);
    }

    /**
     * Unlike the other avatar overloads, this one writes the bitmap to destFile instead of the
     * avatar file.
     */
    public static void saveAvatarFile(Bitmap b, SaveFileCallback listener, File destFile){
        checkInit();
        saveInBackground(destFile, b, listener);
    }

    /**
     * The bitmap is converted to bytes first, and the byte writer's result is returned.
     */
    public static boolean save(File destFile, Bitmap b){
        checkInit();
        return save(destFile, BitmapUtils.convertBitmapToByteArray(b));
    }

    public static void saveInBackground(final File destFile, final Bitmap b){
        checkInit();
        saveInBackground(destFile, b, null);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread. The result of
     * save is discarded, so the listener receives destFile even when the write failed.
     */
    public static void saveInBackground(final File destFile, final Bitmap b, final SaveFileCallback listener){
        checkInit();
        new AsyncTask<Void, Integer, File>(){

            @Override
            protected File doInBackground(Void... params) {
                save(destFile, b);
                return destFile;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener != null){
                    listener.done(file);
                }
            }
        }.execute();
    }

    /**
     * Opening the stream replaces any existing content. The method returns true only when both the
     * write and the close succeed; on IOException it prints the error, closes the stream and
     * returns false.
     */
    public static boolean save(File destFile, byte[] bytes){
        checkInit();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            fos.write(bytes);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(fos);
        }
        return false;
    }

    public static void saveInBackground(final File destFile, final byte[] bytes){
        checkInit();
        saveInBackground(destFile, bytes, null);
    }

    public static void saveInBackground(final File destFile, final byte[] bytes, final SaveFileCallback listener){
        checkInit();
        new AsyncTask<Void, Integer, File>(){

            @Override
            protected File doInBackground(Void... params) {
                save(destFile, bytes);
                return destFile;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener != null){
                    listener.done(file);
                }
            }
        }.execute();
    }

    /**
     * Copies in 1 KB chunks and closes the input stream, whether or not the copy succeeds. The
     * caller must not read from it afterwards.
     */
    public static boolean save(File destFile, InputStream is){
        checkInit();
        OutputStream out = null;
        try {
            out = new FileOutputStream(destFile);

            // Only len bytes of each read are written, so a final partial chunk, for example 300
            // of the 1024 bytes, is not padded with stale buffer data.
            byte buf[] = new byte[1024];
            int len;
            while((len=is.read(buf))!=-1){
                out.write(buf, 0, len);
            }
            is.close();
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            closeQuietly(is);
        }
        return false;
    }

    /**
     * Closes c, if there is one, and ignores a failure to close.
     */
    public static void closeQuietly(java.io.Closeable c){
        if (c != null){
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void saveInBackground(final File destFile, final InputStream is){
        checkInit();
        saveInBackground(destFile, is, null);
    }

    /**
     * The stream is read and closed on the worker thread, so the caller must hand it over and not
     * touch it again.
     */
    public static void saveInBackground(final File destFile, final InputStream is, final SaveFileCallback listener){
        checkInit();
        new AsyncTask<Void, Integer, File>(){

            @Override
            protected File doInBackground(Void... params) {
                save(destFile, is);
                return destFile;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (listener != null){
                    listener.done(file);
                }
            }
        }.execute();
    }

    /**
     * done is called on the main thread with the destination file, whether or not the save
     * succeeded.
     */
    public interface SaveFileCallback{
        void done(File file);
    }
}
