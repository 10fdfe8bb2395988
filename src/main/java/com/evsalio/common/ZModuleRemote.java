/*
 * A remote module that stores and returns one Serializable cache value.
 */
package com.evsalio.common;

import com.zallavik.ZRemote;

import java.io.Serializable;

public interface ZModuleRemote  extends ZRemote
{
    void zSetCache(Serializable serializable);

    Serializable zGetCache();
}
