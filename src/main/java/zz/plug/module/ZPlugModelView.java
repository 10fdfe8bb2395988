/*
 * Base class for a module's view. Subclasses build the View and handle the start, destroy and
 * update callbacks, while zGetInterface and zFinish forward to the ZIPlugModelView held in mPI.
 */
package zz.plug.module;

import android.view.View;

import java.util.Map;

import zz.plug.ZPlugContext;

/**
 * 子界面模块显示界面
 * <p>
 * 一个子界面由一个控制器和一个界面组成
 * <p>
 * 如该界面，在销毁之前存在一个
 */
public abstract class ZPlugModelView {

    /**
     * Never assigned here, so zGetInterface and zFinish need it to be set from outside before they
     * are called.
     */
    @ZzInterfaceForPlugModel.ZPlugModelField
    private ZzInterfaceForPlugModel.ZIPlugModelView mPI;

    public abstract View zView();

    public abstract void zOnStart(ZPlugContext context, Map<String, Object> params);

    public abstract void zOnDestroy();

    public abstract void zOnUpdateUI();

    /**
     * 用户按返回键时响应，如果返回true，直接退出
     * <p>
     * 不回调admin界面
     */
    public boolean zOnBackPressed() {
        return false;
    }

    public <T> T zGetInterface(Class<T> cls) {
        return mPI.zGetInterface(cls);
    }

    /**
     * 标签页模式下生效，其他模式下无效
     */
    public void zFinish() {
        mPI.zFinish();
    }
}
