/*
 * Loads connected-texture rules from JSON files under each namespace's ctm folder on the given
 * executor, and yields at most one rule per target sprite. parseAll gates loading by config, ranks
 * packs by their listing order, and parses each file through parse. It then resolves conflicts: a
 * pack rule beats a built-in rule, and between rules of the same kind the file from the
 * later-listed pack wins.
 */
package com.obderix.ctm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;
import com.obderix.core.ObdeRixClient;

import java.io.BufferedReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads connected-texture rules ({@code assets/<ns>/ctm/*.json}) during the normal resource reload.
 */
public final class CtmLoader {
    private static final String BUILTIN_NAMESPACE = "obderix";

    /**
     * Priority is the source pack's index in listPacks order, or -1 when its pack id is not in
     * that list.
     */
    private record LoadedRule(CtmRule rule, Identifier file, int priority) {}

    private CtmLoader() {}

    public static CompletableFuture<Map<Identifier, CtmRule>> load(
            PreparableReloadListener.SharedState state, Executor executor) {
        ResourceManager manager = state.resourceManager();
        // The resource manager is read from the shared state before the async parse starts.
        return CompletableFuture.supplyAsync(() -> parseAll(manager), executor);
    }

    private static Map<Identifier, CtmRule> parseAll(ResourceManager manager) {
        ModConfig cfg = ModConfig.get();
        // Built-in rules need both the config switch and Compat's permission.
        boolean builtinAllowed = cfg.ctmBuiltin && Compat.builtinCtmAllowed();
        boolean packsAllowed = cfg.ctmResourcePacks;
        if (!builtinAllowed && !packsAllowed) {
            return Map.of();
        }
        // Checks Compat alone, so the notice is logged even when the built-in config switch is
        // already off.
        if (!Compat.builtinCtmAllowed()) {
            ObdeRixClient.LOGGER.info("Continuity detected: built-in connected textures are disabled");
        }

        Map<String, Integer> packPriority = new HashMap<>();
        manager.listPacks()
                .forEachOrdered(pack -> packPriority.put(pack.packId(), packPriority.size()));
        Map<Identifier, LoadedRule> selected = new HashMap<>();
        Map<Identifier, Resource> found = manager.listResources("ctm", id -> id.getPath().endsWith(".json"));
        // Sorting by identifier string fixes the visit order, so an equal-priority tie always
        // keeps the alphabetically first file.
        for (Map.Entry<Identifier, Resource> entry : found.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)))
                .toList()) {
            CtmRule rule = parse(entry.getKey(), entry.getValue());
            // Drops unparsable files and rules whose kind, built-in or pack, is disabled.
            if (rule == null || (rule.builtin() ? !builtinAllowed : !packsAllowed)) continue;
            LoadedRule candidate = new LoadedRule(rule, entry.getKey(), packPriority.getOrDefault(entry.getValue().sourcePackId(), -1));
            LoadedRule previous = selected.get(rule.sprite());
            // If the previous rule is built-in and the candidate is from a pack, the candidate
            // replaces it; in the reverse case the previous rule stays. With two pack rules at
            // priorities 1 and 3, the one at 3 wins; at equal priority, the first one stays.
            boolean replace = previous == null
                    || previous.rule().builtin() && !rule.builtin()
                    || previous.rule().builtin() == rule.builtin()
                            && candidate.priority() > previous.priority();
            // Only conflicts between rules of the same kind are logged; a pack silently overriding
            // a built-in rule is expected.
            if (previous != null && previous.rule().builtin() == rule.builtin()) {
                ObdeRixClient.LOGGER.warn(
                        "Conflicting CTM rules {} and {} for {}; using {}",
                        previous.file(), candidate.file(), rule.sprite(),
                        replace ? candidate.file() : previous.file());
            }
            if (replace) selected.put(rule.sprite(), candidate);
        }
        Map<Identifier, CtmRule> rules = new HashMap<>();
        selected.forEach((sprite, candidate) -> rules.put(sprite, candidate.rule()));
        ObdeRixClient.LOGGER.info("Loaded {} connected-texture rules", rules.size());
        return rules;
    }

    private static CtmRule parse(Identifier file, Resource resource) {
        try (BufferedReader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // An absent method counts as compact; any other method rejects the whole file.
            String method = json.has("method") ? json.get("method").getAsString() : "compact";
            if (!method.equals("compact")) {
                ObdeRixClient.LOGGER.warn(
                        "CTM rule {} uses unsupported method '{}'", file, method);
                return null;
            }
            // A missing sprite or tiles key, or a wrong JSON type, throws here and is handled by
            // the catch below.
            Identifier sprite = Identifier.parse(json.get("sprite").getAsString());
            JsonArray tileArray = json.getAsJsonArray("tiles");
            if (tileArray.size() != CtmRule.TILE_COUNT) {
                ObdeRixClient.LOGGER.warn("CTM rule {} needs exactly {} tiles", file, CtmRule.TILE_COUNT);
                return null;
            }
            Identifier[] tiles = new Identifier[CtmRule.TILE_COUNT];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = Identifier.parse(tileArray.get(i).getAsString());
            }
            String connect = json.has("connect") ? json.get("connect").getAsString() : "block";
            if (!connect.equals("block") && !connect.equals("state")) {
                ObdeRixClient.LOGGER.warn("CTM rule {} uses unsupported connection mode '{}'", file, connect);
                return null;
            }
            // Connect mode "state" sets sameState; the default "block" leaves it false.
            boolean sameState = connect.equals("state");
            // Built-in status comes from the file's namespace, not from the pack it came from.
            return new CtmRule(sprite, tiles, sameState, file.getNamespace().equals(BUILTIN_NAMESPACE));
        } catch (Exception e) {
            ObdeRixClient.LOGGER.warn("Failed to read CTM rule {}: {}", file, e.toString());
            return null;
        }
    }
}
