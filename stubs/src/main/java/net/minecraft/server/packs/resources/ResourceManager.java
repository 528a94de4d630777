package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/** Stand-in for Minecraft's ResourceManager: files under assets/<namespace>/ of a stack of packs, later packs on top. */
public class ResourceManager {
    private final List<PackResources> packs;

    public ResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            Path file = pack.root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(pack.packId(), file));
        }
        return Optional.empty();
    }

    /** Every file under assets/&lt;ns&gt;/&lt;directory&gt;/ whose id ("ns:directory/...") passes the filter; the top pack wins. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new HashMap<>();
        for (PackResources pack : packs) {
            Path assets = pack.root().resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                    Path dir = nsDir.resolve(directory);
                    if (!Files.isDirectory(dir)) continue;
                    String namespace = nsDir.getFileName().toString().replace("/", "");
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = nsDir.relativize(file).toString().replace('\\', '/');
                            Identifier id;
                            try {
                                id = Identifier.fromNamespaceAndPath(namespace, path);
                            } catch (IllegalArgumentException invalid) {
                                continue;
                            }
                            if (filter.test(id)) found.put(id, new Resource(pack.packId(), file));
                        }
                    }
                }
            } catch (IOException e) {
                // When listing a pack's files fails, this stub throws and ends the whole listing;
                // Minecraft logs the error and goes on.
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
