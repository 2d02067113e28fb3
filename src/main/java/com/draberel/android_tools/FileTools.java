/*
 * Small I/O helpers: Java serialization of one object to and from app-private storage, UTF-8 text
 * files read from a path or a raw resource, and file-name cleanup. Each stream is closed through
 * close, which catches its own error. I/O failures are printed or turned into a null result rather
 * than thrown. readText is the shared reader used by the text loaders and by HttpRequest.
 */
package com.draberel.android_tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileTools {

    public static void saveObjectToInternalStorage(String fileName, Object object, Context context) {
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name.
            out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Returns null when nothing was saved or the file can't be read.
     */
    public static Object loadObjectFromInternalStorage(String fileName, Context context) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(fileName));
            return in.readObject();
        } catch (IOException e) {
            // A missing file arrives here as FileNotFoundException, so loading before anything was
            // saved quietly gives null.
            return null;
        } catch (ClassNotFoundException e) {
            // A stored class that can't be found in the app is logged and yields null.
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces characters a file name can't hold with '_'.
     */
    public static String getValidFileName(String name) {
        // The pattern covers slash, backslash, colon, wildcards, quote, angle brackets, pipe and
        // control characters; for example, "a/b:c?" becomes "a_b_c_". A null name throws.
        return name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1F\\x7F]", "_");
    }

    public static String getFileNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // The dot > 0 test keeps hidden names whole: ".profile" stays ".profile", while
        // "clip.tar.gz" gives "clip.tar".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static void saveTextFile(File file, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Overwrites the file and stores the text as UTF-8, the same encoding readText
            // decodes.
            out.write(text.getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Returns null on failure.
     */
    public static String loadTextFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readText(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Returns null on failure.
     */
    public static String loadTextFileFromRaw(int resId, Context context) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            return readText(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to the end of the stream in 8 KB chunks and decodes only once at the end, so
        // multi-byte characters split across chunks stay intact.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "utf-8");
    }

    public static void close(Closeable stream) {
        // Accepts null, so finally blocks can call it when the stream was never opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
