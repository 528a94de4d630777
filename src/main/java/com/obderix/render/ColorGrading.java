/*
 * Computes a slowly changing colour tint and saturation from the current dimension, sun angle and
 * weather, and uploads it with a strength value to a shader uniform buffer for a post effect. tick
 * updates the shared static colour state; bind writes that state into the current ring-buffer slot
 * and sets the uniform; endFrame rotates the ring only after a bind in that frame. reset restores
 * neutral colour, and close also frees the buffer.
 */
package com.obderix.render;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;

public final class ColorGrading {
	private static final Identifier EFFECT = Identifier.fromNamespaceAndPath("obderix", "color_grading");
	private static MappableRingBuffer uniforms;
	private static ClientLevel lastLevel;
	private static float red = 1f, green = 1f, blue = 1f, saturation = 1f;
	private static boolean used;

	private ColorGrading() {}

	public static Identifier effect() {
		ModConfig cfg = ModConfig.get();

		// The effect is off unless both switches are on, strength is above zero, a level exists
		// and shaders are inactive; the negated comparison also rejects a NaN strength.
		if (!cfg.masterEnabled
				|| !cfg.colorGrading
				|| !(cfg.colorGradingStrength > 0f)
				|| Minecraft.getInstance().level == null
				|| Compat.shadersActive()) return null;

		return EFFECT;
	}

	public static void tick(Minecraft mc) {
		if (mc.level == null || !mc.gameRenderer.mainCamera().isInitialized()) return;

		float targetRed = 1f, targetGreen = 1f, targetBlue = 1f, targetSaturation = 1.04f;

		if (mc.level.dimension().equals(Level.OVERWORLD)) {
			// Sun angle in degrees, converted to radians
			float sun = mc.gameRenderer.mainCamera().attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, 1f) * Mth.DEG_TO_RAD;
			float horizon = Mth.cos(sun);
			// Full warmth when the cosine is zero, fading linearly to none at magnitude 0.32; a
			// cosine of 0.16 gives 0.5.
			float golden = Mth.clamp(1f - Math.abs(horizon) / 0.32f, 0f, 1f);
			// Only negative cosines count, so a cosine of -0.25 gives 0.5 and -0.5 or lower gives
			// full night.
			float night = Mth.clamp(-horizon * 2f, 0f, 1f);
			// Rain is weighted at 0.65 while thunder counts fully, and the larger of the two wins.
			float weather = Math.max(mc.level.getRainLevel(1f) * 0.65f, mc.level.getThunderLevel(1f));

			targetRed += golden * 0.065f * (1f - weather) - night * 0.035f - weather * 0.025f;
			targetGreen += golden * 0.020f - night * 0.010f - weather * 0.010f;
			targetBlue += night * 0.060f + weather * 0.025f - golden * 0.045f * (1f - weather);
			targetSaturation -= night * 0.040f + weather * 0.055f;
		} else if (mc.level.dimension().equals(Level.NETHER)) {
			targetRed = 1.025f;
			targetBlue = 0.980f;
		} else {
			targetRed = 1.010f;
			targetBlue = 1.035f;
			targetSaturation = 0.980f;
		}

		// Jump straight to the target when the level changes, otherwise ease towards it
		float blend = lastLevel != mc.level ? 1f : 0.04f;
		lastLevel = mc.level;
		// With blend 0.04 each tick closes 4% of the gap: red at 1.0 aiming for 1.05 becomes
		// 1.002.
		red += (targetRed - red) * blend;
		green += (targetGreen - green) * blend;
		blue += (targetBlue - blue) * blend;
		saturation += (targetSaturation - saturation) * blend;
	}

	public static void bind(RenderPass pass) {
		if (uniforms == null) uniforms = new MappableRingBuffer(() -> "Wakes colour grading", 130, 32);

		// A strength of zero still uploads the uniform, so the bound shader reads defined values.
		float strength = effect() == null ? 0f : ModConfig.get().colorGradingStrength;

		try (var view = uniforms.currentBuffer().map(false, true)) {
			ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
			data.putFloat(red).putFloat(green).putFloat(blue).putFloat(saturation);
			data.putFloat(strength).putFloat(0.075f).putFloat(0.18f).putFloat(0f);
		}

		pass.setUniform("WakesGradeConfig", uniforms.currentBuffer().slice());
		used = true;
	}

	public static void endFrame() {
		// The ring advances only when a slot was written this frame.
		if (used && uniforms != null) uniforms.rotate();
		used = false;
	}

	public static void reset() {
		lastLevel = null;
		// With lastLevel cleared, the next tick snaps straight to its targets.
		red = green = blue = saturation = 1f;
		used = false;
	}

	public static void close() {
		if (uniforms != null) {
			uniforms.close();
			uniforms = null;
		}

		reset();
	}
}
