/*
 * Holds two string tag constants, one for an app and one for a view.
 */
package com.home.ui;

public class ZPlugTags {
    public static final String TAG_APP="tagApp";
    public static final String TAG_VIEW="tagView";
}
