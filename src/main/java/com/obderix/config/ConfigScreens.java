/*
 * Builds the in-game settings screen with YetAnotherConfigLib, binding ModConfig fields to
 * tickboxes and sliders grouped into fourteen categories. create hands ModConfig.HANDLER to the
 * library, which supplies a defaults instance and the live config instance. Each category method
 * receives both instances and passes default, getter and setter lambdas to the bool, slider and
 * intSlider helpers. Every label and tooltip is a translation key under the "obderix.config."
 * prefix, built by tr. On save the config is validated and written through the handler, and
 * resource packs are reloaded only when one of the two ctm toggles differs from its value when the
 * screen was built.
 */
package com.obderix.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Builds the YACL configuration screen. */
public final class ConfigScreens {

    /** Options besides the generic "enabled" toggles that carry an explanatory tooltip. */
    private static final Set<String> DESCRIBED = Set.of(
            "general.master", "general.shaderFallback", "ctm.builtin",
            "storms.clouds", "storms.extraThunder");

    /**
     * Holds only static builders, so the private constructor keeps it from being instantiated.
     */
    private ConfigScreens() {
    }

    /**
     * parent is passed to generateScreen as the screen the library returns to when this one
     * closes, so callers such as a mod-menu hook only need to supply the current screen.
     */
    public static Screen create(Screen parent) {
        // Read once, when create runs, before the library builds anything, so it reflects the
        // settings as the screen opens.
        ModConfig initial = ModConfig.get();
        // Kept as a plain boolean copy rather than a reference, so later edits to the config
        // cannot change the baseline the save callback compares against.
        boolean builtin = initial.ctmBuiltin;
        // The second half of the snapshot. Both flags are needed because either ctm source
        // changing requires a resource reload.
        boolean packs = initial.ctmResourcePacks;

        // The lambda receives the defaults instance as d and the live config as c for every
        // category method. Categories appear in the order of these calls, so ambient comes before
        // atmosphere on screen even though their methods are declared the other way round.
        return YetAnotherConfigLib.create(ModConfig.HANDLER, (defaults, config, builder) -> builder
                .title(tr("title"))
                .save(() -> {
                    // Runs before the handler writes to disk, so the file holds the values as
                    // validate leaves them rather than the raw slider and tickbox values.
                    config.validate();
                    // Persists through the same handler the screen was built from, so the saved
                    // file and the bound instance stay in step.
                    ModConfig.HANDLER.save();
                    // The comparison is against the snapshot from screen creation, not the last
                    // save. For example, with builtin true at open, unticking and saving gives
                    // false != true and triggers a reload. Unticking and re-ticking before saving
                    // gives equal values and no reload.
                    if (config.ctmBuiltin != builtin || config.ctmResourcePacks != packs) {
                        // A full resource reload is heavy, which is why it is gated on the ctm
                        // flags instead of running on every save.
                        Minecraft.getInstance().reloadResourcePacks();
                    }
                })
                .category(general(defaults, config))
                .category(explosions(defaults, config))
                .category(wakes(defaults, config))
                .category(splashes(defaults, config))
                .category(waterfalls(defaults, config))
                .category(rain(defaults, config))
                .category(snow(defaults, config))
                .category(sandstorms(defaults, config))
                .category(puddles(defaults, config))
                .category(storms(defaults, config))
                .category(ambient(defaults, config))
                .category(atmosphere(defaults, config))
                .category(ctm(defaults, config))
                .category(performance(defaults, config))
        ).generateScreen(parent);
    }

    /**
     * Both options here are listed in DESCRIBED, so each gets a ".desc" tooltip.
     */
    private static ConfigCategory general(ModConfig d, ModConfig c) {
        // Every category name uses the "category." key namespace, giving for instance
        // "obderix.config.category.general".
        return ConfigCategory.createBuilder().name(tr("category.general"))
                .option(bool("general.master", () -> d.masterEnabled, () -> c.masterEnabled, v -> c.masterEnabled = v))
                .option(bool("general.shaderFallback", () -> d.simplifyWithShaders, () -> c.simplifyWithShaders, v -> c.simplifyWithShaders = v))
                .build();
    }

