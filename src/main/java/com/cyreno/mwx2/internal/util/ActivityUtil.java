/*
 * Converts the default display's current rotation into an ActivityInfo screen-orientation
 * constant. The one static method reads the display's real pixel size and its rotation, works out
 * whether the device's natural orientation is portrait or landscape, and then maps the rotation
 * through the table for that case. Any failure along the way yields
 * SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {
    public static int getScreenOrientation(Context context) {
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();

            // getRealMetrics includes areas covered by system decorations, so width and height
            // describe the full physical screen as it is currently turned.
            display.getRealMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            int rotation = display.getRotation();

            // isPort ends up meaning the display is naturally portrait: a tall screen at 0 or 180
            // degrees, or a wide screen at 90 or 270. For example, a 1080x2340 phone turned to
            // ROTATION_90 reports 2340x1080, so the second test sets isPort. A 2560x1600 tablet at
            // ROTATION_0 fails both tests and takes the landscape branch. A square screen always
            // counts as portrait.
            boolean isPort = (height >= width) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
            isPort |= (width >= height) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
            boolean isLand = !isPort;

            if (isPort) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            } else if (isLand) {
                // On naturally landscape displays the table is shifted by a quarter turn, so
                // ROTATION_0 is landscape and ROTATION_270 is portrait.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    default:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
            }
        } catch (Throwable e) {
            // Any exception, including a null context or window manager, is printed and turns the
            // result into unspecified instead of propagating.
            e.printStackTrace();
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        return screenOrientation;
    }


}
