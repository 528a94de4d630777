package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates. */
public final class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Returns the boxes as given, unmerged and unmodifiable, unlike Minecraft, which builds a
     * fresh list from its voxel grid.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, upper(box, axis));
        return max;
    }

    /** Highest extent along axis among the boxes covering the point (a, b) on the two other axes (x/y/z order). */
    public double max(Direction.Axis axis, double a, double b) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            boolean covers = switch (axis) {
                case X -> within(a, box.minY, box.maxY) && within(b, box.minZ, box.maxZ);
                case Y -> within(a, box.minX, box.maxX) && within(b, box.minZ, box.maxZ);
                case Z -> within(a, box.minX, box.maxX) && within(b, box.minY, box.maxY);
            };
            if (covers) max = Math.max(max, upper(box, axis));
        }
        return max;
    }

    private static boolean within(double v, double min, double max) {
        return v >= min && v <= max;
    }

    private static double upper(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        };
    }
}