    /**
     * The first toggle uses the shared "enabled" key, so its label and tooltip text are the same
     * as every other category's on/off switch.
     */
    private static ConfigCategory explosions(ModConfig d, ModConfig c) {
        // The scale slider runs from 0.25 to 3 in 0.05 steps, which is 55 intervals. Density
        // starts at 0.1, so neither slider can reach zero.
        return ConfigCategory.createBuilder().name(tr("category.explosions"))
                .option(bool("enabled", () -> d.explosionsEnabled, () -> c.explosionsEnabled, v -> c.explosionsEnabled = v))
                .option(slider("explosions.scale", 0.25f, 3f, 0.05f, () -> d.explosionScale, () -> c.explosionScale, v -> c.explosionScale = v))
                .option(slider("explosions.density", 0.1f, 2f, 0.05f, () -> d.explosionDensity, () -> c.explosionDensity, v -> c.explosionDensity = v))
                .option(bool("explosions.flash", () -> d.explosionFlash, () -> c.explosionFlash, v -> c.explosionFlash = v))
                .option(bool("explosions.shockwave", () -> d.explosionShockwave, () -> c.explosionShockwave, v -> c.explosionShockwave = v))
                .option(bool("explosions.fireCore", () -> d.explosionFireCore, () -> c.explosionFireCore, v -> c.explosionFireCore = v))
                .option(bool("explosions.smoke", () -> d.explosionSmoke, () -> c.explosionSmoke, v -> c.explosionSmoke = v))
                .option(bool("explosions.embers", () -> d.explosionEmbers, () -> c.explosionEmbers, v -> c.explosionEmbers = v))
                .option(bool("explosions.debris", () -> d.explosionDebris, () -> c.explosionDebris, v -> c.explosionDebris = v))
                .option(bool("explosions.underwater", () -> d.explosionUnderwater, () -> c.explosionUnderwater, v -> c.explosionUnderwater = v))
                .option(bool("explosions.hideVanilla", () -> d.explosionHideVanilla, () -> c.explosionHideVanilla, v -> c.explosionHideVanilla = v))
                .build();
    }

    /**
     * Wakes pairs a generic toggle with length and opacity sliders and per-source toggles.
     */
    private static ConfigCategory wakes(ModConfig d, ModConfig c) {
        // Opacity spans 0.1 to 1 in 0.05 steps, 18 intervals, so a wake can never be set fully
        // transparent here.
        return ConfigCategory.createBuilder().name(tr("category.wakes"))
                .option(bool("enabled", () -> d.wakesEnabled, () -> c.wakesEnabled, v -> c.wakesEnabled = v))
                .option(slider("wakes.length", 0.25f, 3f, 0.05f, () -> d.wakeLength, () -> c.wakeLength, v -> c.wakeLength = v))
                .option(slider("wakes.opacity", 0.1f, 1f, 0.05f, () -> d.wakeOpacity, () -> c.wakeOpacity, v -> c.wakeOpacity = v))
                .option(bool("wakes.foam", () -> d.wakeFoam, () -> c.wakeFoam, v -> c.wakeFoam = v))
                .option(bool("wakes.players", () -> d.playerWakes, () -> c.playerWakes, v -> c.playerWakes = v))
                .option(bool("wakes.mobs", () -> d.mobWakes, () -> c.mobWakes, v -> c.mobWakes = v))
                .build();
    }

    /**
     * Splashes follows the same pattern: a generic toggle, then scale and droplet multipliers,
     * then feature toggles.
     */
    private static ConfigCategory splashes(ModConfig d, ModConfig c) {
        // The droplets slider goes from 0.1 to 3, while scale starts at 0.25. Only the shared
        // "enabled" toggle gets a tooltip here.
        return ConfigCategory.createBuilder().name(tr("category.splashes"))
                .option(bool("enabled", () -> d.splashesEnabled, () -> c.splashesEnabled, v -> c.splashesEnabled = v))
                .option(slider("splashes.scale", 0.25f, 3f, 0.05f, () -> d.splashScale, () -> c.splashScale, v -> c.splashScale = v))
                .option(slider("splashes.droplets", 0.1f, 3f, 0.05f, () -> d.splashDropletMultiplier, () -> c.splashDropletMultiplier, v -> c.splashDropletMultiplier = v))
                .option(bool("splashes.ripple", () -> d.splashRipple, () -> c.splashRipple, v -> c.splashRipple = v))
                .option(bool("splashes.exit", () -> d.splashExit, () -> c.splashExit, v -> c.splashExit = v))
                .build();
    }

