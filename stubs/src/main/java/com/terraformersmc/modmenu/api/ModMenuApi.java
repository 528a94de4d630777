package com.terraformersmc.modmenu.api;

/** Stand-in for Mod Menu's ModMenuApi: the entrypoint interface giving a config screen factory. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
