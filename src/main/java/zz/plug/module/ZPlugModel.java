/*
 * Serializable model that names its controller class and view class as a pair.
 */
package zz.plug.module;

import java.io.Serializable;

import zz.ZCase2;

public abstract class ZPlugModel implements Serializable {

    public abstract ZCase2<Class<? extends ZPlugModelController>, Class<? extends ZPlugModelView>> zGetModelClass();
}
