/*
 * A web state built from the web and init modules, which gives the web module focus when it
 * starts.
 */
package com.evsalio.background.state.web;

import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.module.web.ZModuleWeb;
import com.evsalio.common.ZDeclare;

public class ZStateWeb extends ZState
{
    /**
     * The unchecked cast in zGetTypeModules needs each entry to extend ZModule.
     */
    private static final Class<?> mMyModule[] = { ZModuleWeb.class , ZModuleInit.class};

    public ZStateWeb(ZSystem zSystem)
    {
        super(zSystem);
    }

    @Override
    public void zOnStart()
    {
        try
        {
            // A failed focus change is printed and not rethrown.
            zSetModuleFocus(ZModuleWeb.class);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void zOnClose()
    {

    }

    @Override
    public ZDeclare.ZEnumState zGetTypeState()
    {
        return ZDeclare.ZEnumState.ZSTATE_WEB;
    }

    @Override
    public Class<? extends ZModule>[] zGetTypeModules()
    {
        return (Class<? extends ZModule>[])mMyModule;
    }
}
