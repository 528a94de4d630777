package com.obderix.config;

import com.google.gson.GsonBuilder;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * Wakes & Things configuration. Every effect the mod adds is individually
 * toggleable here.
 *
 * <p>Stored at {@code config/obderix.json} via YACL.
 */
public final class ModConfig {
    public static final ConfigClassHandler<ModConfig> HANDLER = ConfigClassHandler
            .createBuilder(ModConfig.class)
            .id(Identifier.fromNamespaceAndPath("obderix", "config"))
            .serializer(config -> GsonConfigSerializerBuilder.create(config)
                    .setPath(FabricLoader.getInstance().getConfigDir().resolve("obderix.json"))
                    .setJson5(false)
                    .appendGsonBuilder(builder -> builder.setPrettyPrinting())
                    .build())
            .build();

    public static ModConfig get() {
        return HANDLER.instance();
    }

    // --- General -------------------------------------------------------------

    @SerialEntry public boolean masterEnabled = true;
    @SerialEntry public boolean simplifyWithShaders = true;

    // --- Explosions ----------------------------------------------------------

    @SerialEntry public boolean explosionsEnabled = true;
    @SerialEntry public float explosionScale = 1.0F;
    @SerialEntry public float explosionDensity = 1.0F;
    @SerialEntry public boolean explosionFlash = true;
    @SerialEntry public boolean explosionShockwave = true;
    @SerialEntry public boolean explosionFireCore = true;
    @SerialEntry public boolean explosionSmoke = true;
    @SerialEntry public boolean explosionEmbers = true;
    @SerialEntry public boolean explosionDebris = true;
    @SerialEntry public boolean explosionUnderwater = true;
    /** Hide the vanilla explosion effects. */
    @SerialEntry public boolean explosionHideVanilla = true;

    // --- Water: wakes --------------------------------------------------------

    @SerialEntry public boolean wakesEnabled = true;
    @SerialEntry public float wakeLength = 1.0F;
    @SerialEntry public float wakeOpacity = 0.7F;
    /** Foam on wakes. */
    @SerialEntry public boolean wakeFoam = true;
    @SerialEntry public boolean playerWakes = true;
    @SerialEntry public boolean mobWakes = true;

    // --- Water: splashes -----------------------------------------------------

    @SerialEntry public boolean splashesEnabled = true;
    @SerialEntry public float splashScale = 1.0F;
    @SerialEntry public float splashDropletMultiplier = 1.0F;
    /** Ripple rings on the surface on splashes. */
    @SerialEntry public boolean splashRipple = true;
    /** Splash effects when leaving water. */
    @SerialEntry public boolean splashExit = true;

    // --- Water: waterfalls ---------------------------------------------------

    @SerialEntry public boolean waterfallsEnabled = true;
    @SerialEntry public float waterfallDensity = 1.0F;
    /** Foam at waterfalls. */
    @SerialEntry public boolean waterfallFoam = true;
    /** Ripple rings where waterfalls land. */
    @SerialEntry public boolean waterfallRipples = true;
    /** Mist at waterfalls. */
    @SerialEntry public boolean waterfallMist = true;
    /** Spray from waterfalls. */
    @SerialEntry public boolean waterfallSpray = true;
    /** Waterfall sounds. */
    @SerialEntry public boolean waterfallSound = true;
    @SerialEntry public float waterfallSoundVolume = 0.5F;

    // --- Weather -------------------------------------------------------------

    @SerialEntry public boolean rainEnabled = true;
    /** Falling rain particles. */
    @SerialEntry public boolean fallingRain = true;
    @SerialEntry public int rainRadius = 16;
    @SerialEntry public float rainDensity = 1.0F;
    /** Multiplier for the amount of rain particles. */
    @SerialEntry public float rainParticleAmount = 1.0F;
    /** Multiplier for the amount of thunderstorm particles. */
    @SerialEntry public float thunderParticleAmount = 1.0F;
    @SerialEntry public boolean rainWaterRipples = true;
    @SerialEntry public boolean rainGroundDroplets = true;
    @SerialEntry public boolean rainMist = true;
    @SerialEntry public boolean weatherSnow = true;
    @SerialEntry public boolean fallingSnow = true;
    @SerialEntry public int snowRadius = 16;
    @SerialEntry public float snowDensity = 1.0F;
    @SerialEntry public float snowStormMultiplier = 5.0F;
    @SerialEntry public int snowSettingsVersion;
    @SerialEntry public boolean sandstormsEnabled = true;
    @SerialEntry public int sandstormRadius = 24;
    @SerialEntry public float sandstormDensity = 1.0F;
    @SerialEntry public float sandstormHaze = 1.0F;
    @SerialEntry public boolean weatherLeafDrips = true;
    @SerialEntry public boolean weatherWind = true;