    /**
     * Holds eight options. The sound toggle and the volume slider are separate fields, so volume
     * keeps its value while sound is off.
     */
    private static ConfigCategory waterfalls(ModConfig d, ModConfig c) {
        // Volume is the only slider in this category whose range reaches 0, with 20 steps of 0.05
        // up to 1.
        return ConfigCategory.createBuilder().name(tr("category.waterfalls"))
                .option(bool("enabled", () -> d.waterfallsEnabled, () -> c.waterfallsEnabled, v -> c.waterfallsEnabled = v))
                .option(slider("waterfalls.density", 0.1f, 3f, 0.05f, () -> d.waterfallDensity, () -> c.waterfallDensity, v -> c.waterfallDensity = v))
                .option(bool("waterfalls.foam", () -> d.waterfallFoam, () -> c.waterfallFoam, v -> c.waterfallFoam = v))
                .option(bool("waterfalls.ripples", () -> d.waterfallRipples, () -> c.waterfallRipples, v -> c.waterfallRipples = v))
                .option(bool("waterfalls.mist", () -> d.waterfallMist, () -> c.waterfallMist, v -> c.waterfallMist = v))
                .option(bool("waterfalls.spray", () -> d.waterfallSpray, () -> c.waterfallSpray, v -> c.waterfallSpray = v))
                .option(bool("waterfalls.sound", () -> d.waterfallSound, () -> c.waterfallSound, v -> c.waterfallSound = v))
                .option(slider("waterfalls.volume", 0f, 1f, 0.05f, () -> d.waterfallSoundVolume, () -> c.waterfallSoundVolume, v -> c.waterfallSoundVolume = v))
                .build();
    }

    /**
     * Rain and thunder amounts range from 0 to 5 in 0.1 steps, 50 intervals, so either can be set
     * to zero independently of the enabled toggle.
     */
    private static ConfigCategory rain(ModConfig d, ModConfig c) {
        // Radius is an integer slider from 4 to 48 in steps of 1, the same bounds the snow and
        // sandstorm radii use.
        return ConfigCategory.createBuilder().name(tr("category.rain"))
                .option(bool("enabled", () -> d.rainEnabled, () -> c.rainEnabled, v -> c.rainEnabled = v))
                .option(bool("rain.falling", () -> d.fallingRain, () -> c.fallingRain, v -> c.fallingRain = v))
                .option(slider("rain.amount", 0f, 5f, 0.1f, () -> d.rainParticleAmount, () -> c.rainParticleAmount, v -> c.rainParticleAmount = v))
                .option(slider("rain.thunderAmount", 0f, 5f, 0.1f, () -> d.thunderParticleAmount, () -> c.thunderParticleAmount, v -> c.thunderParticleAmount = v))
                .option(intSlider("rain.radius", 4, 48, 1, () -> d.rainRadius, () -> c.rainRadius, v -> c.rainRadius = v))
                .option(slider("rain.density", 0.1f, 3f, 0.05f, () -> d.rainDensity, () -> c.rainDensity, v -> c.rainDensity = v))
                .option(bool("rain.ripples", () -> d.rainWaterRipples, () -> c.rainWaterRipples, v -> c.rainWaterRipples = v))
                .option(bool("rain.droplets", () -> d.rainGroundDroplets, () -> c.rainGroundDroplets, v -> c.rainGroundDroplets = v))
                .option(bool("rain.mist", () -> d.rainMist, () -> c.rainMist, v -> c.rainMist = v))
                .option(bool("rain.leafDrips", () -> d.weatherLeafDrips, () -> c.weatherLeafDrips, v -> c.weatherLeafDrips = v))
                .option(bool("rain.wind", () -> d.weatherWind, () -> c.weatherWind, v -> c.weatherWind = v))
                .build();
    }

