/*
 * Keeps a client-side biome grade for the camera's position: a colour tint, its strength, a fog
 * amount and a cold level. Each tick resamples the biome into target values every 10 calls, or at
 * once when the level object changes, and eases the current values 2% of the way toward those
 * targets. A level change makes the values jump straight to the targets instead. The eased values
 * are shared static state read by cold, biomeFog, fogDensity and tint, so they stay at zero
 * strength, zero fog and a white tint until tick has run.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BiomeAtmosphere {
    /**
     * Fraction of the remaining gap closed per tick; the gap left after n ticks is 0.98^n, so
     * about 34 ticks halve it.
     */
    private static final float SMOOTHING = 0.02F;
    private static final Vector3f TINT = new Vector3f(1.0F, 1.0F, 1.0F);
    private static final Vector3f TINT_TARGET = new Vector3f(1.0F, 1.0F, 1.0F);
    private static float strength;
    private static float strengthTarget;
    private static float fog;
    private static float fogTarget;
    private static float cold;
    private static float coldTarget;
    private static ClientLevel lastLevel;
    private static int timer;

    private BiomeAtmosphere() {
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        Camera camera = mc.gameRenderer.mainCamera();
        if (level == null || !camera.isInitialized()) {
            return;
        }
        // Compared by identity, so any different ClientLevel object forces an immediate sample and
        // a jump to the targets below.
        boolean snap = lastLevel != level;
        lastLevel = level;
        // The countdown makes sampling happen every 10th tick; the snap case also resets it.
        if (--timer <= 0 || snap) {
            timer = 10;
            sample(level, camera.blockPosition());
        }
        if (snap) {
            TINT.set(TINT_TARGET);
            strength = strengthTarget;
            fog = fogTarget;
            cold = coldTarget;
            return;
        }
        // Exponential approach: each value moves 2% of its distance to the target per tick.
        TINT.lerp(TINT_TARGET, SMOOTHING);
        strength += (strengthTarget - strength) * SMOOTHING;
        fog += (fogTarget - fog) * SMOOTHING;
        cold += (coldTarget - cold) * SMOOTHING;
    }

    public static float cold() {
        // Unlike the fog accessors, this is not gated by any config flag.
        return cold;
    }

    public static float biomeFog() {
        return ModConfig.get().immersiveFog ? fog : 0.0F;
    }

    /** Fog density from the biome haze, thickened at twilight and at night;
     *  hazier biomes gather more twilight fog. */
    public static float fogDensity(Camera camera, float partial) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.immersiveFog) {
            return 0.0F;
        }
        float sunAngle = camera.attributeProbe()
            .getValue(EnvironmentAttributes.SUN_ANGLE, partial);
        float height = Mth.cos(sunAngle * Mth.DEG_TO_RAD);
        // Twilight is 1 at sun height 0 and drops to 0 once the absolute height reaches 0.35.
        // Night starts below a height of -0.15 and is full at -0.65 or lower.
        float twilight = Mth.clamp(1.0F - Math.abs(height) / 0.35F, 0.0F, 1.0F);
        float night = Mth.clamp(-height * 2.0F - 0.3F, 0.0F, 1.0F);
        // Humidity runs from 0.45 to 1 and reaches 1 at fog 0.5. For example, fog 0.3 at height 0
        // gives humid 0.78, so the result is 0.21 + 0.312 = 0.522.
        float humid = 0.45F + 0.55F * Mth.clamp(fog * 2.0F, 0.0F, 1.0F);
        return Mth.clamp(fog * 0.7F + twilight * 0.4F * humid + night * fog * 0.2F,
            0.0F, 1.0F);
    }

    /** Grades a colour toward the biome tint. Luminance is largely kept so
     *  dark scenes stay dark, and strength is capped at 0.95. */
    public static Vector3f tint(Vector3fc color, float amount) {
        Vector3f out = new Vector3f(color);
        // The grade strength is the eased strength scaled by the caller's amount and capped at
        // 0.95. Below 0.002 an unchanged copy is returned.
        float s = ModConfig.get().biomeSky ? Math.min(0.95F, strength * amount) : 0.0F;
        if (s < 0.002F) {
            return out;
        }
        float lum = 0.299F * color.x() + 0.587F * color.y() + 0.114F * color.z();
        // Push each channel toward the biome tint, rescale to the original
        // luminance, then blend partly toward a flat tinted grey.
        float gr = color.x() * Mth.lerp(s, 1.0F, TINT.x * 1.1F);
        float gg = color.y() * Mth.lerp(s, 1.0F, TINT.y * 1.1F);
        float gb = color.z() * Mth.lerp(s, 1.0F, TINT.z * 1.1F);
        // The floor of 0.001 keeps the next division finite when the graded colour is black.
        float graded = Math.max(0.001F, 0.299F * gr + 0.587F * gg + 0.114F * gb);
        // Scaling by keep restores the input's luminance, so only the hue shifts.
        float keep = lum / graded;
        // At most 0.38 (at s=0.95) of the result comes from the flat grey, which is the tint
        // scaled by luminance.
        float flat = s * 0.4F;
        out.x = Math.min(1.0F, Mth.lerp(flat, gr * keep, TINT.x * lum * 1.3F));
        out.y = Math.min(1.0F, Mth.lerp(flat, gg * keep, TINT.y * lum * 1.3F));
        // Channels are capped at 1 from above only; no lower clamp is applied.
        out.z = Math.min(1.0F, Mth.lerp(flat, gb * keep, TINT.z * lum * 1.3F));
        return out;
    }

    // Samples the biome at the camera and sets the tint, strength, fog and
    // cold targets.
    private static void sample(ClientLevel level, BlockPos pos) {
        // Targets are reset first, so the early returns below leave a neutral grade that the
        // current values fade toward.
        strengthTarget = 0.0F;
        fogTarget = 0.0F;
        coldTarget = 0.0F;
        TINT_TARGET.set(1.0F, 1.0F, 1.0F);

        if (!level.canHaveWeather()) {
            return;
        }
        // Only positions well below sea level with no view of the sky count
        // as underground.
        boolean underground = pos.getY() < level.getSeaLevel() - 6 && !level.canSeeSky(pos);
        if (underground) {
            return;
        }

        Holder<Biome> biome = level.getBiome(pos);
        float temperature = biome.value().getBaseTemperature();
        // Cold rises as the base temperature drops below 0.3.
        coldTarget = Mth.clamp((0.3F - temperature) * 4.0F, 0.0F, 1.0F);

        // The first matching test wins, so the order settles biomes that match several tags. The
        // arguments are red, green, blue, strength and fog. A biome matching none of the tests
        // keeps the neutral grade but still gets its cold value.
        if (biome.is(Biomes.DESERT)) {
            set(1.0F, 0.78F, 0.50F, 0.55F, 0.12F);
        } else if (biome.is(BiomeTags.IS_BADLANDS)) {
            set(1.0F, 0.62F, 0.38F, 0.55F, 0.10F);
        } else if (biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP)) {
            set(0.62F, 0.72F, 0.52F, 0.50F, 0.55F);
        } else if (biome.is(Biomes.DARK_FOREST)) {
            set(0.52F, 0.62F, 0.50F, 0.42F, 0.35F);
        } else if (biome.is(BiomeTags.IS_JUNGLE)) {
            set(0.55F, 0.95F, 0.65F, 0.34F, 0.30F);
        } else if (biome.is(Biomes.CHERRY_GROVE)) {
            set(1.0F, 0.76F, 0.88F, 0.32F, 0.22F);
        } else if (biome.is(BiomeTags.IS_TAIGA)) {
            set(0.72F, 0.82F, 0.94F, 0.18F, 0.30F);
        } else if (biome.is(BiomeTags.IS_SAVANNA)) {
            set(1.0F, 0.82F, 0.50F, 0.38F, 0.08F);
        } else if (biome.is(BiomeTags.IS_OCEAN)) {
            set(0.62F, 0.86F, 1.0F, 0.14F, 0.15F);
        } else if (biome.is(BiomeTags.IS_MOUNTAIN)) {
            set(0.80F, 0.88F, 1.0F, 0.14F, 0.20F);
        } else if (biome.is(BiomeTags.IS_FOREST)) {
            set(0.78F, 0.95F, 0.78F, 0.10F, 0.25F);
        }

        // A cold biome replaces its grade with a winter one: cool tint, and
        // strength and haze that grow with the cold.
        if (coldTarget > 0.3F) {
            set(0.74F, 0.88F, 1.0F, 0.26F * coldTarget, 0.25F + 0.15F * coldTarget);
        }
    }

    /**
     * Only tint, strength and fog targets are written here; coldTarget is set separately in
     * sample, and the winter grade in sample reads it.
     */
    private static void set(float r, float g, float b, float s, float f) {
        TINT_TARGET.set(r, g, b);
        strengthTarget = s;
        fogTarget = f;
    }
}
