package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's EnvironmentAttributeProbe: reads environment attributes for one viewer (the camera) in a level. */
public class EnvironmentAttributeProbe {
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);

    /** Points the probe at a level (null for none) and a position. */
    public void tick(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        return level == null ? attribute.defaultValue() : attribute.sample(level, position, partialTick);
    }
}
