/*
 * Client entrypoint that loads and validates the settings, registers the connected-texture plugin
 * and initialises the caustic, cloud, sun-ray and terrain render pieces, then hooks three Fabric
 * events. Each client tick that has a level runs the weather clock and then the effects' ticks in
 * a fixed order. Each loaded chunk is reported to the coloured-light and caustic fields. Client
 * shutdown closes the terrain, grading and glow resources.
 */
package com.obderix.core;

import com.obderix.config.ModConfig;
import com.obderix.ctm.CtmPlugin;
import com.obderix.fx.FxManager;
import com.obderix.fx.ambient.FallingLeaves;
import com.obderix.fx.ambient.Fireflies;
import com.obderix.fx.ambient.FishTrails;
import com.obderix.fx.ambient.FoliageRustle;
import com.obderix.fx.ambient.LavaAmbience;
import com.obderix.fx.ambient.Tumbleweeds;
import com.obderix.fx.explosion.ExplosionFx;
import com.obderix.fx.water.BioluminescentPlankton;
import com.obderix.fx.water.Caustics;
import com.obderix.fx.water.FallingRain;
import com.obderix.fx.water.PlayerWakeTracker;
import com.obderix.fx.water.PuddleTracker;
import com.obderix.fx.water.RainImpactHandler;
import com.obderix.fx.water.ShorelineFoam;
import com.obderix.fx.water.WakeTracker;
import com.obderix.fx.water.WaterfallTracker;
import com.obderix.render.CausticField;
import com.obderix.render.CausticMesh;
import com.obderix.render.ColorGrading;
import com.obderix.render.ColoredLightField;
import com.obderix.render.OutlineGlow;
import com.obderix.render.SunRays;
import com.obderix.render.TerrainEffects;
import com.obderix.render.TerrainPipelines;
import com.obderix.weather.BiomeAtmosphere;
import com.obderix.weather.FallingSnow;
import com.obderix.weather.NetherStorm;
import com.obderix.weather.Sandstorm;
import com.obderix.weather.SkyDome;
import com.obderix.weather.StormLightning;
import com.obderix.weather.WeatherClock;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint: loads the settings and wires every effect into the client's events. */
public final class ObdeRixClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("obderix");

    @Override
    public void onInitializeClient() {
        // Load, validate, then save: values that validate() changes are written back at once, so
        // the file on disk matches what the mod runs with.
        ModConfig.HANDLER.load();
        ModConfig.get().validate();
        ModConfig.HANDLER.save();

        // These registrations and inits run once, before any event below can fire, so the render
        // pieces exist before the first frame or tick reaches them.
        CtmPlugin.register();
        CausticMesh.init();
        SkyDome.init();
        SunRays.init();
        TerrainPipelines.init();

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Ticks are skipped entirely with no level, so none of the per-tick handlers has to
            // cope with a null mc.level from this caller.
            if (mc.level != null) tick(mc);
        });
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            // A freshly loaded chunk is handed to both light fields by position; single block
            // edits reach them through ClientLevelMixin instead.
            ColoredLightField.chunkChanged(level, chunk.getPos());
            CausticField.chunkChanged(level, chunk.getPos());
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            // Only these three are closed on shutdown; the other effects register no cleanup here.
            TerrainEffects.close();
            ColorGrading.close();
            OutlineGlow.close();
        });
    }

    /**
     * WeatherClock.tick must stay first: later handlers such as StormLightning read
     * WeatherClock.elapsed() for the current tick, and moved later they would act on the previous
     * tick's count.
     */
    private static void tick(Minecraft mc) {
        WeatherClock.tick(mc);
        FxManager.tick(mc);
        BiomeAtmosphere.tick(mc);
        StormLightning.tick(mc);
        NetherStorm.tick(mc);
        Sandstorm.tick(mc);
        FallingSnow.tick(mc);
        FallingRain.tick(mc);
        RainImpactHandler.tick(mc);
        PuddleTracker.tick(mc);
        WakeTracker.tick(mc);
        PlayerWakeTracker.tick(mc);
        WaterfallTracker.tick(mc);
        ShorelineFoam.tick(mc);
        BioluminescentPlankton.tick(mc);
        Caustics.tick(mc);
        Fireflies.tick(mc);
        FallingLeaves.tick(mc);
        FoliageRustle.tick(mc);
        Tumbleweeds.tick(mc);
        FishTrails.tick(mc);
        LavaAmbience.tick(mc);
        ExplosionFx.tick(mc);
        ColorGrading.tick(mc);
        TerrainEffects.tick(mc);
    }
}
