package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's CollisionContext: who is colliding; the mod only uses the empty context. */
public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {};
    }
}
