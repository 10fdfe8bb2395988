/*
 * A local playback state that can show a titles sequence before it plays. zOnStart gives the
 * player module focus. zReStart moves focus to the titles module and starts a ZStateSubTitles,
 * passing itself as both the owning state and the end listener. When that sub-state reports its
 * end, the state tells the player module that the titles are done and gives focus back to the
 * player. mZStateSub holds the running sub-state between these calls.
 */
package com.evsalio.background.state.localplayer;

import com.evsalio.background.ZBackException;
import com.evsalio.background.ZModule;
import com.evsalio.background.ZState;
import com.evsalio.background.ZStateSub;
import com.evsalio.background.ZSystem;
import com.evsalio.background.module.ZModuleLocalBrower;
import com.evsalio.background.module.ZModuleTitles;
import com.evsalio.background.module.init.ZModuleInit;
import com.evsalio.background.module.localplayer.ZModuleLocalPlayer;
import com.evsalio.common.ZDeclare;

public class ZStateLocalPlayer extends ZState implements ZStateSub.ZStateSubEnd
{
    /**
     * Lists the four module classes this state uses; zGetTypeModules casts this array unchecked,
     * so each entry must extend ZModule.
     */
    private static final Class<?> mMyModule[] = { ZModuleLocalPlayer.class,
                                                  ZModuleTitles.class,
                                                  ZModuleLocalBrower.class,
                                                  ZModuleInit.class
                                                };

    /**
     * The titles sub-state that is still running, or null when none is running.
     */
    private ZStateSub mZStateSub = null;

    public ZStateLocalPlayer(ZSystem zSystem)
    {
        super(zSystem);
    }

    @Override
    public Class<? extends ZModule>[] zGetTypeModules()
    {
        return (Class<? extends ZModule>[]) mMyModule;
    }

    @Override
    public ZDeclare.ZEnumState zGetTypeState()
    {
        return ZDeclare.ZEnumState.ZSTATE_LOCAL_PLAYER;
    }


    @Override
    public void zOnStart()
    {
        try
        {
            zSetModuleFocus(ZModuleLocalPlayer.class);
        } catch (ZBackException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void zOnClose()
    {
        // Ends a running titles sub-state first, so its player and file are released when the
        // state closes.
        if (null != mZStateSub)
        {
            mZStateSub.zOnEnd();
            mZStateSub = null;
        }
    }

    @Override
    public void zOnStateSubEnd(ZStateSub zStateSub)
    {
        // Cleared first because the sub-state has already finished and cleaned up through its own
        // completion path.
        mZStateSub = null;
        // The player module can be null here, so the titles-end notice is skipped when it is
        // absent.
        ZModuleLocalPlayer playerModule = zGetModule(ZModuleLocalPlayer.class);
        if (null != playerModule)
        {
            playerModule.zOnTitlesEnd();
        }
        try
        {
            zSetModuleFocus(ZModuleLocalPlayer.class);
        } catch (ZBackException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ends any running sub-state before it starts a new one, so two titles sequences never run at
     * once.
     */
    public void zReStart()
    {
        if (null != mZStateSub)
        {
            mZStateSub.zOnEnd();
            mZStateSub = null;
        }
        try
        {
            zSetModuleFocus(ZModuleTitles.class);
        } catch (ZBackException e)
        {
            e.printStackTrace();
        }
        // The constructor may play audio or may call zOnStateSubEnd right away, so this state must
        // be fully usable before this line.
        mZStateSub = new ZStateSubTitles(this,this);
    }
}
