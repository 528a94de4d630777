/*
 * Simulates a client-side leaf that drifts down under wind and sway, floats flat on water while
 * sending out ripples, or rests on a solid block. Each tick saves the previous position and roll
 * for interpolation and ends the leaf once age reaches lifetime. When the config allows, it lets
 * nearby players knock the leaf back into falling, and then runs the step for the current mode.
 * Landing on water or a block only ever shortens the remaining life. A static counter, shared by
 * every leaf, tracks how many "brief" leaves are alive; brief raises it and remove lowers it.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.fx.water.DropletParticle;
import com.obderix.fx.water.WaterSurface;
import com.obderix.weather.WeatherWind;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LeafParticle extends FxParticle {
    /**
     * Shared by all leaves, so its value is only meaningful inside a single fall() call.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static final float FALL_SPEED = 0.03F;

    private enum Mode { FALLING, FLOATING, RESTING }

    private Mode mode = Mode.FALLING;
    /**
     * Offsets the sine waves so that leaves do not sway in lockstep.
     */
    private final float phase = random.nextFloat() * Mth.TWO_PI;
    /**
     * Roll added per tick, in the range -0.14 to 0.14.
     */
    private final float spin = (random.nextFloat() - 0.5F) * 0.28F;
    /**
     * Scales the side-to-side amplitude, from 0.6 to 1.4.
     */
    private final float sway = 0.6F + random.nextFloat() * 0.8F;
    private float surface;
    private int rippleTimer;
    private static int briefCount;
    private boolean brief;

    public LeafParticle(ClientLevel level, double x, double y, double z, float r, float g, float b) {
        super(level, x, y, z, FxSprite.LEAF, FxCategory.LEAF);
        float size = 0.07F + random.nextFloat() * 0.05F;
        // Lifetime is 420 to 619 ticks, and width and height are both 0.07 to 0.12.
        life(420 + random.nextInt(200)).size(size, size).alpha(1F, 1F).tint(r, g, b).shrinkOut(24).spin(random.nextFloat() * Mth.TWO_PI);
        // Gravity is off because fall() steers the vertical speed itself.
        gravity = 0F;
        yd = -FALL_SPEED;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        if (++age >= lifetime) { remove(); return; }
        // Runs before the mode step, so a leaf that is knocked back into FALLING moves in the same
        // tick.
        if (ModConfig.get().leafInteraction) disturb();
        switch (mode) {
            case FALLING -> fall();
            case FLOATING -> floatOnWater();
            case RESTING -> {}
        }
    }

    private void fall() {
        float t = age * 0.09F + phase;
        // Brief leaves ignore gusts.
        float gust = ModConfig.get().canopyGusts && !brief ? WeatherWind.gust(level, 1F) : 0F;
        double windX = WeatherWind.x(level, 1F) * 4D + gust * 0.06D;
        double windZ = WeatherWind.z(level, 1F) * 4D + gust * 0.03D;
        // Drift with wind and sway; the vertical speed only pulses slightly around the fall speed.
        float glide = Mth.sin(t * 0.5F + phase * 0.7F);
        // Each horizontal speed eases 12% per tick toward its target: with xd at 0 and a target of
        // 0.05, xd becomes 0.006.
        xd += (Mth.sin(t) * 0.012D * sway * (1F + glide * 0.5F) + windX - xd) * 0.12D;
        zd += (Mth.cos(t * 0.83F) * 0.012D * sway + windZ - zd) * 0.12D;
        // The target vertical speed swings between -0.03 (cos = 1) and -0.015 (cos = -1), and yd
        // closes 15% of the gap each tick.
        yd += (-FALL_SPEED * (0.75D + 0.25D * Mth.cos(t * 1.7F)) - yd) * 0.15D;
        roll += spin * (0.5F + 0.5F * Mth.sin(t)) + Mth.cos(t) * 0.018F * sway;

        double nx = x + xd, ny = y + yd, nz = z + zd;
        POS.set(nx, ny, nz);
        // Shifting block coordinates right by 4 gives chunk coordinates; a leaf heading into an
        // unloaded chunk is dropped.
        if (!level.hasChunk(POS.getX() >> 4, POS.getZ() >> 4)) { remove(); return; }

        if (level.getFluidState(POS).is(FluidTags.WATER)) {
            double top = WaterSurface.topY(level, nx, ny, nz);
            // NaN means no surface was found, and the 0.05 margin catches a leaf that arrives just
            // above the top.
            if (!Double.isNaN(top) && ny <= top + 0.05D) {
                x = nx;
                z = nz;
                y = top + 0.02D;
                surface = (float) top + 0.02F;
                enterWater();
                return;
            }
        }
        // This is checked after the water test, so a leaf that reaches water floats instead of
        // resting.
        if (!level.getBlockState(POS).getCollisionShape(level, POS).isEmpty()) {
            if (yd < 0D) {
                mode = Mode.RESTING;
                xd = yd = zd = 0D;
                // The height comes from the block Y plus one, not from the real shape of the
                // block.
                y = POS.getY() + 1D + 0.01D;
                flat(random.nextFloat() * Mth.TWO_PI);
                // Only shortens the life, leaving at most 100 to 199 more ticks.
                lifetime = Math.min(lifetime, age + 100 + random.nextInt(100));
            } else {
                // Blocked while moving up or sideways: stop the horizontal drift.
                xd = 0D;
                zd = 0D;
            }
            // The leaf keeps its position this tick whenever the next cell is solid.
            return;
        }
        x = nx;
        y = ny;
        z = nz;
    }

    private void enterWater() {
        mode = Mode.FLOATING;
        xd *= 0.2D;
        zd *= 0.2D;
        yd = 0D;
        flat(random.nextFloat() * Mth.TWO_PI);
        // At most 160 to 279 ticks remain, and the first ripple comes after 20 to 49 ticks.
        lifetime = Math.min(lifetime, age + 160 + random.nextInt(120));
        rippleTimer = 20 + random.nextInt(30);
        splash(1F);
    }

    private void floatOnWater() {
        double top = WaterSurface.topY(level, x, surface, z);
        // When the surface is lost, for example because the water drained, the leaf falls again.
        if (Double.isNaN(top)) { mode = Mode.FALLING; yd = -FALL_SPEED; return; }
        surface = (float) top + 0.02F;
        y = surface;
        xd *= 0.92D;
        zd *= 0.92D;
        xd += Mth.sin(age * 0.05F + phase) * 0.0006D;
        zd += Mth.cos(age * 0.043F + phase) * 0.0006D;
        double nx = x + xd, nz = z + zd;
        // The leaf moves only if the next spot is still water; otherwise its drift stops.
        if (WaterSurface.isWaterAt(level, nx, surface, nz)) { x = nx; z = nz; }
        else xd = zd = 0D;
        roll += spin * 0.12F;
        if (--rippleTimer <= 0) {
            // Later ripples come every 36 to 75 ticks at 0.45 scale, which spawns no droplets.
            rippleTimer = 36 + random.nextInt(40);
            splash(0.45F);
        }
    }

    private void disturb() {
        for (AbstractClientPlayer player : level.players()) {
            double dx = x - player.getX(), dz = z - player.getZ(), dy = y - player.getY();
            // Only players whose height span, widened by 0.4 at both ends, contains the leaf
            // count.
            if (dy < -0.4D || dy > player.getBbHeight() + 0.4D) continue;
            double horizontal = dx * dx + dz * dz;
            // The squared limit of 0.9 gives a radius of about 0.95 blocks.
            if (horizontal > 0.9D) continue;
            double distance = Math.sqrt(horizontal);
            // The push falls from 0.22 at the centre to almost zero at the edge; at distance 0.5
            // it is (1 - 0.526) * 0.22 ≈ 0.104.
            double push = (1D - distance / 0.95D) * 0.22D;
            // Directly under a player the push direction is random, which avoids dividing by zero.
            double nx = distance < 1.0E-3D ? random.nextDouble() - 0.5D : dx / distance;
            double nz = distance < 1.0E-3D ? random.nextDouble() - 0.5D : dz / distance;
            Vec3 movement = player.getDeltaMovement();
            double speed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
            // A still player leaves a falling leaf alone, but any player in range wakes a floating
            // or resting leaf.
            if (speed < 0.02D && mode == Mode.FALLING) continue;
            if (mode != Mode.FALLING) {
                mode = Mode.FALLING;
                flat(0F);
                // A woken leaf that is not brief gets at least 90 more ticks.
                if (!brief) lifetime = Math.max(lifetime, age + 90);
            }
            xd += nx * push + movement.x * 0.5D;
            zd += nz * push + movement.z * 0.5D;
            yd = Math.max(yd, 0.05D + speed * 0.7D + push * 0.4D);
            // The small lift raises the leaf off the block or water it was sitting on; each player
            // in range adds their own push.
            y += 0.04D;
            spinKick();
        }
    }

    public static void resetBrief() { briefCount = 0; }
    /**
     * The limit is 12 live brief leaves.
     */
    public static boolean briefAvailable() { return briefCount < 12; }

    @Override
    public void remove() {
        // The flag is cleared first so that a second remove() does not decrement twice, and
        // Math.max keeps the count from going negative after resetBrief.
        if (brief) {
            brief = false;
            briefCount = Math.max(0, briefCount - 1);
        }
        super.remove();
    }

    /**
     * Sets lifetime outright, so it can lengthen or shorten it; for 20 ticks the shrink lasts 10,
     * and it never lasts fewer than 6.
     */
    public LeafParticle brief(int ticks) {
        briefCount++;
        brief = true;
        lifetime = ticks;
        shrinkOut(Math.max(6, ticks / 2));
        return this;
    }

    public LeafParticle kick(double dx, double dz) {
        xd += dx;
        zd += dz;
        yd = 0.02D;
        return this;
    }

    private void spinKick() { roll += (random.nextFloat() - 0.5F) * 1.2F; }

    private void splash(float scale) {
        // The surface field is set only once the leaf reaches water, which is the only time this
        // is called.
        double x = this.x, y = surface + 0.01D, z = this.z;
        if (FxManager.canSpawn(x, y, z)) {
            FxManager.add(new FxParticle(level, x, y, z, FxSprite.RING_THIN, FxCategory.LEAF)
                .life(18 + random.nextInt(8)).flat().size(0.04F, 0.2F + 0.16F * scale).alpha(0.55F * scale, 0F).tint(0.9F, 0.97F, 1F));
        }
        // Only a full-scale splash throws three droplets, and each one needs its own spawn check.
        for (int i = scale >= 1F ? 3 : 0; i > 0; i--) {
            if (!FxManager.canSpawn(x, y, z)) continue;
            FxManager.add(new DropletParticle(level, x, y + 0.03D, z, FxCategory.LEAF,
                0.045F, 10, (random.nextDouble() - 0.5D) * 0.08D, 0.08D + random.nextDouble() * 0.07D, (random.nextDouble() - 0.5D) * 0.08D));
        }
    }
}