    /**
     * The generic "enabled" toggle here is bound to weatherSnow, not to a field with an "Enabled"
     * suffix like the other categories use.
     */
    private static ConfigCategory snow(ModConfig d, ModConfig c) {
        // The storm multiplier spans 0 to 8 in 0.1 steps, 80 intervals, the widest float range on
        // the screen.
        return ConfigCategory.createBuilder().name(tr("category.snow"))
                .option(bool("enabled", () -> d.weatherSnow, () -> c.weatherSnow, v -> c.weatherSnow = v))
                .option(bool("snow.falling", () -> d.fallingSnow, () -> c.fallingSnow, v -> c.fallingSnow = v))
                .option(intSlider("snow.radius", 4, 48, 1, () -> d.snowRadius, () -> c.snowRadius, v -> c.snowRadius = v))
                .option(slider("snow.density", 0.1f, 3f, 0.1f, () -> d.snowDensity, () -> c.snowDensity, v -> c.snowDensity = v))
                .option(slider("snow.stormMultiplier", 0f, 8f, 0.1f, () -> d.snowStormMultiplier, () -> c.snowStormMultiplier, v -> c.snowStormMultiplier = v))
                .build();
    }

    /**
     * Density moves in 0.1 steps from 0.1 to 3. Haze runs from 0 to 1 in 0.05 steps, so haze alone
     * can be turned to zero.
     */
    private static ConfigCategory sandstorms(ModConfig d, ModConfig c) {
        return ConfigCategory.createBuilder().name(tr("category.sandstorms"))
                .option(bool("enabled", () -> d.sandstormsEnabled, () -> c.sandstormsEnabled, v -> c.sandstormsEnabled = v))
                .option(intSlider("sandstorms.radius", 4, 48, 1, () -> d.sandstormRadius, () -> c.sandstormRadius, v -> c.sandstormRadius = v))
                .option(slider("sandstorms.density", 0.1f, 3f, 0.1f, () -> d.sandstormDensity, () -> c.sandstormDensity, v -> c.sandstormDensity = v))
                .option(slider("sandstorms.haze", 0f, 1f, 0.05f, () -> d.sandstormHaze, () -> c.sandstormHaze, v -> c.sandstormHaze = v))
                .build();
    }

    /**
     * Coverage starts at 0.05 rather than 0. The drying slider gives seconds from 10 to 600 in
     * steps of 10, which is 59 intervals.
     */
    private static ConfigCategory puddles(ModConfig d, ModConfig c) {
        // Only the shared "enabled" toggle here carries a tooltip; the five feature toggles do
        // not.
        return ConfigCategory.createBuilder().name(tr("category.puddles"))
                .option(bool("enabled", () -> d.puddlesEnabled, () -> c.puddlesEnabled, v -> c.puddlesEnabled = v))
                .option(slider("puddles.coverage", 0.05f, 1f, 0.05f, () -> d.puddleCoverage, () -> c.puddleCoverage, v -> c.puddleCoverage = v))
                .option(intSlider("puddles.drying", 10, 600, 10, () -> d.puddleDryingSeconds, () -> c.puddleDryingSeconds, v -> c.puddleDryingSeconds = v))
                .option(bool("puddles.ripples", () -> d.puddleRipples, () -> c.puddleRipples, v -> c.puddleRipples = v))
                .option(bool("puddles.splashes", () -> d.puddleSplashes, () -> c.puddleSplashes, v -> c.puddleSplashes = v))
                .option(bool("puddles.trails", () -> d.puddleTrails, () -> c.puddleTrails, v -> c.puddleTrails = v))
                .option(bool("puddles.landings", () -> d.puddleLandingSplashes, () -> c.puddleLandingSplashes, v -> c.puddleLandingSplashes = v))
                .option(bool("puddles.mobs", () -> d.puddleMobSplashes, () -> c.puddleMobSplashes, v -> c.puddleMobSplashes = v))
                .build();
    }

    /**
     * Has no generic "enabled" toggle. Of its boolean keys, only "storms.clouds" and
     * "storms.extraThunder" are in DESCRIBED, so only those two get tooltips.
     */
    private static ConfigCategory storms(ModConfig d, ModConfig c) {
        // Darkening can go above 1, up to 1.5 in 0.05 steps. Thunder frequency spans 0.25 to 4, so
        // it cannot be set to zero here.
        return ConfigCategory.createBuilder().name(tr("category.storms"))
                .option(bool("storms.gradient", () -> d.skyGradient, () -> c.skyGradient, v -> c.skyGradient = v))
                .option(bool("storms.clouds", () -> d.volumetricClouds, () -> c.volumetricClouds, v -> c.volumetricClouds = v))
                .option(bool("storms.cloudLightning", () -> d.cloudLightning, () -> c.cloudLightning, v -> c.cloudLightning = v))
                .option(slider("storms.darkening", 0f, 1.5f, 0.05f, () -> d.stormDarkening, () -> c.stormDarkening, v -> c.stormDarkening = v))
                .option(bool("storms.extraThunder", () -> d.extraThunder, () -> c.extraThunder, v -> c.extraThunder = v))
                .option(slider("storms.thunderFrequency", 0.25f, 4f, 0.05f, () -> d.thunderFrequency, () -> c.thunderFrequency, v -> c.thunderFrequency = v))
                .build();
    }

