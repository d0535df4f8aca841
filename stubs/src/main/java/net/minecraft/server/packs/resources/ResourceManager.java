package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.server.packs.resources.ResourceManager: looks resources up by id. */
public interface ResourceManager {
    /** Reads "assets/<namespace>/<path>" from the class path (directories and jars). */
    ResourceManager CLASS_PATH = classPath("assets");

    /** Reads "<root>/<namespace>/<path>" from the class path: "assets" for the client's resources, "data" for the server's. */
    static ResourceManager classPath(String root) {
        // The game's manager serves the loaded resource packs, while this one reads straight from
        // the class path under a single root, so no resource pack can add files or replace them.
        return new ResourceManager() {
            private final ClassLoader loader = ResourceManager.class.getClassLoader();

            public Optional<Resource> getResource(Identifier id) {
                String path = root + "/" + id.getNamespace() + "/" + id.getPath();
                if (loader.getResource(path) == null) return Optional.empty();
                return Optional.of(new Resource(() -> {
                    InputStream in = loader.getResourceAsStream(path);
                    if (in == null) throw new FileNotFoundException(path);
                    return in;
                }));
            }

            public Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter) {
                Map<Identifier, Resource> out = new TreeMap<>();
                try {
                    for (URL url : Collections.list(loader.getResources(root))) {
                        Stream<String> names;
                        if (url.getProtocol().equals("file")) {
                            Path top = Path.of(url.toURI());
                            names = Files.walk(top).filter(Files::isRegularFile).map(p -> top.relativize(p).toString().replace('\\', '/')).toList().stream();
                        } else if (url.openConnection() instanceof JarURLConnection jar) {
                            names = jar.getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith(root + "/") && !n.endsWith("/")).map(n -> n.substring(root.length() + 1));
                        } else continue;
                        names.forEach(n -> {
                            int slash = n.indexOf('/');
                            if (slash < 0 || !n.startsWith(dir + "/", slash + 1)) return;
                            Identifier id = Identifier.fromNamespaceAndPath(n.substring(0, slash), n.substring(slash + 1));
                            if (filter.test(id)) getResource(id).ifPresent(r -> out.put(id, r));
                        });
                    }
                } catch (Exception e) {
                    return out;
                }
                return out;
            }
        };
    }

    Optional<Resource> getResource(Identifier id);

    Map<Identifier, Resource> listResources(String dir, Predicate<Identifier> filter);
}
