package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's AbstractFish: a small swimming mob (cod-sized by default). */
public class AbstractFish extends LivingEntity {
    public AbstractFish(Level level) {
        super(level, 0.5F, 0.3F);
    }
}
