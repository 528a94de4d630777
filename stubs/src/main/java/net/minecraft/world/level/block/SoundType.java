package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Stand-in for Minecraft's SoundType: the sounds of a block material (the mod plays the step sound). */
public final class SoundType {
    public static final SoundType EMPTY = of("empty");
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType CROP = of("crop");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType GLASS = of("glass");
    public static final SoundType METAL = of("metal");
    public static final SoundType WOOL = of("wool");

    /**
     * Only the step sound is kept; Minecraft's also holds break, place, hit and fall sounds,
     * volume and pitch.
     */
    private final SoundEvent stepSound;

    public SoundType(SoundEvent stepSound) {
        this.stepSound = stepSound;
    }

    private static SoundType of(String material) {
        return new SoundType(new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "block." + material + ".step")));
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }
}
