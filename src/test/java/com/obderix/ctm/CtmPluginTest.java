/*
 * Runs the connected-texture path end to end with two test resource packs, early and late, stacked
 * over the client's own packs. The first test meshes a glass wall and reads the sprite names of a
 * block's north quarters, then turns rule sources off, first through the config screen and then by
 * registering a mod named continuity; the finally block undoes all of this and reloads. The second
 * test calls the rule loader directly, capturing System.err to check the warning for each rejected
 * rule file and for the conflict, and to see which pack's rule wins.
 */
package com.obderix.ctm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ConfigScreens;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.YACLScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CtmPluginTest {
    private static final Identifier GLASS = Identifier.parse("minecraft:block/glass");

    @Test
    @SuppressWarnings("unchecked")
    void glassWallUsesTheConnectedTilesOfTheWinningRule() throws Exception {
        // The camera stands in front of the wall, which spans x -2 to 2, y 64 to 66 at z 3, so the
        // wall's north faces point toward it.
        ClientLevel level = Scenes.level(new Vec3(0, 65, -4), 0, 0);
        Scenes.fill(level, -2, 64, 3, 2, 66, 3, Blocks.GLASS.defaultBlockState());
        Minecraft mc = Minecraft.getInstance();
        ResourceManager original = mc.getResourceManager();
        try {
            // early and late are placed above the client's packs, with late on top.
            mc.setResourceManager(stack(original.listPacks(), pack("early"), pack("late")));
            mc.reloadResourcePacks();
            // Block (-2, 64) is the wall's bottom west end. Its north face pairs u 0 with the east
            // neighbour and v 0 with the one above, so its quarters get compact tiles 1 (east, up
            // and diagonal are glass), 3 (only up), 2 (only east, grass below) and 0, which the
            // late pack's list maps to glass_3, glass_1, glass_2 and glass_4.
            assertEquals(tiles(3, 1, 2, 4), north(mc, level, -2, 64), "corner: the later pack's tiles 1, 3, 2, 0");
            // The middle block has glass on every side and diagonal, so each quarter is tile 1,
            // which the late pack draws with glass_3.
            assertEquals(tiles(3, 3, 3, 3), north(mc, level, 0, 65), "inner face: tile 1, all connected");
            // Sets the option at category 12, index 1 to false and saves; afterwards tile 1 is
            // drawn with glass_1, the built-in rule's sprite.
            YACLScreen screen = (YACLScreen) ConfigScreens.create(null);
            ((Option<Boolean>) screen.config().categories().get(12).options().get(1)).requestSet(false);
            screen.save();
            assertEquals(tiles(1, 1, 1, 1), north(mc, level, 0, 65), "pack rules off: the built-in rule");
            // Once a mod named continuity is registered, Compat.builtinCtmAllowed turns false, and
            // after the reload the block keeps its single plain glass quad.
            FabricLoaderImpl.INSTANCE.addMod("continuity");
            mc.reloadResourcePacks();
            assertEquals(List.of(GLASS.toString()), north(mc, level, 0, 65), "built-in rules off with Continuity");
        } finally {
            // The fake mod, the settings and the original resource manager are restored before the
            // final reload, so later tests mesh with the normal rules.
            FabricLoaderImpl.INSTANCE.removeMod("continuity");
            Scenes.defaults();
            mc.setResourceManager(original);
            mc.reloadResourcePacks();
        }
    }

    @Test
    void loaderSkipsBadRulesWithAWarningAndPrefersPackRules() throws Exception {
        Scenes.client();
        Scenes.defaults();
        ResourceManager original = Minecraft.getInstance().getResourceManager();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The print stream flushes automatically, so every warning is in the buffer before the
        // checks read it.
        System.setErr(new PrintStream(log, true));
        try {
            Map<Identifier, CtmRule> rules = load(stack(original.listPacks(), pack("early"), pack("late")));
            // The bad method, bad count and bad connection files give no entry; only glass
            // remains.
            assertEquals(List.of(GLASS), List.copyOf(rules.keySet()), "bad rules skipped");
            // Both packs define glass; late, stacked on top, wins, and its first tile is glass_4.
            assertEquals("obderix:block/ctm/glass_4", rules.get(GLASS).tiles()[0].toString(), "the later pack wins");
            assertTrue(rules.get(GLASS).sameState());
            for (String warning : List.of("bad_method.json uses unsupported method 'random'",
                    "bad_count.json needs exactly 5", "bad_connect.json uses unsupported connection mode 'tag'",
                    "Conflicting CTM rules")) {
                assertTrue(log.toString().contains(warning), warning);
            }
            PackResources[] mod = original.listPacks().toArray(PackResources[]::new);
            // Here early sits below the client's own packs, yet its rule still replaces the
            // built-in one and is not marked built-in.
            CtmRule packOverBuiltin = load(stack(Stream.of(pack("early")), mod)).get(GLASS);
            assertEquals("obderix:block/ctm/glass_1", packOverBuiltin.tiles()[0].toString(), "an earlier pack over built-in");
            assertFalse(packOverBuiltin.builtin());
        } finally {
            System.setErr(err);
        }
    }

    private static Map<Identifier, CtmRule> load(ResourceManager manager) {
        // Runnable::run runs any task the loader hands to the executor on the calling thread.
        return CtmLoader.load(new PreparableReloadListener.SharedState(manager), Runnable::run).join();
    }

    private static ResourceManager stack(Stream<PackResources> below, PackResources... above) {
        // The stack holds the packs of below first, then the packs of above in the order given.
        return new ResourceManager(Stream.concat(below, Stream.of(above)).toList());
    }

    private static PackResources pack(String name) throws Exception {
        // Test packs are read from the ctmpacks folder on the test classpath.
        return new PackResources(name, Path.of(CtmPluginTest.class.getResource("/ctmpacks/" + name).toURI()));
    }

    private static List<String> tiles(int... tiles) {
        // Expected sprite names glass_N for the given suffixes, in quarter order.
        return Arrays.stream(tiles).mapToObj(tile -> "obderix:block/ctm/glass_" + tile).toList();
    }

    private static List<String> north(Minecraft mc, ClientLevel level, int x, int y) {
        // Meshes only the wall block at z 3 and keeps its north-facing quads, in the order the
        // model emitted them.
        return mc.getModelManager().meshBlock(level, new BlockPos(x, y, 3)).stream()
                .filter(quad -> quad.direction() == Direction.NORTH)
                .map(quad -> quad.materialInfo().sprite().contents().name().toString()).toList();
    }
}
