package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity: a mob or player (the mod only tells them apart from other entities). */
public class LivingEntity extends Entity {
    public LivingEntity(Level level, float width, float height) {
        super(level, width, height);
    }
}
