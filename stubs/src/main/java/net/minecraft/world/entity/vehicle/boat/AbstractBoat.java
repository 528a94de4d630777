package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's AbstractBoat: a 1.375 x 0.5625 vehicle that floats on water. */
public class AbstractBoat extends Entity {
    public AbstractBoat(Level level) {
        super(level, 1.375F, 0.5625F);
    }
}
