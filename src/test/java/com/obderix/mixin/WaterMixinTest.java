/*
 * Checks the underwater fog and the splash timing rules. pond places the camera inside or above a
 * 17 by 17 pond. clearWater compares fog distance and fog colour saturation with the setting off
 * and then on. The splash tests record on which ticks the SPLASH count rose, showing that entry,
 * exit and skim splashes each wait out their cooldowns.
 */
package com.obderix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

class WaterMixinTest {
    private static ClientLevel pond(Vec3 eye) {
        ClientLevel level = Scenes.level(eye, 0, 0);
        Scenes.fill(level, -8, 61, -8, 8, 63, 8, Blocks.WATER.defaultBlockState());
        Minecraft.getInstance().gameRenderer.mainCamera().setup(level, eye, 0, 0);
        return level;
    }

    private static float saturation(Vector3fc c) {
        // HSV-style saturation: (max - min) / max over the three channels, which is 0 for grey.
        float max = Math.max(c.x(), Math.max(c.y(), c.z()));
        return (max - Math.min(c.x(), Math.min(c.y(), c.z()))) / max;
    }

    @Test
    void clearWater() {
        // An eye at y 62.5 puts the camera inside the water block at y 62.
        pond(new Vec3(0, 62.5, 0));
        Minecraft mc = Minecraft.getInstance();
        ModConfig.get().clearWater = false;
        Scenes.run(1);
        float hostEnd = mc.gameRenderer.fog().environmentalEnd;
        float hostSaturation = saturation(mc.gameRenderer.fogColor());
        ModConfig.get().clearWater = true;
        Scenes.run(1);
        assertEquals(0F, mc.gameRenderer.fog().environmentalStart);
        float end = mc.gameRenderer.fog().environmentalEnd;
        assertTrue(end >= 48 && end > hostEnd, "pushed out: " + end);
        // Render distance is counted in chunks, so multiplying by 16 gives blocks.
        assertEquals(mc.options.getEffectiveRenderDistance() * 16F, end, "capped by the render distance");
        assertTrue(saturation(mc.gameRenderer.fogColor()) > hostSaturation, "saturated");
    }

    /** The ticks, from 0, on which the SPLASH count rose, i.e. a splash spawned. */
    private static List<Integer> splashes(int ticks) {
        List<Integer> rises = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            int before = FxManager.count(FxCategory.SPLASH);
            Scenes.run(1);
            // Index i counts ticks within this call, so the results are relative to the start of
            // the call.
            if (FxManager.count(FxCategory.SPLASH) > before) rises.add(i);
        }
        return rises;
    }

    /** A mob that enters the pond on its second tick. */
    private static LivingEntity diver() {
        ClientLevel level = pond(new Vec3(0, 67, -8));
        ModConfig.get().splashDropletMultiplier = 0.1F;
        LivingEntity diver = new LivingEntity(level, 0.6F, 1.8F);
        // Starts at y 64.4 moving down 0.5 per tick. The helper runs the first tick itself, so the
        // entry falls on index 0 of the next splashes call.
        diver.setPos(0, 64.4, 0);
        diver.setDeltaMovement(new Vec3(0, -0.5, 0));
        level.addEntity(diver);
        Scenes.run(1);
        return diver;
    }

    @Test
    void skimSplashesWaitForTheEntryAndSkimCooldowns() {
        LivingEntity diver = diver();
        assertEquals(List.of(0), splashes(1), "entry");
        diver.setDeltaMovement(new Vec3(0.25, 0, 0));
        // Index 3 is four ticks after the entry splash and index 7 is four ticks after that: skims
        // wait out the entry cooldown first, then their own.
        assertEquals(List.of(3, 7), splashes(9));
    }

    @Test
    void exitSplashesOnlyOutsideTheCooldown() {
        LivingEntity diver = diver();
        assertEquals(List.of(0), splashes(1), "entry");
        diver.setDeltaMovement(new Vec3(0, 0.5, 0));
        // Rising again one tick after entering makes no exit splash.
        assertEquals(List.of(), splashes(1), "out again within the entry cooldown");
        diver.setDeltaMovement(new Vec3(0, -0.5, 0));
        assertEquals(List.of(0), splashes(1), "entry");
        diver.setDeltaMovement(new Vec3(0, 0, 0));
        // Four still ticks let the entry cooldown lapse; their splashes are not checked.
        splashes(4);
        diver.setDeltaMovement(new Vec3(0, 0.5, 0));
        assertEquals(List.of(0), splashes(1), "exit");
    }
}
