/*
 * Hooks the end of every texture atlas upload and, for the block atlas only, rebuilds the terrain
 * material mask from the freshly stitched sprites.
 */
package com.obderix.mixin;

import com.obderix.render.TerrainMaterials;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rebuilds the terrain material mask whenever the block atlas is stitched. */
@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {
    @Inject(method = "upload", at = @At("TAIL"))
    private void wakes$blockAtlas(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        // upload runs for every atlas, so the identifier check keeps other atlases from
        // overwriting the block mask.
        if (((TextureAtlas) (Object) this).location().equals(AtlasIds.BLOCKS)) {
            TerrainMaterials.rebuild(preparations);
        }
    }
}
