/*
 * Holds one option's value of type T, its detail text and its indicator Drawable, with a getter
 * and setter for each; nothing is checked, and every field starts null.
 */
package net.ralnelio.kxcamera3.model;

import android.graphics.drawable.Drawable;

/**
 * One choice of a camera parameter in the parameter panel: the value given to the camera, the
 * text shown when it is chosen and its indicator icon.
 */
public class CameraParamItem<T> {
    private T mValue;
    private String mDetails;
    /**
     * The field keeps its name as spelled.
     */
    private Drawable mIndicater;

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public Drawable getIndicater() {
        return mIndicater;
    }

    public void setIndicater(Drawable indicater) {
        mIndicater = indicater;
    }
}
