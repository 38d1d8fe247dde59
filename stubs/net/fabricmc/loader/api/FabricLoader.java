// Stand-in for the Fabric loader (net.fabricmc:fabric-loader), which no registry here serves.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The loader's view of the game's folders. The game folder is the system property fabric.gameDir, else the working folder. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Paths.get(System.getProperty("fabric.gameDir", "."));
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
