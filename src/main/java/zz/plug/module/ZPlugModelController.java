/*
 * Base class for a module controller. Its own callbacks are zOnStart and zOnDestroy.
 * zSetForeground, zSetNotificationArgs and zUpdateUI only forward to the ZIPlugModelController
 * held in mPI.
 */
package zz.plug.module;

import java.util.Map;

import zz.plug.ZPlugContext;

/**
 * 子界面模块控制器
 * <p>
 * 一个子界面由一个控制器和一个界面组成
 * <p>
 * 控制器在未销毁以前存在一个
 */
public abstract class ZPlugModelController {

    /**
     * Never assigned in this class and tagged with the runtime-retained ZPlugModelField marker.
     * Every forwarding method throws NullPointerException unless something outside sets it.
     */
    @ZzInterfaceForPlugModel.ZPlugModelField
    private ZzInterfaceForPlugModel.ZIPlugModelController mPI;

    public abstract void zOnStart(ZPlugContext context, Map<String, Object> params);

    /**
     * 当该插件模块被销毁时调用
     */
    public abstract void zOnDestroy();

    /**
     * 当该插件模块显示或不显示时调用
     *
     * @param show
     * @return true 表明执行了相关操作
     */
    public boolean zSetForeground(boolean show) {
        return mPI.zSetForeground(show);
    }

    /**
     * 通知栏的点击事件的系列参数传递的事件
     *
     * @param params
     */
    public void zSetNotificationArgs(Map<String, Object> params) {
        mPI.zSetNotificationArgs(params);
    }

    /**
     * 当数据发生变化时需要切换到主线程刷新界面数据的接口
     */
    public void zUpdateUI() {
        mPI.zUpdateUI();
    }

}
