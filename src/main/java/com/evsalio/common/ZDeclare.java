/*
 * Holds the app's state and module enums and maps each value to the class that implements it.
 * zGetClassState links each state value to a ZState class, and zGetClassUIModule links each module
 * value to a ZUIModule class. Callers can then pass enum values around and look up the class to
 * create from them.
 */
package com.evsalio.common;

import com.evsalio.background.ZState;
import com.evsalio.background.state.cloud.player.ZStateCloudPlayer;
import com.evsalio.background.state.cloudchannel.ZStateCloudChannel;
import com.evsalio.background.state.init.ZStateInit;
import com.evsalio.background.state.localbrower.ZStateLocalBrower;
import com.evsalio.background.state.localplayer.ZStateLocalPlayer;
import com.evsalio.background.state.web.ZStateWeb;
import com.evsalio.foreground.ZUIModule;
import com.evsalio.foreground.cloudchannel.ZUIModuleExCloudChannel;
import com.evsalio.foreground.init.ZUIModuleMain;
import com.evsalio.foreground.localbrower.ZUIModuleExLocalBrower;
import com.evsalio.foreground.localplayer.ZUIModuleExLocalPlayer;
import com.evsalio.foreground.playercloud.ZUIModuleEXPlayerCloud;
import com.evsalio.foreground.titles.ZUIModuleTitles;
import com.evsalio.foreground.web.ZUIModuleExWeb;

public class ZDeclare {

    /**
     * A private constructor, so the holder class cannot be created.
     */
    private ZDeclare() {

    }

    /**
     * Each value except ZSTATE_EXIT maps to a state class in zGetClassState.
     */
    public enum ZEnumState {
        /**
         * There is no branch for this value, so zGetClassState returns null for it.
         */
        ZSTATE_EXIT,
        ZSTATE_INIT,
        ZSTATE_CLOUD_CHANNEL,
        ZSTATE_CLOUD_PLAYER,
        ZSTATE_LOCAL_BROWER,
        ZSTATE_LOCAL_PLAYER,
        ZSTATE_WEB
    }

    /**
     * ZMODULE_INIT is shown by ZUIModuleMain.
     */
    public enum ZEnumModule {
        ZMODULE_INIT,
        ZMODULE_CLOUD_CHANNEL,
        ZMODULE_TITLES,
        ZMODULE_PLAYER_CLOUD,
        ZMODULE_LOCAL_BROWER,
        ZMODULE_LOCAL_PLAYER,
        ZMODULE_WEB
    }

    /**
     * Compares identities down a ternary chain and returns the first class that matches, or null
     * if none does. For example, ZSTATE_WEB returns ZStateWeb.class, while ZSTATE_EXIT or null
     * returns null. A new state value needs its own branch here.
     */
    public static Class<? extends ZState> zGetClassState(ZEnumState es) {
        return ZEnumState.ZSTATE_INIT == es ? ZStateInit.class
                : ZEnumState.ZSTATE_CLOUD_CHANNEL == es ? ZStateCloudChannel.class
                : ZEnumState.ZSTATE_CLOUD_PLAYER == es ? ZStateCloudPlayer.class
                : ZEnumState.ZSTATE_LOCAL_BROWER == es ? ZStateLocalBrower.class
                : ZEnumState.ZSTATE_LOCAL_PLAYER == es ? ZStateLocalPlayer.class
                : ZEnumState.ZSTATE_WEB == es ? ZStateWeb.class : null;
    }

    /**
     * Returns null for a null argument. A new module value needs its own branch here.
     */
    public static Class<? extends ZUIModule> zGetClassUIModule(ZEnumModule em) {
        return ZEnumModule.ZMODULE_INIT == em ? ZUIModuleMain.class
                : ZEnumModule.ZMODULE_CLOUD_CHANNEL == em ? ZUIModuleExCloudChannel.class
                : ZEnumModule.ZMODULE_TITLES == em ? ZUIModuleTitles.class
                : ZEnumModule.ZMODULE_PLAYER_CLOUD == em ? ZUIModuleEXPlayerCloud.class
                : ZEnumModule.ZMODULE_LOCAL_BROWER == em ? ZUIModuleExLocalBrower.class
                : ZEnumModule.ZMODULE_LOCAL_PLAYER == em ? ZUIModuleExLocalPlayer.class
                : ZEnumModule.ZMODULE_WEB == em ? ZUIModuleExWeb.class : null;
    }

}
