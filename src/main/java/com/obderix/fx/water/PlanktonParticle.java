/*
 * Spawns a tiny drifting, self-lit particle inside water and keeps it only while it is still
 * valid. The constructor fixes its randomised lifetime, drift, size and colour once. Each tick, it
 * runs the base update first and then removes itself if the effect is switched off, its chunk is
 * unloaded or it is no longer in water.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

/** Small glowing teal particle that drifts in water and disappears once it
 *  leaves water or the effect is turned off. */
public final class PlanktonParticle extends FxParticle {
    public PlanktonParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, FxSprite.SOFT_CIRCLE, FxCategory.PLANKTON);
        // Lifetime ranges from 26 to 55 ticks, since nextInt(30) yields 0 to 29.
        life(26 + random.nextInt(30));
        // Horizontal drift is uniform within ±0.003 per axis, with a slight constant sink of
        // 0.001.
        motion((random.nextDouble() - 0.5) * 0.006, -0.001,
                (random.nextDouble() - 0.5) * 0.006);
        bright();
        size(0.025f + random.nextFloat() * 0.035f, 0.008f);
        alpha(0.85f, 0f);
        fadeIn(0.08f);
        tint(0.06f, 0.82f, 1f, 0.04f, 0.30f, 0.70f);
    }

    @Override
    public void tick() {
        super.tick();
        // The base tick may already have removed the particle, so the checks below are skipped.
        if (removed) {
            return;
        }
        BlockPos pos = BlockPos.containing(x, y, z);
        // Shifting block coordinates right by 4 gives chunk coordinates, so a particle in an
        // unloaded chunk is dropped.
        if (!ModConfig.get().masterEnabled || !ModConfig.get().plankton
                || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !fluidHere().is(FluidTags.WATER)) {
            remove();
        }
    }
}
