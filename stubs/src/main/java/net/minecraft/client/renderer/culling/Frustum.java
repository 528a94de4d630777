/*
 * Tests against a cone around the view direction, with boxes tested by their bounding sphere. This
 * is a rougher shape than the game's Frustum, which tests the six planes taken from the projection
 * and view matrices.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's Frustum: a view cone from the camera position, direction and field of view. */
public class Frustum {
    private final double camX;
    private final double camY;
    private final double camZ;
    private final Vector3d forward;
    private final double halfAngle;

    /** fovDegrees is the widest (diagonal) opening of the view; the cone is its half-angle around forward. */
    public Frustum(Vec3 position, Vector3fc forward, float fovDegrees) {
        this.camX = position.x;
        this.camY = position.y;
        this.camZ = position.z;
        this.forward = new Vector3d(forward.x(), forward.y(), forward.z()).normalize();
        this.halfAngle = Math.toRadians(fovDegrees) / 2.0;
    }

    public boolean pointInFrustum(double x, double y, double z) {
        return sphereInCone(x, y, z, 0.0);
    }

    public boolean isVisible(AABB box) {
        double cx = (box.minX + box.maxX) / 2.0;
        double cy = (box.minY + box.maxY) / 2.0;
        double cz = (box.minZ + box.maxZ) / 2.0;
        double rx = (box.maxX - box.minX) / 2.0;
        double ry = (box.maxY - box.minY) / 2.0;
        double rz = (box.maxZ - box.minZ) / 2.0;
        return sphereInCone(cx, cy, cz, Math.sqrt(rx * rx + ry * ry + rz * rz));
    }

    private boolean sphereInCone(double x, double y, double z, double radius) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= radius || distance < 1.0e-6) return true;
        double cos = (dx * forward.x + dy * forward.y + dz * forward.z) / distance;
        double angle = Math.acos(Math.clamp(cos, -1.0, 1.0));
        return angle - Math.asin(Math.min(1.0, radius / distance)) <= halfAngle;
    }
}
