package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's Screen: a titled screen, nothing drawn. */
public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }
}
