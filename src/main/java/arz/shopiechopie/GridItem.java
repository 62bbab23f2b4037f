/*
 * Holds the bitmap, title and pixel width for one grid cell; values are set only in the
 * constructor and read through getters.
 */
package arz.shopiechopie;

import android.graphics.Bitmap;

public class GridItem {
    private  String title;
    private Bitmap bitmap;
    /**
     * The adapter uses this as the side length of a square image.
     */
    private int width;

    public GridItem(Bitmap bitmap, String title, int width) {
        super();
        this.bitmap = bitmap;
        this.title = title;
        this.width = width;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

}
