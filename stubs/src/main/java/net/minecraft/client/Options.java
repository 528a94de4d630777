package net.minecraft.client;

/** Stand-in for Minecraft's Options: the render distance in chunks. */
public class Options {
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
