// Stand-in for the Fabric loader: one loaded mod, or the game itself.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    /** The folders (or jar roots) that hold the mod's classes and resources. */
    List<Path> getRootPaths();
}
