package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Stand-in for Minecraft's BakedQuad: a quad's face and the material it is textured with. */
public record BakedQuad(Direction direction, BakedQuad.MaterialInfo materialInfo) {
    /** The sprite a quad samples. */
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}
