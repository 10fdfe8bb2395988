/*
 * Groups a runtime-retained field marker with the two interfaces that ZPlugModelController and
 * ZPlugModelView forward calls to. Each base class reaches its interface through a private mPI
 * field carrying the marker.
 */
package zz.plug.module;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public class ZzInterfaceForPlugModel {
    /**
     * Has no members; it only tags types or fields, such as the mPI fields of the module base
     * classes.
     */
    @Target({ElementType.TYPE, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public static @interface ZPlugModelField {

    }

    /**
     * Implementations receive the calls a ZPlugModelController subclass makes through its
     * forwarding methods.
     */
    public static interface ZIPlugModelController {

        public boolean zSetForeground(boolean show);

        public void zSetNotificationArgs(Map<String, Object> params);

        /**
         * 当数据发生变化时需要切换到主线程刷新界面数据的接口
         */
        public void zUpdateUI();

        public void zFinish();
    }

    /**
     * Implementations receive the zGetInterface and zFinish calls of a ZPlugModelView subclass.
     */
    public static interface ZIPlugModelView {
        public <T> T zGetInterface(Class<T> cls);

        /**
         * 标签页模式下生效，其他模式下无效
         */
        public void zFinish();
    }

}
