package com.obderix.weather;

import com.obderix.config.ModConfig;
import com.obderix.core.Compat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** How stormy the sky is, and the colour path of the fog: biome grade, sand haze, storm gloom. */
public final class StormSky {
    private StormSky() {}

    public static float rain(ClientLevel level, float partial) {
        return level == null ? 0.0F : level.getRainLevel(partial);
    }

    public static float thunder(ClientLevel level, float partial) {
        return level == null ? 0.0F : level.getThunderLevel(partial);
    }

    /** One storm strength in [0, 1] from rain and thunder. */
    public static float storm(float rain, float thunder) {
        return Mth.clamp(rain * 0.6F + thunder * 0.4F, 0.0F, 1.0F);
    }

    /** Whether the mod's own clouds and their mist stand in for the vanilla sky. */
    public static boolean active() {
        ModConfig cfg = ModConfig.get();
        return cfg.masterEnabled && cfg.volumetricClouds && !Compat.shadersActive();
    }

    /** Grades the fog colour toward the biome and sand haze, then darkens it by the storm. */
    public static Vector3fc darkenFog(ClientLevel level, float partial, Vector3fc color) {
        Vector3f graded = BiomeAtmosphere.tint(color, 1.0F);
        Vector3f c = new Vector3f(Sandstorm.tint(level, partial, graded));
        ModConfig cfg = ModConfig.get();
        if (!cfg.masterEnabled || !cfg.skyGradient) return c;
        float gloom = Math.min(1.0F, storm(rain(level, partial), thunder(level, partial)) * cfg.stormDarkening * 0.7F);
        float luma = c.x * 0.299F + c.y * 0.587F + c.z * 0.114F;
        return c.lerp(new Vector3f(luma * 0.45F, luma * 0.48F, luma * 0.55F), gloom);
    }
}
