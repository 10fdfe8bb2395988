/*
 * A remote system that asks for the UI to be updated, either by module focus or by a message name.
 */
package com.evsalio.common;

import com.zallavik.ZRemote;

public interface zSystemRemote extends ZRemote
{
    void zUpdateUI(ZDeclare.ZEnumModule[] zEnumModuleFocus);

    void zPlugUpdateUI(String messageName);
}
