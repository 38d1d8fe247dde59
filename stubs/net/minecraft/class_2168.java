// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ServerCommandSource: who typed a command. */
public class class_2168 {
    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.player = player;
    }

    /** getPlayer: the player who typed it, or null for the console. */
    public class_3222 method_44023() {
        return player;
    }
}
