/*
 * A short flat ring that sits on a lava surface and removes itself once its lava or open surface
 * is gone or lava ambience is turned off. On its final tick it may throw up to two sparks.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

public final class LavaBubbleParticle extends FxParticle {
    private final boolean sparks;

    public LavaBubbleParticle(ClientLevel level, double x, double y, double z, boolean sparks) {
        super(level, x, y, z, FxSprite.RING_THICK, FxCategory.LAVA);
        this.sparks = sparks;
        life(12 + random.nextInt(12));
        flat();
        bright();
        size(0.025F, 0.12F + random.nextFloat() * 0.10F).alpha(0.70F, 0.35F).fadeIn(0.3F).tint(1F, 0.72F, 0.20F, 0.85F, 0.24F, 0.04F);
    }

    @Override
    public void tick() {
        // Evaluated before super.tick(), which may change age, so that it marks the tick that
        // reaches the lifetime.
        boolean pop = age + 1 == lifetime;
        super.tick();
        ModConfig cfg = ModConfig.get();
        // Probes slightly below the ring, in the lava block it rests on.
        BlockPos pos = BlockPos.containing(x, y - 0.08D, z);
        if (!cfg.masterEnabled || !cfg.lavaAmbience || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !level.getFluidState(pos).is(FluidTags.LAVA) || !level.getFluidState(pos.above()).isEmpty()
                || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
            remove();
            return;
        }
        // Sparks need the flag given at spawn and the current config setting.
        if (!pop || !sparks || !cfg.lavaSparks) return;

        // Uses a fixed cap of 140 that does not scale with quality, unlike the spawner's cap.
        for (int i = 0; i < 2 && FxManager.hasAmbientBudget() && FxManager.count(FxCategory.LAVA) < 140; i++) {
            if (!FxManager.canSpawn(x, y, z)) continue;
            // Sparks rise 0.08 to 0.14 per tick with slight sideways drift, then slow under drag
            // and weak gravity.
            FxManager.add(new FxParticle(level, x, y + 0.04D, z, FxSprite.SPARK, FxCategory.LAVA)
                .life(16 + random.nextInt(10))
                .motion((random.nextDouble() - 0.5D) * 0.07D, 0.08D + random.nextDouble() * 0.06D, (random.nextDouble() - 0.5D) * 0.07D)
                .gravityFactor(0.15F)
                .drag(0.97F)
                .collide()
                .brightUntil(0.75F)
                .size(0.025F, 0.008F)
                .alpha(0.90F, 0.0F)
                .tint(1F, 0.72F, 0.18F, 0.70F, 0.15F, 0.02F));
        }
    }
}
