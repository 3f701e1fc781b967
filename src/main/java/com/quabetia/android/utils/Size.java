/*
 * Holds a pixel width and height with equality on both fields, and turns a list of sizes into
 * "WIDTHxHEIGHT" strings through toString.
 */
package com.quabetia.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A width and height in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Gives "WIDTHxHEIGHT" for each size, or null for a null list.
     */
    public static List<String> sizeArrayToStringArray(List<Size> sizes) {
        if (sizes == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (Size size : sizes) {
            result.add(size.toString());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes hash alike: 640x480 gives 640 * 32713 + 480 = 20936800. The fields are
        // public, so changing one on a Size already held in a hash set changes its hash.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