    /**
     * The option keys use the "ambience." prefix while the category name key is
     * "category.atmosphere". None of its toggles is in DESCRIBED or named "enabled", so none has a
     * tooltip.
     */
    private static ConfigCategory atmosphere(ModConfig d, ModConfig c) {
        // Bloom is an integer slider from 0 to 3 with step 1, giving exactly four positions. The
        // density sliders in this category differ in step, either 0.05 or 0.1.
        return ConfigCategory.createBuilder().name(tr("category.atmosphere"))
                .option(bool("ambience.auroras", () -> d.auroras, () -> c.auroras, v -> c.auroras = v))
                .option(slider("ambience.auroraIntensity", 0.1f, 2f, 0.05f, () -> d.auroraIntensity, () -> c.auroraIntensity, v -> c.auroraIntensity = v))
                .option(bool("ambience.stars", () -> d.betterStars, () -> c.betterStars, v -> c.betterStars = v))
                .option(bool("ambience.shootingStars", () -> d.shootingStars, () -> c.shootingStars, v -> c.shootingStars = v))
                .option(intSlider("ambience.bloom", 0, 3, 1, () -> d.bloomLevel, () -> c.bloomLevel, v -> c.bloomLevel = v))
                .option(bool("ambience.colorGrading", () -> d.colorGrading, () -> c.colorGrading, v -> c.colorGrading = v))
                .option(slider("ambience.colorGradingStrength", 0f, 1f, 0.05f, () -> d.colorGradingStrength, () -> c.colorGradingStrength, v -> c.colorGradingStrength = v))
                .option(bool("ambience.caustics", () -> d.caustics, () -> c.caustics, v -> c.caustics = v))
                .option(bool("ambience.underwaterSunRays", () -> d.underwaterSunRays, () -> c.underwaterSunRays, v -> c.underwaterSunRays = v))
                .option(bool("ambience.blockyClouds", () -> d.blockyClouds, () -> c.blockyClouds, v -> c.blockyClouds = v))
                .option(bool("ambience.biomeSky", () -> d.biomeSky, () -> c.biomeSky, v -> c.biomeSky = v))
                .option(bool("ambience.rainbows", () -> d.rainbows, () -> c.rainbows, v -> c.rainbows = v))
                .option(bool("ambience.distantBirds", () -> d.distantBirds, () -> c.distantBirds, v -> c.distantBirds = v))
                .option(bool("ambience.clearWater", () -> d.clearWater, () -> c.clearWater, v -> c.clearWater = v))
                .option(bool("ambience.outlineGlow", () -> d.outlineGlow, () -> c.outlineGlow, v -> c.outlineGlow = v))
                .option(slider("ambience.outlineStrength", 0f, 1.5f, 0.05f, () -> d.outlineStrength, () -> c.outlineStrength, v -> c.outlineStrength = v))
                .option(bool("ambience.fog", () -> d.immersiveFog, () -> c.immersiveFog, v -> c.immersiveFog = v))
                .option(bool("ambience.leaves", () -> d.fallingLeaves, () -> c.fallingLeaves, v -> c.fallingLeaves = v))
                .option(slider("ambience.leafDensity", 0.1f, 3f, 0.05f, () -> d.leafDensity, () -> c.leafDensity, v -> c.leafDensity = v))
                .option(bool("ambience.leafInteraction", () -> d.leafInteraction, () -> c.leafInteraction, v -> c.leafInteraction = v))
                .option(bool("ambience.foliageRustle", () -> d.foliageRustle, () -> c.foliageRustle, v -> c.foliageRustle = v))
                .option(bool("ambience.canopyGusts", () -> d.canopyGusts, () -> c.canopyGusts, v -> c.canopyGusts = v))
                .option(bool("ambience.tumbleweeds", () -> d.tumbleweeds, () -> c.tumbleweeds, v -> c.tumbleweeds = v))
                .option(bool("ambience.fishTrails", () -> d.fishTrails, () -> c.fishTrails, v -> c.fishTrails = v))
                .option(bool("ambience.shorelineFoam", () -> d.shorelineFoam, () -> c.shorelineFoam, v -> c.shorelineFoam = v))
                .option(slider("ambience.shorelineDensity", 0.1f, 3f, 0.1f, () -> d.shorelineDensity, () -> c.shorelineDensity, v -> c.shorelineDensity = v))
                .option(bool("ambience.lava", () -> d.lavaAmbience, () -> c.lavaAmbience, v -> c.lavaAmbience = v))
                .option(slider("ambience.lavaDensity", 0.1f, 3f, 0.1f, () -> d.lavaDensity, () -> c.lavaDensity, v -> c.lavaDensity = v))
                .option(bool("ambience.lavaSparks", () -> d.lavaSparks, () -> c.lavaSparks, v -> c.lavaSparks = v))
                .option(bool("ambience.lavaSmoke", () -> d.lavaSmoke, () -> c.lavaSmoke, v -> c.lavaSmoke = v))
                .option(bool("ambience.plankton", () -> d.plankton, () -> c.plankton, v -> c.plankton = v))
                .option(slider("ambience.planktonDensity", 0.1f, 3f, 0.1f, () -> d.planktonDensity, () -> c.planktonDensity, v -> c.planktonDensity = v))
                .build();
    }

