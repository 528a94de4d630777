package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's Camera: position, yaw/pitch rotation and what it is inside of, set up by the host or a scene. */
public class Camera {
    private boolean initialized;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0f, 0.0f, 1.0f);
    private FogType fluidInCamera = FogType.NONE;
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();

    /** Places the camera in a level (null for none) at a position, looking along yaw/pitch in degrees. */
    public void setup(ClientLevel level, Vec3 position, float yRot, float xRot) {
        this.initialized = true;
        this.position = position;
        this.blockPosition = BlockPos.containing(position);
        // Yaw 0 looks toward +Z, positive pitch looks down.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0f);
        forwards.set(0.0f, 0.0f, -1.0f).rotate(rotation);
        fluidInCamera = level == null ? FogType.NONE : fluidAt(level);
        attributeProbe.tick(level, position);
    }

    /**
     * Only water and lava are detected here; Minecraft's Camera also reports powder snow, which
     * this stub gives as NONE.
     */
    private FogType fluidAt(ClientLevel level) {
        FluidState fluid = level.getFluidState(blockPosition);
        if (fluid.isEmpty() || position.y >= blockPosition.getY() + fluid.getHeight(level, blockPosition)) {
            return FogType.NONE;
        }
        if (fluid.is(FluidTags.WATER)) return FogType.WATER;
        return fluid.is(FluidTags.LAVA) ? FogType.LAVA : FogType.NONE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }
}
