/*
 * Rolls a tumbleweed along the ground in a direction fixed at spawn, while the base particle
 * handles gravity, collision and drag. On the ground each tick it eases its velocity toward the
 * drive vector and sometimes hops, and after the base tick moves it, roll follows the horizontal
 * distance actually covered. It jumps free when stuck and is removed in water or when more than 96
 * blocks from the camera.
 */
package com.obderix.fx.ambient;

import com.obderix.fx.FxCategory;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

public final class TumbleweedParticle extends FxParticle {
    private final double driveX;
    private final double driveZ;
    private final float rollRate;
    private int stuck;

    public TumbleweedParticle(ClientLevel level, double x, double y, double z, double dirX, double dirZ) {
        super(level, x, y, z, FxSprite.TUMBLEWEED, FxCategory.TUMBLEWEED);
        float size = 0.38F + random.nextFloat() * 0.22F;
        // The speed is 0.07 to 0.12 per tick.
        double speed = 0.07D + random.nextDouble() * 0.05D;
        driveX = dirX * speed;
        driveZ = dirZ * speed;
        // Roll rate grows with speed and shrinks with size.
        rollRate = (float) (speed * 2.6D / size);
        life(900 + random.nextInt(500)).size(size, size).alpha(1F, 1F).fadeIn(0.03F).shrinkOut(30)
                .tint(0.82F, 0.68F, 0.45F).collide().gravityFactor(1F).drag(1F).spin(random.nextFloat() * Mth.TWO_PI);
        // The hitbox is 80% of the drawn size.
        setSize(size * 0.8F, size * 0.8F);
        xd = driveX;
        zd = driveZ;
    }

    @Override
    public void tick() {
        oRoll = roll;
        // The position is saved before super.tick() so that the distance moved can be measured
        // afterwards.
        double beforeX = x, beforeZ = z;
        if (onGround) {
            xd += (driveX - xd) * 0.2D;
            zd += (driveZ - zd) * 0.2D;
            // Each grounded tick has a 2.5% chance of a hop with upward speed 0.14 to 0.26.
            if (random.nextFloat() < 0.025F) yd = 0.14D + random.nextDouble() * 0.12D;
        }
        super.tick();
        if (removed) return;

        double moved = Math.hypot(x - beforeX, z - beforeZ);
        // Rotation follows the actual horizontal travel.
        roll -= (float) moved * rollRate * 4F;

        if (onGround && moved < 0.02D) {
            // More than 6 grounded ticks in a row, each moving less than 0.02, trigger a 0.34
            // jump.
            if (++stuck > 6) {
                yd = 0.34D;
                stuck = 0;
            }
        } else stuck = 0;

        if (!level.getFluidState(BlockPos.containing(x, y, z)).isEmpty() && level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
            remove();
            return;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // Comparing against 96 squared avoids a square root.
        if (camera.isInitialized() && camera.position().distanceToSqr(x, y, z) > 96D * 96D) remove();
    }
}
