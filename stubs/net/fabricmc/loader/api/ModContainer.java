// Stand-in for Fabric Loader's ModContainer: one mod, its metadata and the roots it is loaded from.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();
}