    @SerialEntry public boolean puddlesEnabled = true;
    @SerialEntry public float puddleCoverage = 0.65F;
    @SerialEntry public int puddleDryingSeconds = 30;
    @SerialEntry public int puddleSettingsVersion;
    @SerialEntry public boolean puddleRipples = true;
    @SerialEntry public boolean puddleSplashes = true;
    /** Ripple trails through puddles. */
    @SerialEntry public boolean puddleTrails = true;
    /** Splashes where rain lands in puddles. */
    @SerialEntry public boolean puddleLandingSplashes = true;
    /** Puddle splashes from mobs. */
    @SerialEntry public boolean puddleMobSplashes = true;
    /** Sky gradient during weather. */
    @SerialEntry public boolean skyGradient = true;
    /** Volumetric clouds. */
    @SerialEntry public boolean volumetricClouds = true;
    /** Lightning flashes inside clouds. */
    @SerialEntry public boolean cloudLightning = true;
    /** Cloud darkening during thunderstorms. */
    @SerialEntry public float stormDarkening = 1.0F;
    @SerialEntry public boolean extraThunder = true;
    /** Multiplier for thunder frequency. */
    @SerialEntry public float thunderFrequency = 1.0F;

    // --- Fluid / wildlife polish --------------------------------------------

    /** Bubble pops at the water surface. */
    @SerialEntry public boolean bubblePops = true;

    // --- Wildlife & ambience -------------------------------------------------

    @SerialEntry public boolean firefliesEnabled = true;
    @SerialEntry public float fireflyDensity = 1.0F;
    @SerialEntry public boolean foliageWind = true;
    @SerialEntry public float foliageStrength = 1.0F;

    // --- Dynamic lighting ----------------------------------------------------

    @SerialEntry public boolean coloredLighting = true;
    @SerialEntry public float lightingStrength = 1.0F;
    @SerialEntry public int lightingRadius = 32;
    /** Glow from emissive blocks. */
    @SerialEntry public boolean emissiveBlocks = true;

    // --- Nether ---------------------------------------------------------

    @SerialEntry public boolean netherStorms = true;
    /** Multiplier for Nether storm frequency. */
    @SerialEntry public float netherStormFrequency = 1.0F;
    /** Multiplier for Nether storm density. */
    @SerialEntry public float netherStormDensity = 1.0F;

    // --- Foliage --------------------------------------------------------

    /** Falling leaves. */
    @SerialEntry public boolean fallingLeaves = true;
    /** Falling leaves density multiplier. */
    @SerialEntry public float leafDensity = 1.0F;
    /** Leaf and grass interaction. */
    @SerialEntry public boolean leafInteraction = true;
    /** Foliage rustling. */
    @SerialEntry public boolean foliageRustle = true;
    /** Gusts through canopies. */
    @SerialEntry public boolean canopyGusts = true;
    /** Rolling tumbleweeds. */
    @SerialEntry public boolean tumbleweeds = true;
    /** Trails behind swimming fish. */
    @SerialEntry public boolean fishTrails = true;

    // --- Fluid polish ---------------------------------------------------

    /** Foam where water meets the shore. */
    @SerialEntry public boolean shorelineFoam = true;
    /** Shoreline foam density multiplier. */
    @SerialEntry public float shorelineDensity = 1.0F;
    /** Ambient effects over lava. */
    @SerialEntry public boolean lavaAmbience = true;
    /** Lava ambience density multiplier. */
    @SerialEntry public float lavaDensity = 1.0F;
    /** Sparks rising from lava. */
    @SerialEntry public boolean lavaSparks = true;
    /** Smoke from lava. */
    @SerialEntry public boolean lavaSmoke = true;
    /** Plankton in the water. */
    @SerialEntry public boolean plankton = true;
    /** Plankton density multiplier. */
    @SerialEntry public float planktonDensity = 1.0F;

    // --- Moods ----------------------------------------------------------

    /** Color grading. */
    @SerialEntry public boolean colorGrading = true;
    /** Color grading strength, 0 = untouched, 1 = strongest. */
    @SerialEntry public float colorGradingStrength = 0.5F;
    /** Northern lights. */
    @SerialEntry public boolean auroras = true;
    /** Aurora intensity multiplier. */
    @SerialEntry public float auroraIntensity = 1.0F;
    /** Improved star rendering. */
    @SerialEntry public boolean betterStars = true;
    /** Shooting stars in the night sky. */
    @SerialEntry public boolean shootingStars = true;
    /** Biome-dependent sky. */
    @SerialEntry public boolean biomeSky = true;
    /** Bloom level, 0 (off) to 3. */
    @SerialEntry public int bloomLevel = 2;

    // --- Underwater -----------------------------------------------------

    /** Underwater caustics. */
    @SerialEntry public boolean caustics = true;
    /** Sun rays underwater. */
    @SerialEntry public boolean underwaterSunRays = true;

    // --- Clouds & polish ------------------------------------------------

    /** Blocky clouds. */
    @SerialEntry public boolean blockyClouds = false;
    /** Immersive fog. */
    @SerialEntry public boolean immersiveFog = true;
    /** Clear water. */
    @SerialEntry public boolean clearWater = true;
    /** Rainbows. */
    @SerialEntry public boolean rainbows = true;
    /** Bird silhouettes at a distance. */
    @SerialEntry public boolean distantBirds = true;
    /** Glow outlines. */
    @SerialEntry public boolean outlineGlow = true;
    @SerialEntry public float outlineStrength = 0.6F;

