package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's Biomes: keys of the biomes the mod names plus common ones, each with plain biome data and tags. */
public final class Biomes {
    /**
     * Minecraft's Biomes holds only resource keys, and biome data and tags come from the
     * data-driven registry, so this map and holder exist only in this stub.
     */
    private static final Map<ResourceKey<Biome>, Holder.Reference<Biome>> HOLDERS = new HashMap<>();

    /**
     * Foliage colours are fixed numbers here, whereas Minecraft mostly derives them from
     * temperature and downfall through a colour map.
     */
    public static final ResourceKey<Biome> PLAINS = biome("plains", 0.8F, true, 0x77AB2F);
    public static final ResourceKey<Biome> SNOWY_PLAINS = biome("snowy_plains", 0.0F, true, 0x60A17B);
    public static final ResourceKey<Biome> FOREST = biome("forest", 0.7F, true, 0x59AE30, BiomeTags.IS_FOREST);
    public static final ResourceKey<Biome> BIRCH_FOREST = biome("birch_forest", 0.6F, true, 0x6BA941, BiomeTags.IS_FOREST);
    public static final ResourceKey<Biome> DARK_FOREST = biome("dark_forest", 0.7F, true, 0x59AE30, BiomeTags.IS_FOREST);
    public static final ResourceKey<Biome> TAIGA = biome("taiga", 0.25F, true, 0x68A464, BiomeTags.IS_TAIGA);
    public static final ResourceKey<Biome> SNOWY_TAIGA = biome("snowy_taiga", -0.5F, true, 0x60A17B, BiomeTags.IS_TAIGA);
    public static final ResourceKey<Biome> JUNGLE = biome("jungle", 0.95F, true, 0x30BB0B, BiomeTags.IS_JUNGLE);
    public static final ResourceKey<Biome> SWAMP = biome("swamp", 0.8F, true, 0x6A7039);
    public static final ResourceKey<Biome> MANGROVE_SWAMP = biome("mangrove_swamp", 0.8F, true, 0x8DB127);
    public static final ResourceKey<Biome> CHERRY_GROVE = biome("cherry_grove", 0.5F, true, 0xB6DB61, BiomeTags.IS_MOUNTAIN);
    public static final ResourceKey<Biome> MEADOW = biome("meadow", 0.5F, true, 0x63A948, BiomeTags.IS_MOUNTAIN);
    public static final ResourceKey<Biome> JAGGED_PEAKS = biome("jagged_peaks", -0.7F, true, 0x60A17B, BiomeTags.IS_MOUNTAIN);
    public static final ResourceKey<Biome> DESERT = biome("desert", 2.0F, false, 0xAEA42A);
    public static final ResourceKey<Biome> BADLANDS = biome("badlands", 2.0F, false, 0x9E814D, BiomeTags.IS_BADLANDS);
    public static final ResourceKey<Biome> SAVANNA = biome("savanna", 2.0F, false, 0xAEA42A, BiomeTags.IS_SAVANNA);
    public static final ResourceKey<Biome> RIVER = biome("river", 0.5F, true, 0x71A74D, BiomeTags.IS_RIVER);
    public static final ResourceKey<Biome> FROZEN_RIVER = biome("frozen_river", 0.0F, true, 0x60A17B, BiomeTags.IS_RIVER);
    /**
     * There are fewer tags here than in Minecraft: beach lacks is_beach, the deep oceans lack
     * is_deep_ocean and the nether biomes lack is_nether.
     */
    public static final ResourceKey<Biome> BEACH = biome("beach", 0.8F, true, 0x77AB2F);
    public static final ResourceKey<Biome> OCEAN = biome("ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> DEEP_OCEAN = biome("deep_ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> COLD_OCEAN = biome("cold_ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> FROZEN_OCEAN = biome("frozen_ocean", 0.0F, true, 0x60A17B, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> LUKEWARM_OCEAN = biome("lukewarm_ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> DEEP_LUKEWARM_OCEAN = biome("deep_lukewarm_ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> WARM_OCEAN = biome("warm_ocean", 0.5F, true, 0x71A74D, BiomeTags.IS_OCEAN);
    public static final ResourceKey<Biome> NETHER_WASTES = biome("nether_wastes", 2.0F, false, 0xBFB755);
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = biome("soul_sand_valley", 2.0F, false, 0xBFB755);
    public static final ResourceKey<Biome> CRIMSON_FOREST = biome("crimson_forest", 2.0F, false, 0xBFB755);
    public static final ResourceKey<Biome> WARPED_FOREST = biome("warped_forest", 2.0F, false, 0xBFB755);
    public static final ResourceKey<Biome> BASALT_DELTAS = biome("basalt_deltas", 2.0F, false, 0xBFB755);

    private Biomes() {}

    /** The biome registered under a key, with its tags. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Holder<Biome> holder = HOLDERS.get(key);
        if (holder == null) throw new IllegalArgumentException("Unknown biome " + key);
        return holder;
    }

    @SafeVarargs
    private static ResourceKey<Biome> biome(String path, float temperature, boolean precipitation, int foliage,
            TagKey<Biome>... tags) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", path));
        Holder.Reference<Biome> holder = new Holder.Reference<>(key, new Biome(temperature, precipitation, foliage));
        holder.bindTags(List.of(tags));
        HOLDERS.put(key, holder);
        return key;
    }
}