    /**
     * Keys here use "ambient.", distinct from the atmosphere category's "ambience." prefix, so the
     * two sets of translations do not collide.
     */
    private static ConfigCategory ambient(ModConfig d, ModConfig c) {
        // Nether storm frequency mirrors storms.thunderFrequency's range of 0.25 to 4 in 0.05
        // steps. Foliage and lighting strengths can reach 0.
        return ConfigCategory.createBuilder().name(tr("category.ambient"))
                .option(bool("ambient.bubbles", () -> d.bubblePops, () -> c.bubblePops, v -> c.bubblePops = v))
                .option(bool("ambient.fireflies", () -> d.firefliesEnabled, () -> c.firefliesEnabled, v -> c.firefliesEnabled = v))
                .option(slider("ambient.fireflyDensity", 0.1f, 3f, 0.1f, () -> d.fireflyDensity, () -> c.fireflyDensity, v -> c.fireflyDensity = v))
                .option(bool("ambient.foliage", () -> d.foliageWind, () -> c.foliageWind, v -> c.foliageWind = v))
                .option(slider("ambient.foliageStrength", 0f, 2f, 0.1f, () -> d.foliageStrength, () -> c.foliageStrength, v -> c.foliageStrength = v))
                .option(bool("ambient.lighting", () -> d.coloredLighting, () -> c.coloredLighting, v -> c.coloredLighting = v))
                .option(slider("ambient.lightingStrength", 0f, 2f, 0.1f, () -> d.lightingStrength, () -> c.lightingStrength, v -> c.lightingStrength = v))
                .option(bool("ambient.emissive", () -> d.emissiveBlocks, () -> c.emissiveBlocks, v -> c.emissiveBlocks = v))
                .option(bool("ambient.netherStorms", () -> d.netherStorms, () -> c.netherStorms, v -> c.netherStorms = v))
                .option(slider("ambient.netherFrequency", 0.25f, 4f, 0.05f, () -> d.netherStormFrequency, () -> c.netherStormFrequency, v -> c.netherStormFrequency = v))
                .option(slider("ambient.netherDensity", 0.1f, 3f, 0.1f, () -> d.netherStormDensity, () -> c.netherStormDensity, v -> c.netherStormDensity = v))
                .build();
    }

