// Stand-in for Fabric Loader: every classpath root holding a fabric.mod.json is a mod; entrypoints are read from those
// files; the config folder is "config" under the working folder unless the system property fabric.configDir names one.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private List<Mod> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Paths.get(System.getProperty("fabric.configDir", "config"));
    }

    /**
     * Only mods whose fabric.mod.json is on the classpath are listed here, while Fabric Loader
     * also lists built-in mods such as minecraft, java and fabricloader.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return mods().stream().filter(mod -> mod.getMetadata().getId().equals(id)).<ModContainer>map(mod -> mod).findFirst();
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods());
    }

    /** Instantiates the classes the mods name under this entrypoint key, in classpath order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods()) {
            JsonElement list = mod.json.has("entrypoints") ? mod.json.getAsJsonObject("entrypoints").get(key) : null;
            if (list == null) {
                continue;
            }
            for (JsonElement entry : list.getAsJsonArray()) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of " + mod.getMetadata().getId(), e);
                }
            }
        }
        return entrypoints;
    }

    private synchronized List<Mod> mods() {
        if (mods == null) {
            List<Mod> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json"))) {
                    Path root = rootOf(url);
                    try (Reader reader = Files.newBufferedReader(root.resolve("fabric.mod.json"), StandardCharsets.UTF_8)) {
                        found.add(new Mod(JsonParser.parseReader(reader).getAsJsonObject(), root));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the mods on the classpath", e);
            }
            mods = found;
        }
        return mods;
    }

    private static Path rootOf(URL url) throws Exception {
        if ("jar".equals(url.getProtocol())) {
            String spec = url.toString();
            Path jar = Paths.get(new java.net.URI(spec.substring("jar:".length(), spec.indexOf("!/"))));
            try {
                return FileSystems.newFileSystem(jar).getPath("/");
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(java.net.URI.create("jar:" + jar.toUri())).getPath("/");
            }
        }
        return Paths.get(url.toURI()).getParent();
    }

    private static final class Mod implements ModContainer, ModMetadata {
        private final JsonObject json;
        private final Path root;

        Mod(JsonObject json, Path root) {
            this.json = json;
            this.root = root;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public List<Path> getRootPaths() {
            return List.of(root);
        }

        @Override
        public String getId() {
            return json.get("id").getAsString();
        }

        @Override
        public Version getVersion() {
            String version = json.get("version").getAsString();
            return () -> version;
        }
    }
}
