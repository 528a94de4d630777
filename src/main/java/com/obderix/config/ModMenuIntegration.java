/*
 * Gives Mod Menu a factory that builds this mod's configuration screen through
 * ConfigScreens.create.
 */
package com.obderix.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu entry point.
 */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu calls this reference later, passing the parent screen.
        return ConfigScreens::create;
    }
}
