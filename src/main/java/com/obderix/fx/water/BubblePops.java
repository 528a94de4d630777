package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

/**
 * Surface pop for rising bubbles: a thin expanding ring, a brief glint and a
 * few small droplets where a bubble breaks an open water surface.
 */
public final class BubblePops {
    private BubblePops() {}

    /**
     * Whether a bubble rising from {@code oldY} to {@code y} reaches an open
     * water surface this tick; if so and spawning is allowed, the pop effect is
     * added.
     */
    public static boolean crossed(ClientLevel level, double x, double oldY, double y, double z) {
        if (!ModConfig.get().masterEnabled || !ModConfig.get().bubblePops || y <= oldY) return false;

        BlockPos at = BlockPos.containing(x, oldY, z);
        if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) return false;
        FluidState fs = level.getFluidState(at);
        if (!fs.is(FluidTags.WATER) || level.getFluidState(at.above()).is(FluidTags.WATER)) return false;
        double surface = at.getY() + fs.getHeight(level, at);
        // Both ends bracket it: started under the surface and now at or above it.
        if (oldY > surface || y < surface - 0.01) return false;
        // Only pop where nothing solid sits on the surface.
        if (!level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()) return false;
        if (!FxManager.canSpawn(x, surface, z)) return true;

        FxManager.add(new FxParticle(level, x, surface + 0.015, z, FxSprite.RING_THIN, FxCategory.BUBBLE)
                .flat()
                .life(10)
                .size(0.035f, 0.14f)
                .alpha(0.5f, 0f));
        // Brief glint at the break.
        FxManager.add(new FxParticle(level, x, surface + 0.025, z, FxSprite.BUBBLE, FxCategory.BUBBLE)
                .life(3)
                .size(0.045f, 0.085f)
                .alpha(0.65f, 0f));
        // Three droplets thrown up and out.
        for (int i = 0; i < 3 && FxManager.hasBudget(); i++) {
            double angle = i * Math.PI * 2 / 3;
            FxManager.add(new FxParticle(level, x, surface + 0.03, z, FxSprite.DROPLET, FxCategory.BUBBLE)
                    .life(8)
                    .size(0.012f, 0.004f)
                    .motion(Math.cos(angle) * 0.025, 0.04, Math.sin(angle) * 0.025)
                    .gravityFactor(0.08f)
                    .alpha(0.6f, 0f));
        }
        return true;
    }
}
