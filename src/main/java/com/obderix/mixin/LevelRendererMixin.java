/*
 * Hooks the vanilla level renderer so the mod's effects take part in each frame. The two draw
 * hooks read the camera state from the renderer's own shadowed field and pass it to the effect
 * classes. The last hook runs once the frame is over and resets each effect class.
 */
package com.obderix.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.obderix.render.Bloom;
import com.obderix.render.CausticMesh;
import com.obderix.render.ColorGrading;
import com.obderix.render.OutlineGlow;
import com.obderix.render.SunRays;
import com.obderix.render.TerrainEffects;
import com.obderix.weather.SkyDome;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame hooks. World clouds and caustics are drawn into the solid pass after vanilla's solid
 * geometry; underwater rays are drawn once render() returns; per-frame state is reset at the
 * end of the frame.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    /**
     * Shadowed from LevelRenderer, so both draw hooks read the renderer's own render state rather
     * than one of their own.
     */
    @Shadow @Final private LevelRenderState levelRenderState;

    /**
     * The pass parameter is the pass executeSolid received, so clouds are drawn into that pass
     * first and caustics after them.
     */
    @Inject(method = "executeSolid", at = @At("RETURN"))
    private void wakes$worldClouds(ChunkSectionsToRender chunks, FeatureRenderDispatcher.PreparedFrame frame,
            RenderPass pass, CallbackInfo ci) {
        SkyDome.drawWorldClouds(pass, levelRenderState.cameraRenderState);
        CausticMesh.draw(pass, levelRenderState.cameraRenderState);
    }

    /**
     * Only CallbackInfo is taken because this hook needs no arguments from render, just the
     * shadowed camera state.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void wakes$underwaterRays(CallbackInfo ci) {
        SunRays.drawLate(levelRenderState.cameraRenderState);
    }

    /**
     * TAIL places these resets after all of endFrame's own code, just before its final return.
     */
    @Inject(method = "endFrame", at = @At("TAIL"))
    private void wakes$endSkyFrame(CallbackInfo ci) {
        SkyDome.endFrame();
        TerrainEffects.endFrame();
        CausticMesh.endFrame();
        SunRays.endFrame();
        Bloom.endFrame();
        ColorGrading.endFrame();
        OutlineGlow.endFrame();
    }
}
