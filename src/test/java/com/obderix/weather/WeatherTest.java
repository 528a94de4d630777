/*
 * Tests biome and dimension weather on a test client. Snow must fall in snowy biomes and settle,
 * and sandstorms must form in rainy deserts and pull the fog in according to sandstormHaze. Nether
 * storms must start on a timer that netherStormFrequency shortens, bringing dust, ambient sound
 * and a closer, tinted fog. Each biome must also get its own fog colour, cold and haze. Most tests
 * run ticks on a fresh level and compare fog end and colour against a calm baseline.
 */
package com.obderix.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.water.RainTest;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

class WeatherTest {
    private static final Vec3 EYE = new Vec3(0, 66, 0);

    private static float fogEnd() {
        return Minecraft.getInstance().gameRenderer.fog().environmentalEnd;
    }

    @Test
    void snowFallsInASnowyBiomeAndSettlesOnBlocks() {
        ClientLevel level = Scenes.level(EYE, 0, 30);
        level.setDefaultBiome(Biomes.SNOWY_PLAINS);
        level.setRainLevel(1);
        boolean settled = false;
        // Runs up to 60 ticks, stopping at the first tick that shows a snow particle whose fourth
        // value is 0, which counts as a settled flake.
        for (int i = 0; i < 60 && !settled; i++) {
            Scenes.run(1);
            for (double[] p : RainTest.particles(FxCategory.SNOW)) settled |= p[3] == 0;
        }
        assertTrue(FxManager.count(FxCategory.SNOW) > 0, "snow");
        assertTrue(settled, "a flake reached WeatherImpactHandler");
    }

    @Test
    void sandstormBlowsInARainyDesertAndClosesTheFog() {
        ClientLevel level = Scenes.level(EYE, 0, 10);
        level.setDefaultBiome(Biomes.DESERT);
        // The baseline fog end is read after five runs, before any rain is set.
        Scenes.run(5);
        float clear = fogEnd();
        level.setRainLevel(1);
        Scenes.run(100);
        assertTrue(FxManager.count(FxCategory.SANDSTORM) > 0, "sand");
        assertTrue(fogEnd() < clear * 0.5F, "fog closes in: " + fogEnd() + " vs " + clear);
    }

    @Test
    void netherStormAfterItsTimerRaisesDustSoundAndFog() {
        ClientLevel level = Scenes.level(EYE, 0, 10);
        level.setDimension(Level.NETHER);
        level.setDefaultBiome(Biomes.NETHER_WASTES);
        Scenes.run(5);
        float clear = fogEnd();
        Vector3fc calm = Minecraft.getInstance().gameRenderer.fogColor();
        int sounds = Minecraft.getInstance().getSoundManager().played().size();
        // Each pass adds 39 game ticks, and with the run's own tick that is 40 per pass, as in the
        // frequency test below; the loop stops once intensity reaches 0.9 or after 400 passes.
        for (int i = 0; i < 400 && NetherStorm.intensity(level, 1) < 0.9F; i++) {
            level.setGameTime(level.getGameTime() + 39);
            Scenes.run(1);
        }
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.NETHER_STORM) > 0, "dust and embers");
        assertTrue(Minecraft.getInstance().getSoundManager().played().stream().skip(sounds).anyMatch(
                s -> s.getSoundEvent() == SoundEvents.AMBIENT_NETHER_WASTES_ADDITIONS.value()), "ambient sound");
        assertTrue(fogEnd() < clear, "fog closer");
        Vector3fc stormy = Minecraft.getInstance().gameRenderer.fogColor();
        assertTrue(stormy.z() < calm.z() - 0.1F, "fog tinted: " + stormy + " vs " + calm);
    }

    @Test
    void biomeAtmosphereFollowsDesertSwampAndSnow() {
        // Each row holds fog red, green and blue, then cold, biome fog and fog end, for desert,
        // swamp and snowy plains in that order.
        float[][] seen = new float[3][];
        List<ResourceKey<Biome>> biomes = List.of(Biomes.DESERT, Biomes.SWAMP, Biomes.SNOWY_PLAINS);
        for (int b = 0; b < 3; b++) {
            ClientLevel level = Scenes.level(EYE, 0, 10);
            level.setDefaultBiome(biomes.get(b));
            Scenes.run(5);
            Vector3fc c = Minecraft.getInstance().gameRenderer.fogColor();
            seen[b] = new float[] {c.x(), c.y(), c.z(), BiomeAtmosphere.cold(), BiomeAtmosphere.biomeFog(), fogEnd()};
        }
        float[] desert = seen[0], swamp = seen[1], snow = seen[2];
        assertTrue(desert[0] > 0.85F && desert[2] < 0.8F, "desert graded warm");
        assertTrue(swamp[1] > swamp[0] && swamp[1] > swamp[2], "swamp graded green");
        assertTrue(snow[2] > snow[0] && snow[0] < 0.75F, "snow graded cool");
        assertTrue(snow[3] > 0.9F && desert[3] == 0 && swamp[3] == 0, "cold");
        assertTrue(swamp[4] > snow[4] && snow[4] > desert[4], "biome haze");
        assertTrue(swamp[5] < desert[5], "swamp fog closer");
    }

    @Test
    void sandstormFogClosesInByItsHaze() {
        ClientLevel level = Scenes.level(EYE, 0, 10);
        level.setDefaultBiome(Biomes.DESERT);
        level.setRainLevel(1);
        Scenes.run(100);
        float[] ends = new float[3];
        for (int i = 0; i < 3; i++) {
            // Haze takes 0, 0.5 and 1 in turn, with one run each after the 100 runs of sandstorm.
            ModConfig.get().sandstormHaze = i * 0.5F;
            Scenes.run(1);
            ends[i] = fogEnd();
        }
        // With no haze, the fog end equals the render distance in chunks times 16 blocks; for
        // example, 12 chunks give 192.
        assertEquals(Minecraft.getInstance().options.getEffectiveRenderDistance() * 16F, ends[0], 0.01F);
        assertTrue(ends[1] < ends[0] && ends[2] < ends[1], "closer with more haze");
    }

    @Test
    void netherStormWaitsForItsTimerWhichFrequencyShortens() {
        for (float frequency : new float[] {1, 4}) {
            ClientLevel level = Scenes.level(EYE, 0, 10);
            level.setDimension(Level.NETHER);
            ModConfig.get().netherStormFrequency = frequency;
            Scenes.run(1);
            int waited = 0;
            // waited stops at 200 passes, so a storm that never starts fails the bound instead of
            // looping forever.
            while (NetherStorm.intensity(level, 1) == 0 && waited < 200) {
                level.setGameTime(level.getGameTime() + 39);
                Scenes.run(1);
                waited++;
            }
            // The timer starts between 1200 and 4800 game ticks, 40 per client tick here, shortened by the frequency.
            assertTrue(waited > 1200 / 40 / frequency - 1 && waited <= 4800 / 40 / frequency + 1, "waited " + waited);
        }
    }
}
