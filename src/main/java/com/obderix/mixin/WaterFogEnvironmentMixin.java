/*
 * Two hooks run after vanilla has computed the underwater fog: one widens the fog distances, the
 * other recolours the fog tint. Both read the config on every call and do nothing unless the
 * master and clear-water switches are on; they share no state.
 */
package com.obderix.mixin;

import com.obderix.config.ModConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clear open water. The underwater fog starts at 0 and its end is pushed ~2.6x further
 * (at least 48 blocks), capped by the render distance.
 */
@Mixin(WaterFogEnvironment.class)
public abstract class WaterFogEnvironmentMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void wakes$clearWater(FogData data, Camera camera,
            ClientLevel level, float far,
            DeltaTracker delta, CallbackInfo ci) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.masterEnabled || !cfg.clearWater) return;
        // Leaves infinite, NaN or non-positive ends untouched, so the scaling never acts on
        // disabled fog.
        if (!Float.isFinite(data.environmentalEnd) || data.environmentalEnd <= 0f) return;
        float vis = Math.max(data.environmentalEnd * 2.6f, 48f);
        // Only a negative start is raised to 0; a positive start is kept.
        data.environmentalStart = Math.max(data.environmentalStart, 0f);
        // Example: end 20 gives vis max(52, 48) = 52; with far 32 the cap is max(32, 48) = 48, so
        // the end becomes 48.
        data.environmentalEnd   = Math.min(vis, Math.max(far, 48f));
    }

    /** Boost the water tint's saturation around its own luminance by 1.35x, then brighten it
     *  by 1.15x, clamped to [0, 1]. */
    @Inject(method = "getBaseColor", at = @At("RETURN"), cancellable = true)
    private void wakes$vividWater(ClientLevel level,
            Camera camera, int renderDistance, float partialTicks,
            CallbackInfoReturnable<Vector3fc> cir) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.masterEnabled || !cfg.clearWater) return;
        Vector3fc base = cir.getReturnValue();
        // Rec. 709 luminance weights.
        float luma = base.x() * 0.2126f + base.y() * 0.7152f + base.z() * 0.0722f;
        // A lerp factor above 1 extrapolates past the base, away from grey, so each channel is
        // then clamped to [0, 1].
        Vector3f c = new Vector3f(luma).lerp(base, 1.35f)
                .max(new Vector3f(0f)).min(new Vector3f(1f));
        // The lower bound already holds, so only the upper clamp is needed.
        cir.setReturnValue(c.mul(1.15f).min(new Vector3f(1f)));
    }
}
