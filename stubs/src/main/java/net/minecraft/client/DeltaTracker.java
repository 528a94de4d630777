package net.minecraft.client;

/** Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn, set by the host. */
public class DeltaTracker {
    private float partialTick;

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
