package net.fabricmc.fabric.api.client.renderer.v1.model;

import net.minecraft.core.Direction;

/** Stand-in for Fabric API's ModelHelper: face index helpers (index 6 is the null face). */
public final class ModelHelper {
    public static final int NULL_FACE_ID = 6;
    private static final Direction[] FACES = Direction.values();

    private ModelHelper() {}

    public static Direction faceFromIndex(int index) {
        return index == NULL_FACE_ID ? null : FACES[index];
    }
}
