package com.obderix.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/** Particle sprites shipped by the mod in the particle atlas. */
public enum FxSprite {
    SOFT_CIRCLE("soft_circle"),
    HARD_CIRCLE("hard_circle"),
    RING("ring"),
    RING_THIN("ring_thin"),
    RING_THICK("ring_thick"),
    DROPLET("droplet"),
    SPARK("spark"),
    FOAM("foam"),
    SMOKE_PUFF("smoke_puff"),
    WAKE_DASH("wake_dash"),
    BUBBLE("bubble"),
    PUDDLE("puddle"),
    SNOWFLAKE("snowflake"),
    SAND_GRAIN("sand_grain"),
    LEAF("leaf"),
    TUMBLEWEED("tumbleweed"),
    CAUSTIC("caustic");

    private final Identifier id;
    private TextureAtlasSprite sprite;
    /** Missing sprite of the atlas `sprite` was resolved against; it changes when the atlas reloads. */
    private TextureAtlasSprite atlasGeneration;

    FxSprite(String path) {
        this.id = Identifier.fromNamespaceAndPath("obderix", path);
    }

    /** Resolved lazily from the loaded particle atlas. */
    public TextureAtlasSprite get() {
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES);
        TextureAtlasSprite generation = atlas.missingSprite();
        if (sprite == null || atlasGeneration != generation) {
            sprite = atlas.getSprite(id);
            atlasGeneration = generation;
        }
        return sprite;
    }
}
