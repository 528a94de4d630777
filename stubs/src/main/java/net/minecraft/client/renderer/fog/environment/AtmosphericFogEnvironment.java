/*
 * Returns one fixed colour, while the game's sky fog colour follows biome, time of day and
 * weather.
 */
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for Minecraft's AtmosphericFogEnvironment: a fixed sky colour and plain distance fog. */
public class AtmosphericFogEnvironment {
    public Vector3fc getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTicks) {
        return new Vector3f(0.75f, 0.85f, 1.0f);
    }

    public void setupFog(FogData fogData, Camera camera, ClientLevel level, float renderDistance, DeltaTracker deltaTracker) {
        fogData.environmentalStart = renderDistance - Math.clamp(renderDistance / 10f, 4f, 64f);
        fogData.environmentalEnd = renderDistance;
        fogData.skyEnd = renderDistance;
        fogData.cloudEnd = renderDistance * 2f;
    }
}
