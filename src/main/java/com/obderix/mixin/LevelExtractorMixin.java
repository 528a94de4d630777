package com.obderix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obderix.weather.SkyDome;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hides vanilla clouds while the dome replaces them: the extracted cloud colour is zeroed,
 * otherwise vanilla's colour is kept.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {
    @WrapOperation(method = "extract", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/ARGB;colorFromVector4f(Lorg/joml/Vector4fc;)I"))
    private int wakes$hideVanillaClouds(Vector4fc color,
            Operation<Integer> original) {
        return SkyDome.replacesVanillaClouds() ? 0 : original.call(color);
    }
}
