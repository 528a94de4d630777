package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Material: a sprite id to be resolved against the block atlas. */
public record Material(Identifier sprite) {
    /** A material resolved to its atlas sprite. */
    public record Baked(Material material, TextureAtlasSprite sprite) {
    }
}
