// Stand-in for Forge Mod Loader: not served by any registry reached here.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game folder, which the launcher sets, and the config folder under it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Stand-in only: the launcher's choice of game folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
