/*
 * Width and height pair with value-based equality, usable as a key in hash-based collections.
 */
package io.renreria.sdk.bid.prebid;

/**
 * Just a class to wrap a size of Adview.
 */
public class BannerSize {

    /**
     * The fields are public and mutable, so changing them after insertion into a HashMap or
     * HashSet changes the hash and can strand the entry.
     */
    public int width;
    public int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannerSize that = (BannerSize) o;

        if (width != that.width) return false;
        return height == that.height;
    }

    @Override
    public int hashCode() {
        // Hashes a string such as "320x50". Equal sizes give equal strings, so hashCode stays
        // consistent with equals.
        return (width + "x" + height).hashCode();
    }
}
