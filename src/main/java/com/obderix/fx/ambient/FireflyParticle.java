/*
 * A blinking particle that wanders around its spawn point until its life ends. tick sets sine and
 * cosine drift from age and a random phase, and eases its height toward a slow bob around homeY.
 * It removes the particle when fireflies are inactive, when it leaves range, or when the next step
 * would enter fluid or an unloaded chunk, and it bounces it off solid blocks before the parent
 * tick runs. extract scales alpha by a blink cycle times an edge fade.
 */
package com.obderix.fx.ambient;

import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;

public final class FireflyParticle extends FxParticle {
    private final double phase = random.nextDouble() * Math.PI * 2;
    /**
     * The blink period in ticks, between 25 and 70.
     */
    private final double period = 25 + random.nextDouble() * 45;
    private final double homeY;

    public FireflyParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, FxSprite.SPARK, FxCategory.FIREFLY);
        this.homeY = y;
        // Each firefly lives 240 to 479 ticks.
        life(240 + random.nextInt(240));
        size(0.018f, 0.018f);
        tint(0.75f, 1.0f, 0.08f);
        bright();
    }

    @Override
    public void tick() {
        if (!Fireflies.active(level) || !FxManager.inRange(x, y, z)) {
            remove();
            return;
        }

        double t = age * 0.025 + phase;
        xd = Math.sin(t * 1.3) * 0.018;
        zd = Math.cos(t) * 0.018;
        double targetY = homeY + Math.sin(t * 0.6) * 0.6;
        yd = (targetY - y) * 0.025; // ease toward a slowly bobbing height around the spawn point

        BlockPos ahead = BlockPos.containing(x + xd, y + yd, z + zd);
        if (!level.hasChunk(ahead.getX() >> 4, ahead.getZ() >> 4) || !level.getFluidState(ahead).isEmpty()) {
            remove(); // never drift into water or an unloaded chunk
            return;
        }
        if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty()) {
            // Bounce off the solid block ahead: the horizontal drift flips and a small upward
            // speed replaces the eased vertical one.
            xd = -xd;
            zd = -zd;
            yd = 0.01;
        }
        super.tick();
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTicks) {
        // clipped, cubed sine gives short blinks with dark pauses between them
        float cycle = (float) Math.pow(Math.max(0, Math.sin((age + partialTicks) / period * Math.PI * 2 + phase)), 3);
        // Fades in over the first 20 ticks and out over the last 20, and is capped at 1 in
        // between.
        float edge = Math.min(1f, Math.min((age + partialTicks) / 20f, (lifetime - age - partialTicks) / 20f));
        alpha(cycle * edge, cycle * edge);
        super.extract(state, camera, partialTicks);
    }
}
