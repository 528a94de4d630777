/*
 * Mixin into the client level that forwards every server-confirmed block change to the puddle and
 * waterfall trackers and the coloured-light and caustic fields, and lets ExplosionFx veto
 * particles before the level adds them.
 */
package com.obderix.mixin;

import com.obderix.fx.explosion.ExplosionFx;
import com.obderix.fx.water.PuddleTracker;
import com.obderix.fx.water.WaterfallTracker;
import com.obderix.render.CausticField;
import com.obderix.render.ColoredLightField;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Block changes reach the trackers and light fields; vanilla blast particles stay hidden while an explosion plays. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    /**
     * Injected at TAIL so the new block state is already stored when the trackers and fields look
     * at the position.
     */
    @Inject(method = "setServerVerifiedBlockState", at = @At("TAIL"))
    private void wakes$blockChanged(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
        // The double cast is the usual mixin idiom for reaching the target instance from inside
        // the mixin class.
        ClientLevel self = (ClientLevel) (Object) this;
        PuddleTracker.onBlockChanged(self, pos);
        WaterfallTracker.onBlockChanged(self, pos);
        ColoredLightField.changed(self, pos);
        CausticField.changed(self, pos);
    }

    /**
     * HEAD with cancellable: cancelling here skips the whole vanilla addParticle, so a hidden
     * particle is never created.
     */
    @Inject(method = "addParticle", at = @At("HEAD"), cancellable = true)
    private void wakes$hideVanillaBlast(ParticleOptions options, double x, double y, double z,
            double xd, double yd, double zd, CallbackInfo ci) {
        if (ExplosionFx.hideVanillaParticle(options)) ci.cancel();
    }
}
