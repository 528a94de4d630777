package com.obderix.weather;

import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Where a snowflake or sand grain meets a block: snow settles briefly on solid ground and melts
 *  into water; sand kicks up a small puff of dust. */
public final class WeatherImpactHandler {
    private WeatherImpactHandler() {}

    public static void impact(ClientLevel level, BlockHitResult hit, Vec3 from, Vec3 move, boolean snow) {
        Vec3 at = hit.getLocation();
        if (!FxManager.hasAmbientBudget() || !FxManager.inRange(at.x, at.y, at.z)) return;
        boolean water = level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER);
        if (snow) {
            if (water) return;
            FxManager.add(new FxParticle(level, at.x, at.y + 0.02, at.z, FxSprite.SNOWFLAKE, FxCategory.SNOW)
                    .life(30).flat().size(0.06F, 0.03F).alpha(0.9F, 0.0F).tint(0.95F, 0.98F, 1.0F));
        } else {
            FxManager.add(new FxParticle(level, at.x, at.y + 0.05, at.z, FxSprite.SOFT_CIRCLE, FxCategory.SANDSTORM)
                    .life(14).motion(move.x * 0.3, 0.015, move.z * 0.3).size(0.05F, 0.16F).alpha(0.45F, 0.0F)
                    .tint(0.86F, 0.7F, 0.46F));
        }
    }
}
