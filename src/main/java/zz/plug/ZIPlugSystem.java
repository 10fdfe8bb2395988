package zz.plug;

import android.content.Context;

public interface ZIPlugSystem {

    /**
     * 初始化插件系统
     *
     * @param application 传入application，可为空，不处理即可
     */
    void zPlugSystemInit(Context application);

    /**
     * 销毁插件系统
     *
     * @param application 传入application，可为空，不处理即可
     */
    void zPlugSystemDestroy(Context application);
}
