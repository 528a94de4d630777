package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Stand-in for Minecraft's ClipContext: a ray from one point to another, and which block and fluid shapes stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    Vec3 getFrom() {
        return from;
    }

    Vec3 getTo() {
        return to;
    }

    Block block() {
        return block;
    }

    Fluid fluid() {
        return fluid;
    }

    /** Which block shape stops the ray. */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Which fluids stop the ray: none, or any fluid's surface. */
    public enum Fluid {
        NONE,
        ANY
    }
}
