// Stand-in for Minecraft's resource and data pack listing (not served by Maven Central): class-path
// folders and jars play the part of the packs.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class ResourceScan {
    private ResourceScan() {}

    /** Every copy of one resource on the class path, in class-path order. */
    public static java.util.List<URL> copies(String name) {
        try {
            return java.util.Collections.list(ResourceScan.class.getClassLoader().getResources(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every {@code <root>/<namespace>/<folder>/...<suffix>} on the class path, keyed by
     * {@code namespace/relative-path} (the path under the folder, suffix included).
     */
    public static Map<String, URL> list(String root, String folder, String suffix) {
        Map<String, URL> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = ResourceScan.class.getClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("jar")) {
                    String prefix = root + "/";
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream().forEach(e -> {
                        String name = e.getName();
                        if (e.isDirectory() || !name.startsWith(prefix) || !name.endsWith(suffix)) return;
                        String rest = name.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        if (slash < 0 || !rest.startsWith(folder + "/", slash + 1)) return;
                        String key = rest.substring(0, slash) + "/" + rest.substring(slash + folder.length() + 2);
                        // The first class-path copy of a key is kept, whereas in Minecraft a pack
                        // placed later in the pack order overrides the same path from earlier
                        // ones.
                        out.putIfAbsent(key, ResourceScan.class.getClassLoader().getResource(name));
                    });
                } else {
                    Path base = Paths.get(url.toURI());
                    try (Stream<Path> namespaces = Files.list(base)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path dir = ns.resolve(folder);
                            if (!Files.isDirectory(dir)) continue;
                            try (Stream<Path> files = Files.walk(dir)) {
                                files.filter(f -> f.toString().endsWith(suffix) && Files.isRegularFile(f)).forEach(f -> {
                                    String rel = dir.relativize(f).toString().replace('\\', '/');
                                    try {
                                        out.putIfAbsent(ns.getFileName() + "/" + rel, f.toUri().toURL());
                                    } catch (IOException ex) {
                                        throw new UncheckedIOException(ex);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
