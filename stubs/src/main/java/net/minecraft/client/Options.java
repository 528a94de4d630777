package net.minecraft.client;

/** Stand-in for Minecraft's Options: the render distance in chunks. */
public class Options {
    private int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(int chunks) {
        this.renderDistance = chunks;
    }
}
