/*
 * Opens the config screen through the ModMenu entrypoint and checks that its title, each category,
 * each option and each description line resolve to translated text. It then sets two options
 * through the screen, one of them out of range, saves, and reads the written file back to see the
 * clamped value, the kept value and the indented layout. Saving those settings must not reload
 * resources, while turning the built-in connected textures off must reload them exactly once.
 * Settings are reset to defaults before and after.
 */
package com.obderix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obderix.Scenes;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.YACLScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ConfigScreensTest {
    @Test
    @SuppressWarnings("unchecked")
    void modMenuScreenIsLabelledAndSavesValidatedSettings() throws Exception {
        Minecraft mc = Scenes.client();
        Scenes.defaults();
        try {
            // getFirst takes the first registered modmenu entrypoint; the screen it builds is cast
            // to YACLScreen to reach the config model behind it.
            ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).getFirst();
            YetAnotherConfigLib lib = ((YACLScreen) api.getModConfigScreenFactory().create(null)).config();
            assertLabelled(lib.title());
            for (ConfigCategory category : lib.categories()) {
                assertLabelled(category.name());
                for (Option<?> option : category.options()) {
                    assertLabelled(option.name());
                    // Descriptions are optional, so only the ones present are checked, line by
                    // line.
                    if (option.description() != null) option.description().text().forEach(ConfigScreensTest::assertLabelled);
                }
            }
            // Taken before any save so both later reload checks compare against the same starting
            // count.
            int reloads = mc.resourceReloads();
            ((Option<Integer>) option(lib, "rain.radius")).requestSet(999);
            ((Option<Float>) option(lib, "wakes.opacity")).requestSet(0.3F);
            lib.save();
            String text = Files.readString(Path.of("config", "obderix.json"));
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // 999 was requested but 48 was written, so the rain radius is clamped before saving.
            assertEquals(48, json.get("rainRadius").getAsInt());
            assertEquals(0.3F, json.get("wakeOpacity").getAsFloat());
            // Pretty printing puts each key on its own line, indented by two spaces.
            assertTrue(text.contains("\n  \"rainRadius\": 48"), "pretty printed");
            // Saving the rain radius and wake opacity did not trigger a resource reload.
            assertEquals(reloads, mc.resourceReloads());
            ((Option<Boolean>) option(lib, "ctm.builtin")).requestSet(false);
            lib.save();
            // Turning the built-in connected textures off makes this save reload resources exactly
            // once.
            assertEquals(reloads + 1, mc.resourceReloads());
        } finally {
            Scenes.defaults();
        }
    }

    private static void assertLabelled(Component text) {
        // Component.translatable falls back to its key when no translation exists, so text that
        // still starts with the key prefix means a missing lang entry.
        assertTrue(!text.getString().startsWith("obderix.config."), "no lang entry for " + text.getString());
    }

    private static Option<?> option(YetAnotherConfigLib lib, String key) {
        String label = Component.translatable("obderix.config." + key).getString();
        // Guards the lookup below, which matches options by their translated label.
        assertNotEquals("obderix.config." + key, label);
        // Searches all categories for an option with this label; the first match is used, and no
        // match throws.
        return lib.categories().stream().flatMap(c -> c.options().stream())
                .filter(o -> o.name().getString().equals(label)).findFirst().orElseThrow();
    }
}
