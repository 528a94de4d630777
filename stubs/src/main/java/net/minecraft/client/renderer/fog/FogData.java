package net.minecraft.client.renderer.fog;

/** Stand-in for Minecraft's FogData: the fog distances of a frame. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float skyEnd;
    public float cloudEnd;
}
