/*
 * Reads the display's pixel width and height once, when the class loads, from the system
 * resources.
 */
package com.ralvivan.wall.util.image;

import android.content.res.Resources;

/**
 * The display's size in pixels.
 */
public class ImageUtil {

    public static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;

    public static final int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
}
