/*
 * Starts the client and checks that each FxSprite resolves to a real sprite in the particle atlas,
 * not to the atlas's missing sprite.
 */
package com.obderix.fx;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.obderix.Scenes;

import net.minecraft.data.AtlasIds;

import org.junit.jupiter.api.Test;

class FxSpriteTest {
    @Test
    void everySpriteIsInTheParticleAtlas() {
        var missing = Scenes.client().getAtlasManager().getAtlasOrThrow(AtlasIds.PARTICLES).missingSprite();
        for (FxSprite sprite : FxSprite.values()) assertNotSame(missing, sprite.get(), sprite.name());
    }
}
