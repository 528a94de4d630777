/*
 * Adds particle trails behind moving fish near the camera. tick is throttled by a countdown and
 * stops once the fish-particle cap or the ambient budget is reached. It then walks the rendered
 * entities and passes each fish that is in water, within 30 blocks and moving at least 0.03 blocks
 * per tick to trail. trail places a stretched soft smear just behind the fish against its heading
 * and adds a rising bubble half the time. When the water surface is less than 0.7 above the fish,
 * it also lays a flat ring on that surface half the time.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.fx.Perf;
import com.obderix.fx.water.WaterSurface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.phys.Vec3;

/**
 * Thin bubble/foam trails behind swimming fish, plus the occasional ripple when a fish is near the surface.
 */
public final class FishTrails {
    private static final RandomSource RANDOM = RandomSource.create();
    // Fish farther than 30 blocks from the camera get no trail.
    private static final double RANGE_SQR = 30 * 30;
    /**
     * Starts at 0, so the first call runs; after each run it is reset to 2 or 3 and counted down
     * once per call.
     */
    private static int timer;

    private FishTrails() {
    }

    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        ModConfig config = ModConfig.get();
        if (level == null || !config.masterEnabled || !config.fishTrails
            || !client.gameRenderer.mainCamera().isInitialized())
            return;
        // Runs every second tick, or every third when effects are simplified.
        if (--timer > 0)
            return;
        timer = FxManager.simplify() ? 3 : 2;
        // With quality 1 the cap is 260 live fish particles; at quality 0.5 it is 130.
        int cap = Math.round(260 * Perf.quality());
        if (!FxManager.hasAmbientBudget() || FxManager.count(FxCategory.FISH) >= cap)
            return;

        Vec3 camera = client.gameRenderer.mainCamera().position();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AbstractFish fish) || !fish.isInWater()
                || fish.distanceToSqr(camera) > RANGE_SQR)
                continue;
            Vec3 motion = fish.getDeltaMovement();
            // Speed in blocks per tick, used here as a threshold and in trail to normalise the
            // motion vector.
            double speed = Math.sqrt(motion.x * motion.x + motion.y * motion.y + motion.z * motion.z);
            if (speed < 0.03)
                continue;
            trail(level, fish, motion, speed);
        }
    }

    private static void trail(ClientLevel level, AbstractFish fish, Vec3 motion, double speed) {
        // The spawn point sits 0.55 of the fish width back along its normalised heading. For
        // example, width 0.5 and motion straight along +x put it 0.275 blocks behind, at the
        // fish's mid-height.
        double behind = fish.getBbWidth() * 0.55;
        double px = fish.getX() - motion.x / speed * behind;
        double py = fish.getY() + fish.getBbHeight() * 0.5 - motion.y / speed * behind;
        double pz = fish.getZ() - motion.z / speed * behind;
        if (!FxManager.canSpawn(px, py, pz))
            return;

        // Soft smear behind the fish, drifting slowly against its heading.
        float size = 0.05f + fish.getBbWidth() * 0.12f;
        FxManager.add(new FxParticle(level, px, py, pz, FxSprite.SOFT_CIRCLE, FxCategory.FISH)
            .life(24 + RANDOM.nextInt(10)).motion(-motion.x * 0.15, 0.004, -motion.z * 0.15)
            .size(size * 1.3f, size * 3.2f).alpha(0.5f, 0f).fadeIn(0.15f).tint(0.82f, 0.95f, 1.0f));
        if (RANDOM.nextFloat() < 0.5f) { // a bubble drifting up
            FxManager.add(new FxParticle(level, px + (RANDOM.nextDouble() - 0.5) * 0.1, py,
                pz + (RANDOM.nextDouble() - 0.5) * 0.1, FxSprite.BUBBLE, FxCategory.FISH)
                .life(30 + RANDOM.nextInt(20)).motion(0, 0.02 + RANDOM.nextDouble() * 0.02, 0)
                .size(0.03f, 0.05f).alpha(0.7f, 0f).tint(0.9f, 0.98f, 1.0f));
        }

        // Fish close to the surface sometimes leave a ripple ring on it.
        double surface = WaterSurface.topY(level, fish.getX(), fish.getY(), fish.getZ());
        // A NaN surface skips the ring, as does a surface 0.7 or more above the fish's feet.
        if (!Double.isNaN(surface) && surface - fish.getY() < 0.7 && RANDOM.nextFloat() < 0.5f) {
            // The ring keeps px and pz but moves just above the surface, so canSpawn is checked
            // again at the new height.
            py = surface + 0.01;
            if (FxManager.canSpawn(px, py, pz))
                FxManager.add(new FxParticle(level, px, py, pz, FxSprite.RING_THIN, FxCategory.FISH)
                    .life(20).flat().size(0.06f, 0.5f).alpha(0.6f, 0f).tint(0.92f, 0.98f, 1.0f));
        }
    }
}
