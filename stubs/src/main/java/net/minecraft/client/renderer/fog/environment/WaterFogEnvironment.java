/*
 * Returns one fixed colour and range, while the game's water fog uses the biome's water fog colour
 * and time spent underwater.
 */
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's WaterFogEnvironment: a fixed water colour and short underwater fog. */
public class WaterFogEnvironment {
    public Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTicks) {
        return new Vector3f(0.247f, 0.463f, 0.894f);
    }

    public void setupFog(FogData fogData, Camera camera, ClientLevel level, float renderDistance, DeltaTracker deltaTracker) {
        float end = Math.min(96f, renderDistance);
        fogData.environmentalStart = -8f;
        fogData.environmentalEnd = end;
        fogData.skyEnd = end;
        fogData.cloudEnd = end;
    }
}
