package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Entity: position, previous position, motion, box and water contact in a level. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final Level level;
    private final float bbWidth;
    private final float bbHeight;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private AABB bb;
    public int tickCount;
    protected boolean wasTouchingWater;
    private boolean firstTick = true;
    private boolean onGround;

    public Entity(Level level, float width, float height) {
        this.level = level;
        this.bbWidth = width;
        this.bbHeight = height;
        setPos(0, 0, 0);
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** Moves the entity (feet at y) and its box; the previous position stays as it was. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double half = bbWidth / 2.0;
        this.bb = new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    /** Whether the eyes are below the surface of water. */
    public boolean isUnderWater() {
        double eyeY = y + bbHeight * 0.85;
        BlockPos pos = BlockPos.containing(x, eyeY, z);
        FluidState fluid = level.getFluidState(pos);
        return fluid.is(FluidTags.WATER) && eyeY < pos.getY() + fluid.getHeight(level, pos);
    }

    /**
     * This and the next five checks return fixed answers in this stub, whereas Minecraft's Entity
     * reads the entity's actual state.
     */
    public boolean isRemoved() {
        return false;
    }

    public boolean isAlive() {
        return true;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isCrouching() {
        return false;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    /** One game tick: keeps the previous position, moves by the motion, finds the ground below and updates water contact. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        tickCount++;
        // The entity moves straight by its motion, with no collision. In Minecraft, motion goes
        // through move(), which stops the entity at blocks and decides onGround there.
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        onGround = deltaMovement.y <= 0 && standsOnBlock();
        // No flowing fluid pushes the entity here, unlike Minecraft, where water and lava currents
        // add to its motion.
        updateFluidInteraction();
        firstTick = false;
    }

    private boolean standsOnBlock() {
        AABB feet = new AABB(bb.minX + 0.001, bb.minY - 0.05, bb.minZ + 0.001, bb.maxX - 0.001, bb.minY + 0.001, bb.maxZ - 0.001);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(feet.minX); bx <= Mth.floor(feet.maxX); bx++) {
            for (int by = Mth.floor(feet.minY) - 1; by <= Mth.floor(feet.maxY); by++) {
                for (int bz = Mth.floor(feet.minZ); bz <= Mth.floor(feet.maxZ); bz++) {
                    pos.set(bx, by, bz);
                    for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                        if (box.move(bx, by, bz).intersects(feet)) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Refreshes whether the box touches water, with the splash effect when it just entered; true when in any fluid. */
    public boolean updateFluidInteraction() {
        boolean wasInWater = wasTouchingWater;
        wasTouchingWater = touches(FluidTags.WATER);
        if (wasTouchingWater && !wasInWater && !firstTick) {
            doWaterSplashEffect();
        }
        return wasTouchingWater || touches(FluidTags.LAVA);
    }

    /** Played when the entity falls into water; the host makes no sound or particles of its own. */
    protected void doWaterSplashEffect() {
    }

    private boolean touches(TagKey<Fluid> tag) {
        AABB box = bb.inflate(-0.001, -0.001, -0.001);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(box.minX); bx < Mth.ceil(box.maxX); bx++) {
            for (int by = Mth.floor(box.minY); by < Mth.ceil(box.maxY); by++) {
                for (int bz = Mth.floor(box.minZ); bz < Mth.ceil(box.maxZ); bz++) {
                    FluidState fluid = level.getFluidState(pos.set(bx, by, bz));
                    if (fluid.is(tag) && by + fluid.getHeight(level, pos) >= box.minY) return true;
                }
            }
        }
        return false;
    }
}
