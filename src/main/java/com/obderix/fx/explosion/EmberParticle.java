package com.obderix.fx.explosion;

import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.multiplayer.ClientLevel;

/** A burning chunk of debris: ballistic arc, cools from white to dark ember. */
public final class EmberParticle extends FxParticle {

    public EmberParticle(ClientLevel level, double x, double y, double z,
                         float size, int life, double dx, double dy, double dz) {
        super(level, x, y, z, FxSprite.SPARK, FxCategory.EXPLOSION);
        size(size, size * 0.4f);
        alpha(1.0f, 0.0f);
        tint(1.0f, 0.92f, 0.55f, 0.35f, 0.04f, 0.02f);   // white -> orange -> ash
        tintMid(1.0f, 0.45f, 0.10f, 0.4f);
        brightUntil(0.7f);
        life(life);
        motion(dx, dy, dz);
        gravityFactor(0.55f);
        drag(0.96f);
        collide();
    }

    @Override
    public void tick() {
        // Remember the position before moving so the trail puff is left behind
        // the chunk.
        double px = x, py = y, pz = z;
        super.tick();
        if (removed) return;
        if (FxManager.canSpawn(px, py, pz)) {
            FxManager.add(new FxParticle(level, px, py, pz, FxSprite.SOFT_CIRCLE, FxCategory.EXPLOSION)
                    .life(6).size(0.07f, 0.01f).alpha(0.7f, 0.0f)
                    .tint(1.0f, 0.6f, 0.2f, 0.5f, 0.1f, 0.05f).bright());
        }
    }
}
