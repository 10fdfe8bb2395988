/*
 * A state that opens the local browser, using the local-browser and init modules, and gives the
 * browser module focus when it starts.
 */
package com.evsalio.background.state.localbrower;

import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleLocalBrower;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.common.ZDeclare;

/**
 * It declares its module list and state identifier, and has no close-time work.
 */
public class ZStateLocalBrower extends ZState
{
    /**
     * Module classes this state uses. The unchecked cast in zGetTypeModules relies on every entry
     * being a ZModule subclass.
     */
    private static final Class<?> mMyModule[] = { ZModuleLocalBrower.class,
                                                  ZModuleInit.class
                                                };
    public ZStateLocalBrower(ZSystem zSystem)
    {
        super(zSystem);
    }

    @Override
    public Class<? extends ZModule>[] zGetTypeModules()
    {
        return (Class<? extends ZModule>[])mMyModule;
    }

    @Override
    public ZDeclare.ZEnumState zGetTypeState()
    {
        return ZDeclare.ZEnumState.ZSTATE_LOCAL_BROWER;
    }

    @Override
    public void zOnStart()
    {
        try
        {
            // Any exception from the focus change is caught and printed, so zOnStart itself never
            // throws.
            zSetModuleFocus(ZModuleLocalBrower.class);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because this state holds no sub-state or resource of its own to release.
     */
    @Override
    public void zOnClose()
    {

    }

}
