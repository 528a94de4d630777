package com.obderix.mixin;

import com.obderix.config.ModConfig;
import com.obderix.weather.BiomeAtmosphere;
import com.obderix.weather.NetherStorm;
import com.obderix.weather.Sandstorm;
import com.obderix.weather.SkyDome;
import com.obderix.weather.StormSky;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AtmosphericFogEnvironment.class)
public abstract class AtmosphericFogEnvironmentMixin {

    /** Darken the fog colour during a storm, and blend toward the dome colour inside the cloud.
     *  Nether storms tint the fog as well. */
    @Inject(method = "getBaseColor", at = @At("RETURN"), cancellable = true)
    private void wakes$stormFog(ClientLevel level, Camera camera,
            int renderDistance, float partialTicks, CallbackInfoReturnable<Vector3fc> cir) {
        // Each stage feeds the next: storm darkening, then the nether tint, then the dome blend,
        // which is 80% dome colour at full density.
        Vector3fc gloomed = StormSky.darkenFog(level, partialTicks, cir.getReturnValue());
        Vector3fc stormy  = NetherStorm.tint(level, partialTicks, gloomed);
        // Inside the magic cloud, the world beyond fades toward the dome's own colour.
        cir.setReturnValue(new Vector3f(stormy)
                .lerp(SkyDome.insideColor(), SkyDome.insideDensity() * 0.8f));
    }

    /** Fold the procedural clouds' scattered mist into the vanilla fog: stand in a thick patch
     *  and the view pulls in; walk back out and it lifts. */
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void wakes$cloudFog(FogData fogData, Camera camera,
            ClientLevel level, float renderDistance, DeltaTracker deltaTracker, CallbackInfo ci) {
        float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (StormSky.active() && ModConfig.get().immersiveFog) {
            float mist = BiomeAtmosphere.fogDensity(camera, partialTicks);
            if (mist > 0.02f) {
                // Mist of 0 caps at 400 blocks, 1 at 70, and 0.5 at 235.
                float cap = Mth.lerp(mist, 400f, 70f);
                // Math.min only ever tightens the vanilla fog and never pushes it farther out.
                fogData.environmentalEnd   = Math.min(fogData.environmentalEnd,   cap);
                fogData.environmentalStart = Math.min(fogData.environmentalStart, cap * 0.15f);
                fogData.skyEnd             = Math.min(fogData.skyEnd,             cap * 1.6f);
            }
        }

        // Sandstorm: dust haze closes in. Clamp the fog end toward 24 blocks at full blow and
        // collapse the start to nothing.
        float dust = Sandstorm.intensity(level, partialTicks) * ModConfig.get().sandstormHaze;
        // A zero end would make 1/clearEnd divide by zero, so only finite, positive ends are
        // eased.
        if (dust > 0f && fogData.environmentalEnd > 0f && Float.isFinite(fogData.environmentalEnd)) {
            // Kept because the start is scaled by how far the end moved.
            float clearEnd = fogData.environmentalEnd;
            // Lerp the *inverse* end, toward a close wall.
            float invEnd = Mth.lerp(dust, 1f / clearEnd, 1f / Math.min(clearEnd, 24f));
            // Easing the inverse pulls the wall in quickly: an end of 192 at dust 0.5 becomes
            // about 43 blocks, where a straight lerp would give 108.
            fogData.environmentalEnd = 1f / invEnd;
            // Scale the start down in proportion so the near falloff stays smooth, not a hard slab.
            fogData.environmentalStart *= (fogData.environmentalEnd / clearEnd) * (1f - dust);
            // Pull the cloud layer in to match.
            fogData.cloudEnd = Mth.lerp(dust, fogData.cloudEnd, Math.min(fogData.cloudEnd, fogData.environmentalEnd));
        }

        // Nether storm: tighter haze than a normal cloud bank.
        float ember = NetherStorm.intensity(level, partialTicks);
        if (ember > 0f && fogData.environmentalEnd > 0f) {
            // At full ember the end is at most 28 blocks and the start reaches 0.
            fogData.environmentalEnd   = Mth.lerp(ember, fogData.environmentalEnd, Math.min(fogData.environmentalEnd, 28f));
            fogData.environmentalStart = Mth.lerp(ember, fogData.environmentalStart, 0f);
        }

        // Magic cloud: clamp the world close, the denser the closer.
        float insideAmount = SkyDome.insideDensity();
        if (insideAmount > 0.001f) {
            fogData.environmentalStart = Math.min(fogData.environmentalStart, 0f);
            // Squared falloff: density 1 gives 18 blocks, 0.5 gives 58, and near zero about 178.
            fogData.environmentalEnd   = Math.min(fogData.environmentalEnd, 18f + 160f * (1f - insideAmount) * (1f - insideAmount));
            fogData.cloudEnd           = Math.min(fogData.cloudEnd, fogData.environmentalEnd);
        }
    }
}
