// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The server: its worlds, its save folder and its commands. start(), tick() and stop() fire the
 * Fabric events as the host does.
 */
public class MinecraftServer {
    private final Path saveDir;
    private final List<class_3218> worlds = new ArrayList<>();
    private CommandDispatcher<class_2168> commands;

    public MinecraftServer(Path saveDir) {
        this.saveDir = saveDir;
    }

    public class_3218 addWorld(class_3218 world) {
        worlds.add(world);
        return world;
    }

    /** getSavePath. */
    public Path method_27050(class_5218 path) {
        return saveDir.resolve(path.method_27423()).normalize();
    }

    public void start() {
        commands = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157() { },
                class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One server tick: each world ticks (and fires its end-of-world-tick event). */
    public void tick() {
        for (class_3218 world : worlds) world.tick();
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** A player types a command, e.g. "/villager". */
    public int runCommand(class_3222 player, String command) throws CommandSyntaxException {
        return commands.execute(command.startsWith("/") ? command.substring(1) : command, new class_2168(player));
    }
}
