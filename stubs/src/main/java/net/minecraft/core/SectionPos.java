package net.minecraft.core;

/** Stand-in for Minecraft's SectionPos: packing a 16-block section position into a long. */
public final class SectionPos {
    private SectionPos() {}

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }
}
