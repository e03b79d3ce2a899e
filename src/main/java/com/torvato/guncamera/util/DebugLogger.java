/*
 * Sends debug text to Logcat under one tag and, when the file flag is on, also appends it to a
 * text file at the external storage root. The Error and Throwable overloads pass the message and
 * description through the String path before printing the stack trace. The Exception overload,
 * which Java picks for any Exception argument, only prints the stack trace.
 */
package com.torvato.guncamera.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugLogger {

    private final static String LOG_TAG = "guncam";

    // Debug feature - write log into a file
    private static boolean FILE_MODE = false;
    private static String FILE_NAME = "guncam.txt";

    public static void log(Exception e) {
        e.printStackTrace();
    }

    public static void log(Error e) {
        log(e.getMessage());
        log(e.toString());
        e.printStackTrace();
    }

    public static void log(Throwable e) {
        log(e.getMessage());
        log(e.toString());
        e.printStackTrace();
    }

    public static void log(String message) {
        if (message != null) {
            if (FILE_MODE) {
                try {
                    // Opens the file in append mode and closes it on every call, so each message
                    // is written out at once.
                    PrintWriter writer = new PrintWriter(new FileWriter(Environment.getExternalStorageDirectory()
                            + "/" + FILE_NAME, true));
                    writer.append(message + " - \n ");
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(LOG_TAG, message);
            } else {
                Log.d(LOG_TAG, message);
            }
        }
    }

}
