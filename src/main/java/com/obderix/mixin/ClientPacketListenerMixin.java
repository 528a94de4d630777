/*
 * Brackets the vanilla explosion packet handler with ExplosionFx.begin and ExplosionFx.end, so the
 * particles the handler adds fall between the two calls.
 */
package com.obderix.mixin;

import com.obderix.fx.explosion.ExplosionFx;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets the vanilla explosion handling with the composite blast. */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    @Inject(method = "handleExplosion", at = @At("HEAD"))
    private void wakes$beginExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        ExplosionFx.begin(packet);
    }

    /**
     * RETURN rather than TAIL catches every return path of the handler, so end() follows each
     * begin().
     */
    @Inject(method = "handleExplosion", at = @At("RETURN"))
    private void wakes$endExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        ExplosionFx.end();
    }
}
