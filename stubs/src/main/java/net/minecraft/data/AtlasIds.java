package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's AtlasIds: the atlas ids the mod names. */
public final class AtlasIds {
    public static final Identifier PARTICLES = Identifier.fromNamespaceAndPath("minecraft", "particles");
    public static final Identifier BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "blocks");

    private AtlasIds() {}
}
