package com.obderix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obderix.fx.FxParticle;

import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps large particles from popping out when their center leaves the frustum. For effects
 * tagged with a cull radius, a failed point test falls back to testing the box
 * (center ± radius). Everything else keeps vanilla's point test exactly.
 */
@Mixin(QuadParticleGroup.class)
public abstract class QuadParticleGroupMixin {
    private static final double MIN_RADIUS = 0.3;

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/culling/Frustum;pointInFrustum(DDD)Z"))
    private boolean wakes$cullByExtent(Frustum frustum, double x, double y, double z,
            Operation<Boolean> original, @Local SingleQuadParticle particle) {
        if (original.call(frustum, x, y, z)) return true;
        if (particle instanceof FxParticle fx) {
            double r = fx.cullRadius();
            if (r > MIN_RADIUS) {
                return frustum.isVisible(new AABB(x - r, y - r, z - r, x + r, y + r, z + r));
            }
        }
        return false;
    }
}
