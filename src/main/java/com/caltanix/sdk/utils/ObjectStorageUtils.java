/*
 * Reads and writes one Java-serialized object per file, with object streams that
 * try-with-resources closes; errors pass to the caller.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a serializable object in a file of the app's files directory.
 */
public class ObjectStorageUtils {

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so each write leaves only the
        // latest object.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }
}
