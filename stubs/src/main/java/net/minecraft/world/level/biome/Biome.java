package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's Biome: temperature, whether it rains or snows, and its foliage colour. */
public final class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;
    private final int foliageColor;

    public Biome(float baseTemperature, boolean hasPrecipitation, int foliageColor) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
        this.foliageColor = foliageColor;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /** Temperature at a position: it cools with height above sea level + 17. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        return baseTemperature - Math.max(0, pos.getY() - (seaLevel + 17)) * 0.05F / 40.0F;
    }

    /** What falls here when it rains: nothing in a dry biome, snow where it is cold enough, else rain. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return getTemperature(pos, seaLevel) < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    /** The kind of weather a biome gets. */
    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
