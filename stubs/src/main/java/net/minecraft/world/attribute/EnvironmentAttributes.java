package net.minecraft.world.attribute;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's EnvironmentAttributes: the sun angle and sky colour the mod reads, from the level's clock and weather. */
public final class EnvironmentAttributes {
    private static final Vector3fc DAY_SKY = new Vector3f(0.47F, 0.65F, 1.0F);

    /** Degrees the sun has turned from noon: 0 at noon (clock 6000), 90 at sunset, 180 at midnight, 270 at sunrise. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F,
            (level, position, partialTick) -> sunAngle(level, partialTick));

    /** The sky's colour: day blue, dimmed by night and rain. */
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color", DAY_SKY,
            (level, position, partialTick) -> {
                // Position is ignored, so every biome gets this one sky colour, unlike Minecraft,
                // where biomes set it.
                float daylight = Mth.clamp(Mth.cos(sunAngle(level, partialTick) * Mth.DEG_TO_RAD) * 2.0F + 0.5F, 0.0F, 1.0F);
                float weather = 1.0F - level.getRainLevel(partialTick) * 0.5F;
                return new Vector3f(DAY_SKY).mul(daylight * weather);
            });

    private EnvironmentAttributes() {}

    private static float sunAngle(Level level, float partialTick) {
        double day = (level.getOverworldClockTime() + partialTick) / 24000.0 - 0.25;
        return (float) ((day - Math.floor(day)) * 360.0);
    }
}
