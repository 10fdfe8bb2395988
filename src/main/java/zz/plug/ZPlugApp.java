/*
 * Base class for an app-style plugin. Subclasses supply the label, icon, priority and ZPlugModel,
 * and may override the click, create and update hooks. A single listener is told of changes only
 * when the subclass calls notifyDataChanged. With no listener set, that call does nothing.
 */
package zz.plug;

import android.graphics.drawable.Drawable;

import zz.plug.module.ZPlugModel;

public abstract class ZPlugApp implements ZIPlug {

    public static interface OnAppPlugListener {

        void onAppPlugNewStateChange(ZPlugApp plugApp);
    }

    public static enum PlugType {
        APP,
        View,
    }

    /**
     * Defaults to APP; a subclass overrides this to report View.
     */
    public PlugType getType() {
        return PlugType.APP;
    }

    public abstract String getLabel();

    public abstract Drawable getIcon();

    public abstract int getPriority();

    public abstract ZPlugModel getModel();


    public boolean isShowUpdate() {
        return false;
    }

    /**
     * 用户点击APP时回调一次,如果已经打开过且可显示界面那么不产生回调
     * 返回false表明自行处理,
     * 返回true表明不处理,交还给系统处理
     */
    public boolean onAppClick() {
        return false;
    }

    /**
     * 用户点击APP时回调,如果每次回到前台的回调一次
     */
    public void onAppCreate() {
    }

    private OnAppPlugListener mOnAppPlugListener = null;

    /**
     * 当数值发生变化时需要调用此方法，否则不显示更新。
     */
    public void notifyDataChanged() {
        if (null != mOnAppPlugListener) {
            mOnAppPlugListener.onAppPlugNewStateChange(this);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns notifications off.
     */
    public void setOnAppPlugListener(OnAppPlugListener listener) {
        mOnAppPlugListener = listener;
    }

}
