package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's Block: a block type as plain data (shapes, light, sound, tags) with its default state. */
public class Block {
    private final VoxelShape shape;
    private final VoxelShape collisionShape;
    private final int lightEmission;
    private final int lightDampening;
    private final SoundType soundType;
    private final boolean blockEntity;
    private final boolean air;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.shape = properties.shape;
        this.collisionShape = properties.collisionShape != null ? properties.collisionShape : properties.shape;
        this.lightEmission = properties.lightEmission;
        // The default of 15 for a full bottom face and 0 otherwise is a rule of this stub;
        // Minecraft derives light blocking from the state's opacity and shape, and its Properties
        // has no such setter.
        this.lightDampening = properties.lightDampening >= 0 ? properties.lightDampening
                : isFaceFull(shape, Direction.DOWN) ? 15 : 0;
        this.soundType = properties.soundType;
        this.blockEntity = properties.blockEntity;
        this.air = properties.air;
        this.tags = Set.copyOf(properties.tags);
        this.defaultState = new BlockState(this, Fluids.EMPTY.defaultFluidState());
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public VoxelShape getShape() {
        return shape;
    }

    public VoxelShape getCollisionShape() {
        return collisionShape;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public int getLightDampening() {
        return lightDampening;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    public boolean hasBlockEntity() {
        return blockEntity;
    }

    public boolean isAir() {
        return air;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /** A box in sixteenths of a block, as a shape. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0)));
    }

    /** The union of several shapes. */
    static VoxelShape or(VoxelShape... shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        return new VoxelShape(boxes);
    }

    /** Whether the shape covers the whole unit face on the given side (sampled on a 16x16 grid). */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        // Only the centre of each of the 256 cells is sampled, so gaps between sample points go
        // unseen, while Minecraft compares exact face shapes.
        double eps = 1.0E-7;
        for (int u = 0; u < 16; u++) {
            for (int v = 0; v < 16; v++) {
                double a = (u + 0.5) / 16.0, b = (v + 0.5) / 16.0;
                boolean covered = false;
                for (AABB box : shape.toAabbs()) {
                    covered = switch (face) {
                        case UP -> box.maxY >= 1 - eps && inside(a, box.minX, box.maxX) && inside(b, box.minZ, box.maxZ);
                        case DOWN -> box.minY <= eps && inside(a, box.minX, box.maxX) && inside(b, box.minZ, box.maxZ);
                        case EAST -> box.maxX >= 1 - eps && inside(a, box.minY, box.maxY) && inside(b, box.minZ, box.maxZ);
                        case WEST -> box.minX <= eps && inside(a, box.minY, box.maxY) && inside(b, box.minZ, box.maxZ);
                        case SOUTH -> box.maxZ >= 1 - eps && inside(a, box.minX, box.maxX) && inside(b, box.minY, box.maxY);
                        case NORTH -> box.minZ <= eps && inside(a, box.minX, box.maxX) && inside(b, box.minY, box.maxY);
                    };
                    if (covered) break;
                }
                if (!covered) return false;
            }
        }
        return true;
    }

    private static boolean inside(double v, double min, double max) {
        return v > min && v < max;
    }

    /** The data a block is built from; defaults: a full solid stone-sounding cube. */
    public static final class Properties {
        private VoxelShape shape = box(0, 0, 0, 16, 16, 16);
        private VoxelShape collisionShape;
        private int lightEmission;
        private int lightDampening = -1;
        private SoundType soundType = SoundType.STONE;
        private boolean blockEntity;
        private boolean air;
        private final Set<TagKey<Block>> tags = new HashSet<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties collision(VoxelShape collisionShape) {
            this.collisionShape = collisionShape;
            return this;
        }

        public Properties noCollision() {
            return collision(new VoxelShape(List.of()));
        }

        /**
         * Light is one fixed level here; Minecraft's lightLevel takes a function of the block
         * state.
         */
        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** How much light the block takes away passing through it; by default 15 when its bottom face is full, else 0. */
        public Properties lightDampening(int lightDampening) {
            this.lightDampening = lightDampening;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties blockEntity() {
            this.blockEntity = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.shape = new VoxelShape(List.of());
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags.addAll(List.of(tags));
            return this;
        }
    }
}
