/*
 * Drives the client explosion effects end to end. Each blast builds a fresh scene, applies config
 * changes, feeds an explode packet through the client connection's handler and draws one frame.
 * The tests then count the mod's EXPLOSION and SPLASH particles, vanilla option particles of a
 * given type, and drawn quads picked out by their sprite's texture coordinates. Counting quads
 * only works after a frame has filled the particle render state, which is why blast renders before
 * it returns. The cases cover the land and underwater variants, each sub-effect switch, the plume
 * lifetime and the cap on live plumes.
 */
package com.obderix.fx.explosion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxSprite;

import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ExplosionFxTest {
    private static final Vec3 EYE = new Vec3(0, 67, -8);
    private static final Vec3 LAND = new Vec3(0, 64.5, 4);
    /**
     * The blast helper compares its center with this constant by reference, so only this exact
     * object gets the pond; an equal Vec3 built elsewhere would explode on land.
     */
    private static final Vec3 UNDER_WATER = new Vec3(0, 61, 5);

    private static void explode(Vec3 center) {
        // The packet goes through the same client handler a server explosion takes, so whatever
        // runs on that path runs here too.
        Minecraft.getInstance().getConnection().handleExplosion(
                new ClientboundExplodePacket(center, 4, 20, ParticleTypes.EXPLOSION_EMITTER));
    }

    /** A blast in a new scene (a pond when under water) with the given settings; one frame drawn, no tick. */
    private static void blast(Vec3 center, Consumer<ModConfig> settings) {
        ClientLevel level = Scenes.level(EYE, 0, 15);
        // The pond spans x -8..8, y 56..63, z 0..12, so UNDER_WATER at (0, 61, 5) lies two blocks
        // below its top layer.
        if (center == UNDER_WATER) Scenes.fill(level, -8, 56, 0, 8, 63, 12, Blocks.WATER.defaultBlockState());
        // Settings are applied before the packet so the effect reads them when it spawns.
        settings.accept(ModConfig.get());
        explode(center);
        // One frame and no tick, so the drawn quads show what the blast spawned before any tick
        // runs.
        Minecraft.getInstance().renderFrame(0);
    }

    private static long vanilla(ParticleType<?> type) {
        // Counts live engine particles that are OptionsParticle with options of this type; every
        // other particle is ignored.
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof ParticleEngine.OptionsParticle o && o.options().getType() == type).count();
    }

    private static Stream<QuadParticleRenderState.Quad> quads(FxSprite sprite) {
        // A sprite is recognised by the top-left atlas coordinates (u0, v0) of each quad in the
        // last frame's particle render state.
        return Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.particlesRenderState.quads().stream()
                .filter(q -> q.u0() == sprite.get().getU0() && q.v0() == sprite.get().getV0());
    }

    private static long quadCount(FxSprite sprite) {
        return quads(sprite).count();
    }

    private static double bubbleHeight() {
        // Mean y of the drawn bubble quads; orElseThrow fails the test when no bubble was drawn.
        return quads(FxSprite.BUBBLE).mapToDouble(QuadParticleRenderState.Quad::y).average().orElseThrow();
    }

    private static int explosions() {
        return FxManager.count(FxCategory.EXPLOSION);
    }

    @Test
    void explosionOnLandAndUnderWater() {
        blast(LAND, cfg -> {});
        assertTrue(explosions() > 100, "flash, shockwave, fire core, embers, plume");
        assertTrue(vanilla(ParticleTypes.BLOCK) > 0, "debris");
        assertEquals(0, vanilla(ParticleTypes.EXPLOSION_EMITTER), "vanilla blast hidden");
        // At 115 ticks the plume still has puffs, and 45 more (160 in all) must end it, which
        // brackets the plume's lifetime.
        Scenes.run(115);
        assertTrue(explosions() > 0, "plume puffs from later ticks");
        Scenes.run(45);
        assertEquals(0, explosions(), "plume ended");

        blast(UNDER_WATER, cfg -> {});
        assertTrue(FxManager.count(FxCategory.SPLASH) > 0, "splash at the surface");
        // The average bubble height is sampled before and after 20 ticks; a higher average means
        // the quads moved up.
        double bubbles = bubbleHeight();
        Scenes.run(20);
        assertTrue(bubbleHeight() > bubbles, "bubbles rise");
    }

    @Test
    void eachSubEffectFollowsItsSetting() {
        blast(LAND, cfg -> {});
        // Baseline with every sub-effect on, used below to show that turning off the fire core
        // removes at least 60 particles.
        int all = explosions();
        assertTrue(quadCount(FxSprite.HARD_CIRCLE) > 0 && quadCount(FxSprite.RING_THICK) > 0 && quadCount(FxSprite.SPARK) > 0);
        blast(LAND, cfg -> cfg.explosionFlash = false);
        assertEquals(0, quadCount(FxSprite.HARD_CIRCLE), "flash");
        blast(LAND, cfg -> cfg.explosionShockwave = false);
        assertEquals(0, quadCount(FxSprite.RING_THICK), "shockwave");
        blast(LAND, cfg -> cfg.explosionEmbers = false);
        assertEquals(0, quadCount(FxSprite.SPARK), "embers");
        blast(LAND, cfg -> cfg.explosionFireCore = false);
        assertTrue(explosions() <= all - 60, "fire core");
        blast(LAND, cfg -> cfg.explosionDebris = false);
        assertEquals(0, vanilla(ParticleTypes.BLOCK), "debris");
        blast(LAND, cfg -> cfg.explosionSmoke = false);
        // Without smoke nothing of the blast may outlive 60 ticks, whereas with smoke puffs were
        // still alive at 115.
        Scenes.run(60);
        assertEquals(0, explosions(), "no plume");
        blast(LAND, cfg -> cfg.explosionHideVanilla = false);
        assertEquals(1, vanilla(ParticleTypes.EXPLOSION_EMITTER), "vanilla blast shown");
        blast(LAND, cfg -> cfg.explosionsEnabled = false);
        // With the master explosion switch off the vanilla emitter stays, although hiding it is
        // the default.
        assertTrue(explosions() == 0 && vanilla(ParticleTypes.EXPLOSION_EMITTER) == 1, "all off: vanilla blast kept");
        blast(UNDER_WATER, cfg -> cfg.explosionUnderwater = false);
        assertTrue(quadCount(FxSprite.BUBBLE) == 0 && FxManager.count(FxCategory.SPLASH) == 0, "no underwater variant");
    }

    @Test
    void plumesStopAtTheLimitAndEnd() {
        blast(LAND, cfg -> {
            // Every other sub-effect is off, so the EXPLOSION count tracks plume puffs only.
            cfg.explosionFlash = cfg.explosionShockwave = cfg.explosionFireCore = cfg.explosionEmbers = false;
            cfg.explosionDensity = 0.1F;
        });
        // Together with the blast above this makes 64 live plumes.
        for (int i = 1; i < 64; i++) explode(LAND);
        ModConfig.get().explosionDensity = 4;   // ten puffs at once for a plume made now
        int before = explosions();
        explode(LAND);
        // Equal counts mean the 65th packet added nothing, not even its first puffs.
        assertEquals(before, explosions(), "the 65th plume is refused");
        // After 40 ticks some plumes have ended, so a new packet is accepted again.
        Scenes.run(40);
        before = explosions();
        explode(LAND);
        assertTrue(explosions() > before, "ended plumes make room");
    }
}
