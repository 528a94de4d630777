/*
 * Spawns firefly particles around the camera at night in the overworld. Each tick first checks the
 * config, the dimension and the night window, then caps the firefly count by density and rain. It
 * then tries a few random columns near the camera and lifts each point just above the ground. A
 * point is dropped if it is far from the camera's height, outside a swamp, forest or river biome,
 * inside a collision shape or fluid, or refused by FxManager.canSpawn.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Slow-drifting sparks over swamps, forests and rivers at night in the overworld.
 * Nothing spawns underwater or inside solid blocks; fade in/out is handled by the particle.
 */
public final class Fireflies {
    private static final RandomSource RANDOM = RandomSource.create();

    private Fireflies() {
    }

    public static boolean active(ClientLevel level) {
        // floorMod keeps the time of day in 0..23999 even when the clock value is negative.
        long time = Math.floorMod(level.getOverworldClockTime(), 24000);
        return ModConfig.get().masterEnabled && ModConfig.get().firefliesEnabled
            && level.dimension().equals(Level.OVERWORLD)
            && time > 12500 && time < 23500;
    }

    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        if (!active(level) || !client.gameRenderer.mainCamera().isInitialized())
            return;
        float rainAdjust = 1.0F - level.getRainLevel(1.0F) * 0.85F; // rain keeps most of them in
        // With no rain and density 1 the cap is 70; density 4 would give 280, which is clamped to
        // 200.
        if (FxManager.count(FxCategory.FIREFLY) >= Math.min(200, Math.round(70 * (ModConfig.get().fireflyDensity * rainAdjust))))
            return;

        Vec3 camera = client.gameRenderer.mainCamera().position();
        // At most three attempts per tick, stopping early once the ambient budget runs out.
        for (int i = 0; i < 3 && FxManager.hasAmbientBudget(); i++) {
            // Offsets fall in [-24, 24) blocks on each horizontal axis.
            double px = camera.x + (RANDOM.nextDouble() - 0.5) * 48;
            double pz = camera.z + (RANDOM.nextDouble() - 0.5) * 48;
            BlockPos column = BlockPos.containing(px, camera.y, pz);
            // Shifting by 4 turns block coordinates into chunk coordinates, so columns in unloaded
            // chunks are skipped.
            if (!client.level.hasChunk(column.getX() >> 4, column.getZ() >> 4))
                continue;
            // This heightmap ignores leaves, so the ground found in forests lies below the canopy.
            int ground = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            double py = ground + 0.5 + RANDOM.nextDouble() * 4; // a few blocks above the ground
            if (Math.abs(py - camera.y) > 12)
                continue; // too far above or below the camera
            BlockPos at = BlockPos.containing(px, py, pz);
            Holder<Biome> biome = client.level.getBiome(at);
            boolean valid = biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP)
                || biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_RIVER);
            if (!valid)
                continue;
            if (!client.level.getBlockState(at).getCollisionShape(client.level, at).isEmpty())
                continue;
            if (!client.level.getFluidState(at).isEmpty())
                continue;
            if (!FxManager.canSpawn(px, py, pz))
                continue;

            FxManager.add(new FireflyParticle(client.level, px, py, pz));
        }
    }
}
