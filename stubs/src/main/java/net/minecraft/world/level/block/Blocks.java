/*
 * Each block here has one fixed shape, collision and light level, so values that vary with block
 * state in Minecraft, such as facing, age, lit, open or fill level, are frozen at one value.
 */
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.Block.box;
import static net.minecraft.world.level.block.Block.or;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's Blocks: the blocks the mod names or recognises, plus common terrain, registered in BuiltInRegistries.BLOCK. */
public final class Blocks {
    private static final VoxelShape CAULDRON_SHAPE = or(box(0, 0, 0, 2, 16, 16), box(14, 0, 0, 16, 16, 16),
            box(2, 0, 0, 14, 16, 2), box(2, 0, 14, 14, 16, 16), box(2, 3, 2, 14, 4, 14));
    private static final VoxelShape COMPOSTER_SHAPE = or(box(0, 0, 0, 2, 16, 16), box(14, 0, 0, 16, 16, 16),
            box(2, 0, 0, 14, 16, 2), box(2, 0, 14, 14, 16, 16), box(2, 0, 2, 14, 2, 14));

    // Air, terrain and building blocks.
    public static final Block AIR = register("air", Properties.of().air().sound(SoundType.EMPTY));
    public static final Block STONE = register("stone", Properties.of());
    public static final Block DIRT = register("dirt", Properties.of().sound(SoundType.GRAVEL));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of().sound(SoundType.GRASS));
    public static final Block SAND = register("sand", Properties.of().sound(SoundType.SAND));
    public static final Block GRAVEL = register("gravel", Properties.of().sound(SoundType.GRAVEL));
    public static final Block SNOW = register("snow", Properties.of().shape(box(0, 0, 0, 16, 2, 16)).noCollision().sound(SoundType.SNOW));
    public static final Block GLASS = register("glass", Properties.of().lightDampening(0).sound(SoundType.GLASS));
    /**
     * Each block carries only the tags passed here; Minecraft loads block tags from data, so
     * oak_log, for example, is not in the logs tag in this stub.
     */
    public static final Block OAK_LOG = register("oak_log", Properties.of().sound(SoundType.WOOD));
    /**
     * The furnace gives no light here, while in Minecraft a lit furnace emits 13.
     */
    public static final Block FURNACE = register("furnace", Properties.of().blockEntity());

    // Fluids.
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().shape(new VoxelShape(List.of())).lightDampening(1).sound(SoundType.EMPTY)));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().shape(new VoxelShape(List.of())).lightLevel(15).lightDampening(1).sound(SoundType.EMPTY)));

    // Leaves.
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves");
    public static final Block AZALEA_LEAVES = leaves("azalea_leaves");
    public static final Block FLOWERING_AZALEA_LEAVES = leaves("flowering_azalea_leaves");

    // Thin plant growth.
    public static final Block SHORT_GRASS = plant("short_grass", box(2, 0, 2, 14, 13, 14));
    /**
     * Tall grass is a single full-height block here, not Minecraft's two-block plant.
     */
    public static final Block TALL_GRASS = plant("tall_grass", box(2, 0, 2, 14, 16, 14));
    public static final Block FERN = plant("fern", box(2, 0, 2, 14, 13, 14));
    public static final Block DEAD_BUSH = plant("dead_bush", box(2, 0, 2, 14, 13, 14));
    public static final Block POPPY = plant("poppy", box(5, 0, 5, 11, 10, 11), BlockTags.FLOWERS, BlockTags.SMALL_FLOWERS);
    public static final Block DANDELION = plant("dandelion", box(5, 0, 5, 11, 10, 11), BlockTags.FLOWERS, BlockTags.SMALL_FLOWERS);
    public static final Block OAK_SAPLING = plant("oak_sapling", box(2, 0, 2, 14, 12, 14), BlockTags.SAPLINGS);
    /**
     * Wheat keeps one half-block height here, whereas Minecraft's crop shape grows with its age.
     */
    public static final Block WHEAT = register("wheat", Properties.of().shape(box(0, 0, 0, 16, 8, 16)).noCollision()
            .sound(SoundType.CROP).tags(BlockTags.CROPS));

    // Light sources.
    public static final Block TORCH = light("torch", box(6, 0, 6, 10, 10, 10), false, 14, SoundType.WOOD);
    /**
     * The wall torch keeps one facing, with its box against the south side of the cell.
     */
    public static final Block WALL_TORCH = light("wall_torch", box(5.5, 3, 11, 10.5, 13, 16), false, 14, SoundType.WOOD);
    public static final Block SOUL_TORCH = light("soul_torch", box(6, 0, 6, 10, 10, 10), false, 10, SoundType.WOOD);
    /**
     * Redstone torch light 7 is constant here, while Minecraft gives it only while lit.
     */
    public static final Block REDSTONE_TORCH = light("redstone_torch", box(6, 0, 6, 10, 10, 10), false, 7, SoundType.WOOD);
    public static final Block LANTERN = light("lantern", or(box(5, 0, 5, 11, 7, 11), box(6, 7, 6, 10, 9, 10)), true, 15, SoundType.METAL);
    public static final Block SOUL_LANTERN = light("soul_lantern", or(box(5, 0, 5, 11, 7, 11), box(6, 7, 6, 10, 9, 10)), true, 10, SoundType.METAL);
    public static final Block END_ROD = light("end_rod", box(6, 0, 6, 10, 16, 10), true, 14, SoundType.WOOD);
    public static final Block FIRE = light("fire", box(0, 0, 0, 16, 1, 16), false, 15, SoundType.WOOL);
    public static final Block SOUL_FIRE = light("soul_fire", box(0, 0, 0, 16, 1, 16), false, 10, SoundType.WOOL);
    public static final Block NETHER_PORTAL = light("nether_portal", box(0, 0, 6, 16, 16, 10), false, 11, SoundType.GLASS);
    public static final Block GLOWSTONE = register("glowstone", Properties.of().lightLevel(15).sound(SoundType.GLASS));
    public static final Block SEA_LANTERN = register("sea_lantern", Properties.of().lightLevel(15).sound(SoundType.GLASS));
    public static final Block SHROOMLIGHT = register("shroomlight", Properties.of().lightLevel(15).sound(SoundType.WOOD));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Properties.of().lightLevel(10));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", Properties.of().lightLevel(15));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", Properties.of().lightLevel(15));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", Properties.of().lightLevel(15));
    /**
     * Candles give 3 whatever their count or lit state here; in Minecraft an unlit candle gives 0
     * and a lit one 3 per candle.
     */
    public static final Block CANDLE = register("candle", Properties.of().shape(box(7, 0, 7, 9, 6, 9)).lightLevel(3)
            .sound(SoundType.WOOL).tags(BlockTags.CANDLES));
    public static final Block CANDLE_CAKE = register("candle_cake", Properties.of().shape(or(box(1, 0, 1, 15, 8, 15), box(7, 8, 7, 9, 14, 9)))
            .lightLevel(3).sound(SoundType.WOOL).tags(BlockTags.CANDLE_CAKES));

    // Workstations and other blocks that never hold puddles.
    public static final Block CRAFTING_TABLE = register("crafting_table", Properties.of().sound(SoundType.WOOD));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Properties.of().sound(SoundType.WOOD));
    public static final Block FLETCHING_TABLE = register("fletching_table", Properties.of().sound(SoundType.WOOD));
    public static final Block SMITHING_TABLE = register("smithing_table", Properties.of().sound(SoundType.WOOD));
    public static final Block LOOM = register("loom", Properties.of().sound(SoundType.WOOD));
    public static final Block STONECUTTER = register("stonecutter", Properties.of().shape(box(0, 0, 0, 16, 9, 16)));
    public static final Block GRINDSTONE = register("grindstone", Properties.of().shape(or(box(2, 0, 6, 4, 7, 10),
            box(12, 0, 6, 14, 7, 10), box(4, 4, 2, 12, 16, 14))));
    public static final Block ANVIL = anvil("anvil");
    public static final Block CHIPPED_ANVIL = anvil("chipped_anvil");
    public static final Block DAMAGED_ANVIL = anvil("damaged_anvil");
    public static final Block COMPOSTER = register("composter", Properties.of().shape(COMPOSTER_SHAPE).lightDampening(0).sound(SoundType.WOOD));
    /**
     * The cauldron shape has full walls down to the bottom of the cell, without Minecraft's
     * cut-outs between its legs.
     */
    public static final Block CAULDRON = register("cauldron", Properties.of().shape(CAULDRON_SHAPE).lightDampening(0).sound(SoundType.METAL));
    public static final Block WATER_CAULDRON = register("water_cauldron", Properties.of().shape(CAULDRON_SHAPE).lightDampening(0).sound(SoundType.METAL));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", Properties.of().shape(CAULDRON_SHAPE).lightDampening(0).lightLevel(15).sound(SoundType.METAL));
    public static final Block POWDER_SNOW_CAULDRON = register("powder_snow_cauldron", Properties.of().shape(CAULDRON_SHAPE).lightDampening(0).sound(SoundType.METAL));
    public static final Block PISTON = register("piston", Properties.of());
    public static final Block STICKY_PISTON = register("sticky_piston", Properties.of());
    public static final Block PISTON_HEAD = register("piston_head", Properties.of().shape(or(box(0, 12, 0, 16, 16, 16), box(6, 0, 6, 10, 12, 10))));
    public static final Block CAKE = register("cake", Properties.of().shape(box(1, 0, 1, 15, 8, 15)).sound(SoundType.WOOL));
    public static final LightningRodBlock LIGHTNING_ROD = register("lightning_rod", new LightningRodBlock(
            Properties.of().shape(box(6, 0, 6, 10, 16, 10)).sound(SoundType.METAL)));

    // One member of each block tag the mod names.
    public static final Block FLOWER_POT = register("flower_pot", Properties.of().shape(box(5, 0, 5, 11, 6, 11)).tags(BlockTags.FLOWER_POTS));
    public static final Block OAK_FENCE = register("oak_fence", Properties.of().shape(box(6, 0, 6, 10, 16, 10))
            .collision(box(6, 0, 6, 10, 24, 10)).sound(SoundType.WOOD).tags(BlockTags.FENCES));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", Properties.of().shape(box(0, 0, 6, 16, 16, 10))
            .collision(box(0, 0, 6, 16, 24, 10)).sound(SoundType.WOOD).tags(BlockTags.FENCE_GATES));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Properties.of().shape(box(4, 0, 4, 12, 16, 12))
            .collision(box(4, 0, 4, 12, 24, 12)).tags(BlockTags.WALLS));
    public static final Block OAK_DOOR = register("oak_door", Properties.of().shape(box(0, 0, 13, 16, 16, 16)).sound(SoundType.WOOD).tags(BlockTags.DOORS));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", Properties.of().shape(box(0, 0, 0, 16, 3, 16)).sound(SoundType.WOOD).tags(BlockTags.TRAPDOORS));
    public static final Block STONE_BUTTON = register("stone_button", Properties.of().shape(box(5, 0, 6, 11, 2, 10)).noCollision().tags(BlockTags.BUTTONS));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", Properties.of().shape(box(1, 0, 1, 15, 1, 15))
            .noCollision().tags(BlockTags.PRESSURE_PLATES));
    public static final Block RAIL = register("rail", Properties.of().shape(box(0, 0, 0, 16, 2, 16)).noCollision().sound(SoundType.METAL).tags(BlockTags.RAILS));
    public static final Block IRON_CHAIN = register("iron_chain", Properties.of().shape(box(6.5, 0, 6.5, 9.5, 16, 9.5)).sound(SoundType.METAL).tags(BlockTags.CHAINS));
    public static final Block IRON_BARS = register("iron_bars", Properties.of().shape(box(7, 0, 7, 9, 16, 9)).sound(SoundType.METAL).tags(BlockTags.BARS));

    private Blocks() {}

    private static Block register(String path, Properties properties) {
        return register(path, new Block(properties));
    }

    private static <B extends Block> B register(String path, B block) {
        BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", path), block);
        return block;
    }

    private static Block leaves(String path) {
        return register(path, Properties.of().lightDampening(1).sound(SoundType.GRASS).tags(BlockTags.LEAVES));
    }

    @SafeVarargs
    private static Block plant(String path, VoxelShape shape, TagKey<Block>... tags) {
        return register(path, Properties.of().shape(shape).noCollision().sound(SoundType.GRASS).tags(tags));
    }

    private static Block light(String path, VoxelShape shape, boolean solid, int light, SoundType sound) {
        Properties properties = Properties.of().shape(shape).lightLevel(light).sound(sound);
        return register(path, solid ? properties : properties.noCollision());
    }

    private static Block anvil(String path) {
        return register(path, Properties.of().shape(or(box(2, 0, 2, 14, 4, 14), box(4, 4, 4, 12, 10, 12),
                box(0, 10, 3, 16, 16, 13))).sound(SoundType.METAL));
    }
}
