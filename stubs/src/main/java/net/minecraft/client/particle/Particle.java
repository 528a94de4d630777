/*
 * Moves with gravity, friction, ground slowdown and per-axis block clipping (y first, then x, then
 * z) in the way the game's Particle does, but with fixed, non-random starting values.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's Particle: position, motion, age and plain physics (gravity, friction, block collision). */
public class Particle {
    private static final double EPSILON = 1.0E-7;

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.2f;
    protected float bbHeight = 0.2f;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    /**
     * The game's Particle picks a random lifetime in its constructor, while here every particle
     * lasts 20 ticks unless a subclass changes it.
     */
    protected int lifetime = 20;
    protected float gravity;
    protected float friction = 0.98f;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    /**
     * The velocity is stored exactly as given, while the game's Particle adds random jitter to it
     * and rescales it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Ages the particle, removes it at the end of its life, else applies gravity, moves and slows it. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7;
            zd *= 0.7;
        }
    }

    /** Moves by the given amount, stopped by block collision shapes when the particle has physics. */
    public void move(double dx, double dy, double dz) {
        double wantX = dx;
        double wantY = dy;
        double wantZ = dz;
        // Every move with physics is clipped here, while the game's Particle skips collision for a
        // move 100 blocks or longer.
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0)) {
            double half = bbWidth / 2.0;
            double[] box = {x - half, y, z - half, x + half, y + bbHeight, z + half};
            List<double[]> solids = collisionBoxes(box, dx, dy, dz);
            dy = clip(solids, box, 1, dy);
            box[1] += dy;
            box[4] += dy;
            dx = clip(solids, box, 0, dx);
            box[0] += dx;
            box[3] += dx;
            dz = clip(solids, box, 2, dz);
        }
        x += dx;
        y += dy;
        z += dz;
        onGround = wantY != dy && wantY < 0.0;
        if (wantX != dx) xd = 0.0;
        if (wantY != dy) yd = 0.0;
        if (wantZ != dz) zd = 0.0;
    }

    // Block collision boxes (world coordinates) around the box swept by the motion.
    private List<double[]> collisionBoxes(double[] box, double dx, double dy, double dz) {
        List<double[]> solids = new ArrayList<>();
        int x0 = (int) Math.floor(Math.min(box[0], box[0] + dx) - 1.0);
        int y0 = (int) Math.floor(Math.min(box[1], box[1] + dy) - 1.0);
        int z0 = (int) Math.floor(Math.min(box[2], box[2] + dz) - 1.0);
        int x1 = (int) Math.floor(Math.max(box[3], box[3] + dx) + 1.0);
        int y1 = (int) Math.floor(Math.max(box[4], box[4] + dy) + 1.0);
        int z1 = (int) Math.floor(Math.max(box[5], box[5] + dz) + 1.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                for (int by = y0; by <= y1; by++) {
                    pos.set(bx, by, bz);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    for (AABB part : shape.toAabbs()) {
                        solids.add(new double[] {part.minX + bx, part.minY + by, part.minZ + bz,
                                part.maxX + bx, part.maxY + by, part.maxZ + bz});
                    }
                }
            }
        }
        return solids;
    }

    // Shortens the motion along one axis (0 x, 1 y, 2 z) so the box stops at the first solid it would enter.
    private static double clip(List<double[]> solids, double[] box, int axis, double delta) {
        if (delta == 0.0) return 0.0;
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        for (double[] solid : solids) {
            if (solid[a + 3] <= box[a] + EPSILON || solid[a] >= box[a + 3] - EPSILON) continue;
            if (solid[b + 3] <= box[b] + EPSILON || solid[b] >= box[b + 3] - EPSILON) continue;
            if (delta > 0.0 && solid[axis] >= box[axis + 3] - EPSILON) {
                delta = Math.min(delta, Math.max(0.0, solid[axis] - box[axis + 3]));
            } else if (delta < 0.0 && solid[axis + 3] <= box[axis] + EPSILON) {
                delta = Math.max(delta, Math.min(0.0, solid[axis + 3] - box[axis]));
            }
        }
        return delta;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setSize(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Packed light at the particle: block light from the block's emission, sky light where the sky is visible. */
    protected int getLightCoords(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return 0;
        int sky = level.canSeeSky(pos) ? 15 : 0;
        int block = level.getBlockState(pos).getLightEmission();
        return block << 4 | sky << 20;
    }
}
