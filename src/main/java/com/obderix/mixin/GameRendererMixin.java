/*
 * Hooks the game renderer twice per frame: before the level draws, it hands the partial tick and
 * camera to the terrain, caustic and sun-ray preparers; before vanilla's post effects, it runs
 * bloom, colour grading and outline glow in that order on the main render target, each only when
 * its effect() gives an identifier.
 */
package com.obderix.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.obderix.render.Bloom;
import com.obderix.render.CausticMesh;
import com.obderix.render.ColorGrading;
import com.obderix.render.OutlineGlow;
import com.obderix.render.SunRays;
import com.obderix.render.TerrainEffects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Prepares the per-frame terrain, caustic and ray data before the level draws, and runs the post
 *  effects after it. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void wakes$prepareFrame(DeltaTracker delta, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Computed once here so all three preparers see the same partial tick.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        TerrainEffects.prepare(mc.level, partial);
        CausticMesh.prepare(mc.level, mc.gameRenderer.mainCamera(), partial);
        SunRays.prepare(mc.level, mc.gameRenderer.mainCamera(), partial);
    }

    @Inject(method = "renderPostEffects", at = @At("HEAD"))
    private void wakes$postEffects(CallbackInfo ci) {
        RenderTarget target = ((GameRenderer) (Object) this).mainRenderTarget();
        Identifier bloom = Bloom.effect();
        // Each effect is skipped when its identifier is null. The order matters: grading works on
        // the bloomed image and the glow is drawn over the graded one, since all three process the
        // same target.
        if (bloom != null) PostChain.load(bloom).process(target, pass -> {
            Bloom.bind(pass);
            // Bloom binds two sets of inputs in one callback, its own parameters and its field
            // data.
            Bloom.bindField(pass);
        });
        Identifier grade = ColorGrading.effect();
        if (grade != null) PostChain.load(grade).process(target, ColorGrading::bind);
        Identifier glow = OutlineGlow.effect();
        if (glow != null) PostChain.load(glow).process(target, OutlineGlow::bind);
    }
}
