package com.obderix.mixin;

import com.obderix.fx.water.SplashEffects;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side enter/exit/skim hooks for the water surface FX. Entry rides on
 * {@code doWaterSplashEffect}; exit and skim effects are driven from wet-state transitions
 * after each fluid update, paced by a short cooldown.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {
    @Shadow protected boolean wasTouchingWater;

    @Unique private boolean wakes$wasWet;          // water state last tick, to catch entry/exit
    @Unique private long wakes$nextFxTick;         // cooldown for exit/skim effects

    @Inject(method = "doWaterSplashEffect", at = @At("HEAD"))
    private void wakes$onEnterWater(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!self.level().isClientSide()) return;
        SplashEffects.onEnter(self);
        wakes$nextFxTick = self.level().getGameTime() + 4L;
    }

    @Inject(method = "updateFluidInteraction", at = @At("RETURN"))
    private void wakes$trackWater(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (!self.level().isClientSide()) return;
        long now = self.level().getGameTime();
        boolean wet = wasTouchingWater;           // vanilla just refreshed this

        if (now >= wakes$nextFxTick) {
            if (wakes$wasWet && !wet) {
                SplashEffects.onExit(self);       // climbing out always plays
                wakes$nextFxTick = now + 6L;      // cooldown after leaving the water
            } else if (wet && SplashEffects.onSkim(self)) {
                wakes$nextFxTick = now + 4L;      // pace the moving clips: ~5/s max
            }
        }
        wakes$wasWet = wet;
    }
}
