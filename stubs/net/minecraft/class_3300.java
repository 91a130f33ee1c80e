// Stand-in for Minecraft's ResourceManager (class_3300): the assets/ folders of every classpath root, as one resource pack.
package net.minecraft;

import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_3300 {
    /** assets/<namespace>/<path> of the first root that has it. */
    public Optional<class_3298> method_14486(class_2960 id) {
        // Minecraft takes a file from the highest-priority pack that has it, but this stub takes
        // it from the first classpath root in the class loader's order; method_14488 likewise
        // keeps the first file it finds for each id.
        for (Path assets : assetRoots()) {
            Path file = assets.resolve(id.method_12836()).resolve(id.method_12832());
            if (Files.isRegularFile(file)) {
                return Optional.of(new class_3298(file));
            }
        }
        return Optional.empty();
    }

    /** Every file under assets/<namespace>/<folder>/ whose id the filter accepts. */
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new LinkedHashMap<>();
        for (Path assets : assetRoots()) {
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path dir = namespace.resolve(folder);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String path = folder + "/" + dir.relativize(file).toString().replace('\\', '/');
                            class_2960 id = class_2960.method_60655(namespace.getFileName().toString().replace("/", ""), path);
                            if (filter.test(id)) {
                                found.putIfAbsent(id, new class_3298(file));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot list " + assets, e);
            }
        }
        return found;
    }

    static List<Path> assetRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets"))) {
                if ("jar".equals(url.getProtocol())) {
                    String spec = url.toString();
                    Path jar = Paths.get(new java.net.URI(spec.substring("jar:".length(), spec.indexOf("!/"))));
                    try {
                        roots.add(FileSystems.newFileSystem(jar).getPath("/assets"));
                    } catch (FileSystemAlreadyExistsException e) {
                        roots.add(FileSystems.getFileSystem(java.net.URI.create("jar:" + jar.toUri())).getPath("/assets"));
                    }
                } else {
                    roots.add(Paths.get(url.toURI()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot find the assets on the classpath", e);
        }
        return roots;
    }
}
