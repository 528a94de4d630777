package com.obderix.fx.water;

import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A small falling water droplet that collides with blocks and disappears on
 * entering fluid or, with some chance each tick, once it has landed.
 */
public final class DropletParticle extends FxParticle {
    public DropletParticle(ClientLevel level, double x, double y, double z,
                           FxCategory category, float radius, int life,
                           double vx, double vy, double vz) {
        super(level, x, y, z, FxSprite.DROPLET, category);
        size(radius, radius * 0.6f);
        alpha(0.9f, 0f);
        tint(0.82f, 0.90f, 1f);
        life(life);
        motion(vx, vy, vz);
        gravityFactor(1f);
        drag(0.98f);
        collide();
    }

    @Override
    public void tick() {
        super.tick();
        if (removed) return;

        // Gone once inside fluid, or with some chance after landing.
        if (!fluidHere().isEmpty() || (onGround && random.nextFloat() < 0.4f)) {
            remove();
        }
    }
}
