/*
 * Lifecycle contract for a plugin, which is handed a ZPlugContext when it loads.
 */
package zz.plug;

public interface ZIPlug {

    /**
     * 加载完成后被调用
     */
    void onLoad(ZPlugContext context);

    /**
     * 完全销毁时被调用
     */
    void onDestroy();

}
