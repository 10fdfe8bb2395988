/*
 * Data holder for one ad, filled by ZAdvManager.ZAdvM from an unpacked package and read through
 * its getters; mType stays UNKNOWN unless that step finds a type.
 */
package com.caldara.zpackage.advertisement.v2;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class ZAdvT implements Serializable
{
    private static final long serialVersionUID = -670816919363106058L;
    public final int mIdd;
    /**
     * May hold an image or gif, not only a video, matching mType.
     */
    File mVideo = null;
    File mAudio = null;
    Uri  mUri = null;

    String mTitle = null;
    ZAdvManager.ZAdType mType = ZAdvManager.ZAdType.UNKNOWN;

    public ZAdvT(int idd) {
        mIdd = idd;
    }

    public String zGetTitle() {
        return mTitle;
    }

    public Uri zGetUri() {
        return mUri;
    }

    public File zGetVideo() {
        return mVideo;
    }

    public File zGetAudio() {
        return mAudio;
    }

    public ZAdvManager.ZAdType zGetType() {
        return mType;
    }
}
