/*
 * Shoreline foam that drifts slowly against the given direction, grows larger and more opaque with
 * wave strength, and each tick rides just above the water surface until effects are turned off,
 * its chunk unloads, or the water beneath disappears or moves away.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

public final class ShoreFoamParticle extends FxParticle {
    public ShoreFoamParticle(ClientLevel level, double x, double y, double z, Direction direction, float wave) {
        super(level, x, y, z, FxSprite.FOAM, FxCategory.SHORE);
        // Lifetime is 28 to 51 ticks; with wave 1 the end size is 0.34 and the starting alpha
        // 0.66.
        life(28 + random.nextInt(24)).flat(random.nextFloat() * Mth.TWO_PI)
                .motion(-direction.getStepX() * 0.006, 0, -direction.getStepZ() * 0.006)
                .size(0.10f, 0.22f + wave * 0.12f).alpha(0.48f + wave * 0.18f, 0f)
                .fadeIn(0.25f).tint(0.88f, 0.96f, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        if (removed) return;
        // Sampling 0.08 below keeps a particle resting 0.015 above the surface inside its water
        // block.
        BlockPos pos = BlockPos.containing(x, y - 0.08, z);
        if (!ModConfig.get().masterEnabled || !ModConfig.get().shorelineFoam
                || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !level.getFluidState(pos).is(FluidTags.WATER)) { remove(); return; }
        double surface = WaterSurface.topY(level, x, y, z);
        // Foam that is no longer close to the water surface is removed
        if (Double.isNaN(surface) || Math.abs(surface - y) > 0.25) { remove(); return; }
        // Re-snapping each tick makes the foam follow the surface height.
        y = surface + 0.015;
    }
}
