/*
 * Calls validate directly on new ModConfig objects to check three of its rules: a one-time
 * migration of old snow and puddle values, clamping of out-of-range numbers, and replacing
 * non-finite floats with their defaults.
 */
package com.obderix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModConfigTest {
    @Test
    void oldSnowAndPuddleDefaultsMigrateOnce() {
        ModConfig old = new ModConfig();
        old.snowRadius = 20;
        old.snowStormMultiplier = 2.0F;
        old.puddleDryingSeconds = 90;
        // 20, 2.0 and 90 are the old values; before any migration has run, validate rewrites them
        // to 16, 5.0 and 30 and records version 1 for both groups.
        old.validate();
        assertEquals(16, old.snowRadius);
        assertEquals(5.0F, old.snowStormMultiplier);
        assertEquals(30, old.puddleDryingSeconds);
        assertEquals(1, old.snowSettingsVersion);
        assertEquals(1, old.puddleSettingsVersion);
        // The same old values set again after migration are kept, since both versions are already
        // 1 and the migration does not run twice.
        old.snowRadius = 20;
        old.snowStormMultiplier = 2.0F;
        old.puddleDryingSeconds = 90;
        old.validate();
        assertEquals(20, old.snowRadius);
        assertEquals(2.0F, old.snowStormMultiplier);
        assertEquals(90, old.puddleDryingSeconds);
    }

    @Test
    void valuesAreClampedIntoTheirRanges() {
        ModConfig cfg = new ModConfig();
        cfg.particleCap = 5;
        cfg.cullDistance = 1000;
        cfg.bloomLevel = -1;
        cfg.lightingRadius = 2;
        cfg.explosionScale = 10F;
        cfg.puddleCoverage = 0F;
        cfg.validate();
        // Each bound shows here: particle cap at least 200, cull distance at most 256, bloom level
        // at least 0, lighting radius at least 8, explosion scale at most 3 and puddle coverage at
        // least 0.05.
        assertEquals(200, cfg.particleCap);
        assertEquals(256, cfg.cullDistance);
        assertEquals(0, cfg.bloomLevel);
        assertEquals(8, cfg.lightingRadius);
        assertEquals(3F, cfg.explosionScale);
        assertEquals(0.05F, cfg.puddleCoverage);
    }

    @Test
    void nonFiniteFloatsFallBackToTheirDefaults() {
        ModConfig cfg = new ModConfig();
        cfg.wakeOpacity = Float.NaN;
        cfg.snowStormMultiplier = Float.POSITIVE_INFINITY;
        cfg.colorGradingStrength = Float.NEGATIVE_INFINITY;
        cfg.validate();
        // NaN and both infinities are not clamped; they are replaced by the defaults 0.7, 5.0 and
        // 0.5.
        assertEquals(0.7F, cfg.wakeOpacity);
        assertEquals(5.0F, cfg.snowStormMultiplier);
        assertEquals(0.5F, cfg.colorGradingStrength);
    }
}
