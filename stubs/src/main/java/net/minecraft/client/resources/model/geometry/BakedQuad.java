package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Stand-in for Minecraft's BakedQuad: a quad's face, its material, and the part of the face it covers as fractions
 *  (0..1) across (u) and up (v) the face, sampling the same part of its sprite. u runs along X (Z on east/west faces),
 *  v along Y (Z on up/down faces). */
public record BakedQuad(Direction direction, BakedQuad.MaterialInfo materialInfo,
        float minU, float minV, float maxU, float maxV) {
    /** A quad covering its whole face. */
    public BakedQuad(Direction direction, MaterialInfo materialInfo) {
        this(direction, materialInfo, 0, 0, 1, 1);
    }

    /** The sprite a quad samples. */
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}
