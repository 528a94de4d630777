package com.obderix.core;

import net.fabricmc.loader.api.FabricLoader;

/** What other mods are present: a shader pack loader, Continuity, Canvas. */
public final class Compat {
    public static boolean CANVAS = FabricLoader.getInstance().isModLoaded("canvas");

    private Compat() {}

    /** Whether a shader pack may be in use (Iris is loaded). */
    public static boolean shadersActive() {
        return FabricLoader.getInstance().isModLoaded("iris");
    }

    /** Built-in connected textures give way to Continuity's. */
    public static boolean builtinCtmAllowed() {
        return !FabricLoader.getInstance().isModLoaded("continuity");
    }
}
