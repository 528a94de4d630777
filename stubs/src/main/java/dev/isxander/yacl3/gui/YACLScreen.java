package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.YetAnotherConfigLib;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for YACL's config screen: exposes the config it shows and the screen it returns to. */
public class YACLScreen extends Screen {
    private final YetAnotherConfigLib config;
    private final Screen parent;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    public YetAnotherConfigLib config() {
        return config;
    }

    public Screen parent() {
        return parent;
    }

    /** Applies the options and runs the config's save callback. */
    public void save() {
        config.save();
    }
}
