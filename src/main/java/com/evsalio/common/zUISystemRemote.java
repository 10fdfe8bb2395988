/*
 * A remote UI system that gets and sets the current state and the focused modules, where the
 * setter takes a single module and the getter returns an array.
 */
package com.evsalio.common;

import com.zallavik.ZRemote;

public interface zUISystemRemote extends ZRemote
{
    void                  zSetState(ZDeclare.ZEnumState zEnumState);
    ZDeclare.ZEnumState   zGetState();

    void zSetModuleFocus(ZDeclare.ZEnumModule zEnumModule);
    ZDeclare.ZEnumModule[]   zGetModuleFocus();
}
