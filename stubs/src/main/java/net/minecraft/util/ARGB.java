package net.minecraft.util;

import org.joml.Vector4fc;

/** Stand-in for Minecraft's ARGB: packs colours into 0xAARRGGBB ints. */
public final class ARGB {
    private ARGB() {}

    public static int colorFromVector4f(Vector4fc color) {
        return channel(color.w()) << 24 | channel(color.x()) << 16 | channel(color.y()) << 8 | channel(color.z());
    }

    private static int channel(float value) {
        return Mth.clamp(Mth.floor(value * 255.0f), 0, 255);
    }
}