    /**
     * Changing either option here makes the save callback reload resource packs, because create
     * compares both fields against its snapshot.
     */
    private static ConfigCategory ctm(ModConfig d, ModConfig c) {
        // Only "ctm.builtin" is in DESCRIBED, so "ctm.resourcePacks" appears without a tooltip.
        return ConfigCategory.createBuilder().name(tr("category.ctm"))
                .option(bool("ctm.builtin", () -> d.ctmBuiltin, () -> c.ctmBuiltin, v -> c.ctmBuiltin = v))
                .option(bool("ctm.resourcePacks", () -> d.ctmResourcePacks, () -> c.ctmResourcePacks, v -> c.ctmResourcePacks = v))
                .build();
    }

    /**
     * The particle cap runs from 200 to 10000 in steps of 100, 98 intervals. Cull distance runs
     * from 16 to 256 in steps of 4, 60 intervals.
     */
    private static ConfigCategory performance(ModConfig d, ModConfig c) {
        // No option in this category is in DESCRIBED or named "enabled", so none shows a tooltip.
        return ConfigCategory.createBuilder().name(tr("category.performance"))
                .option(intSlider("perf.cap", 200, 10000, 100, () -> d.particleCap, () -> c.particleCap, v -> c.particleCap = v))
                .option(intSlider("perf.cullDistance", 16, 256, 4, () -> d.cullDistance, () -> c.cullDistance, v -> c.cullDistance = v))
                .option(bool("perf.lod", () -> d.lodEnabled, () -> c.lodEnabled, v -> c.lodEnabled = v))
                .option(bool("perf.frustum", () -> d.frustumCulling, () -> c.frustumCulling, v -> c.frustumCulling = v))
                .option(bool("perf.adaptive", () -> d.adaptiveQuality, () -> c.adaptiveQuality, v -> c.adaptiveQuality = v))
                .build();
    }

    // --- helpers ------------------------------------------------------------

    private static Component tr(String key) {
        // Prefixes every key, so "explosions.scale" becomes "obderix.config.explosions.scale".
        // Nothing is checked here: a key without a translation is still returned as a component.
        return Component.translatable("obderix.config." + key);
    }

    /**
     * def.get() is called once, while the option is being built, so the default shown by the
     * library's reset is whatever the defaults instance held when the screen was created.
     */
    private static Option<Boolean> bool(String key, Supplier<Boolean> def, Supplier<Boolean> get, Consumer<Boolean> set) {
        // The shared "enabled" key always earns a tooltip without being listed in DESCRIBED, which
        // keeps that set limited to the exceptions.
        boolean generic = key.equals("enabled");
        // A builder is kept in a variable instead of chained to the end, so the description can be
        // added conditionally before build.
        Option.Builder<Boolean> b = Option.<Boolean>createBuilder()
                .name(tr(key))
                .binding(def.get(), get, set)
                .controller(TickBoxControllerBuilder::create);
        // Any other boolean key gets no description call at all, so a toggle only shows tooltip
        // text when it is "enabled" or listed in DESCRIBED.
        if (generic || DESCRIBED.contains(key)) {
            // Tooltip keys append ".desc", so "general.master" reads
            // "obderix.config.general.master.desc", and every generic toggle shares
            // "obderix.config.enabled.desc".
            b.description(OptionDescription.of(tr(key + ".desc")));
        }
        // Each call builds a fresh Option, so category builders never share option instances.
        return b.build();
    }

    /**
     * Never adds a description, so float sliders have no tooltip whatever their key. The min, max
     * and step values go straight to the controller.
     */
    private static Option<Float> slider(String key, float min, float max, float step,
                                        Supplier<Float> def, Supplier<Float> get, Consumer<Float> set) {
        // As in bool, the default is read through def once at build time, and get and set stay
        // live lambdas on the config instance.
        return Option.<Float>createBuilder()
                .name(tr(key))
                .binding(def.get(), get, set)
                .controller(o -> FloatSliderControllerBuilder.create(o).range(min, max).step(step))
                .build();
    }

    /**
     * The integer twin of slider. Steps must divide the range for the top value to land on a step;
     * every call here satisfies that, for example (600 - 10) / 10 = 59.
     */
    private static Option<Integer> intSlider(String key, int min, int max, int step,
                                             Supplier<Integer> def, Supplier<Integer> get, Consumer<Integer> set) {
        // Boxed Integer suppliers match the Option<Integer> binding signature, so int fields are
        // boxed and unboxed on each read and write.
        return Option.<Integer>createBuilder()
                .name(tr(key))
                .binding(def.get(), get, set)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(min, max).step(step))
                .build();
    }
}