    // --- Connected textures ---------------------------------------------

    @SerialEntry public boolean ctmBuiltin = true;
    @SerialEntry public boolean ctmResourcePacks = true;

    // --- Performance: budgets & culling --------------------------------------

    /** Cap on concurrently alive particles. */
    @SerialEntry public int particleCap = 3000;
    /** Effects beyond this distance from the camera (blocks) are culled. */
    @SerialEntry public int cullDistance = 64;
    /** Level-of-detail scaling for effects. */
    @SerialEntry public boolean lodEnabled = true;
    /** Frustum culling of effects. */
    @SerialEntry public boolean frustumCulling = true;
    /** Adaptive quality scaling. */
    @SerialEntry public boolean adaptiveQuality = true;

    /**
     * Migrates settings from older releases in place, then clamps every value into
     * its supported range, replacing non-finite floats with their defaults.
     */
    public void validate() {
        if (snowSettingsVersion < 1) {
            if (snowRadius == 20) snowRadius = 16;
            if (snowStormMultiplier == 2.0F) snowStormMultiplier = 5.0F;
            snowSettingsVersion = 1;
        }
        if (puddleSettingsVersion < 1) {
            if (puddleDryingSeconds == 90) puddleDryingSeconds = 30;
            puddleSettingsVersion = 1;
        }

        fireflyDensity = finiteClamp(fireflyDensity, 0.1F, 3.0F, 1.0F);
        foliageStrength = finiteClamp(foliageStrength, 0.0F, 2.0F, 1.0F);
        lightingStrength = finiteClamp(lightingStrength, 0.0F, 2.0F, 1.0F);
        lightingRadius = Math.clamp(lightingRadius, 8, 32);
        netherStormFrequency = finiteClamp(netherStormFrequency, 0.25F, 4.0F, 1.0F);
        netherStormDensity = finiteClamp(netherStormDensity, 0.1F, 3.0F, 1.0F);
        explosionScale = finiteClamp(explosionScale, 0.25F, 3.0F, 1.0F);
        explosionDensity = finiteClamp(explosionDensity, 0.1F, 2.0F, 1.0F);
        wakeLength = finiteClamp(wakeLength, 0.25F, 3.0F, 1.0F);
        wakeOpacity = finiteClamp(wakeOpacity, 0.1F, 1.0F, 0.7F);
        splashScale = finiteClamp(splashScale, 0.25F, 3.0F, 1.0F);
        splashDropletMultiplier = finiteClamp(splashDropletMultiplier, 0.1F, 3.0F, 1.0F);
        waterfallDensity = finiteClamp(waterfallDensity, 0.1F, 3.0F, 1.0F);
        waterfallSoundVolume = finiteClamp(waterfallSoundVolume, 0.0F, 1.0F, 0.5F);
        snowRadius = Math.clamp(snowRadius, 4, 48);
        snowDensity = finiteClamp(snowDensity, 0.1F, 3.0F, 1.0F);
        snowStormMultiplier = finiteClamp(snowStormMultiplier, 0.0F, 8.0F, 5.0F);
        sandstormRadius = Math.clamp(sandstormRadius, 4, 48);
        sandstormDensity = finiteClamp(sandstormDensity, 0.1F, 3.0F, 1.0F);
        sandstormHaze = finiteClamp(sandstormHaze, 0.0F, 1.0F, 1.0F);
        rainRadius = Math.clamp(rainRadius, 4, 48);
        rainDensity = finiteClamp(rainDensity, 0.1F, 3.0F, 1.0F);
        rainParticleAmount = finiteClamp(rainParticleAmount, 0.0F, 5.0F, 1.0F);
        thunderParticleAmount = finiteClamp(thunderParticleAmount, 0.0F, 5.0F, 1.0F);
        puddleCoverage = finiteClamp(puddleCoverage, 0.05F, 1.0F, 0.65F);
        puddleDryingSeconds = Math.clamp(puddleDryingSeconds, 10, 600);
        outlineStrength = finiteClamp(outlineStrength, 0.0F, 1.5F, 0.6F);
        bloomLevel = Math.clamp(bloomLevel, 0, 3);
        shorelineDensity = finiteClamp(shorelineDensity, 0.1F, 3.0F, 1.0F);
        lavaDensity = finiteClamp(lavaDensity, 0.1F, 3.0F, 1.0F);
        planktonDensity = finiteClamp(planktonDensity, 0.1F, 3.0F, 1.0F);
        colorGradingStrength = finiteClamp(colorGradingStrength, 0.0F, 1.0F, 0.5F);
        leafDensity = finiteClamp(leafDensity, 0.1F, 3.0F, 1.0F);
        auroraIntensity = finiteClamp(auroraIntensity, 0.1F, 2.0F, 1.0F);
        stormDarkening = finiteClamp(stormDarkening, 0.0F, 1.5F, 1.0F);
        thunderFrequency = finiteClamp(thunderFrequency, 0.25F, 4.0F, 1.0F);
        particleCap = Math.clamp(particleCap, 200, 10000);
        cullDistance = Math.clamp(cullDistance, 16, 256);
    }

    private static float finiteClamp(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
