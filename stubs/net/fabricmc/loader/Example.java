// Stand-in for the host's part of a start (the Fabric loader launching a Minecraft server); not the mod's code.
package net.fabricmc.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1429;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Does what the loader and the game do: reads the "main" entrypoint from fabric.mod.json, creates
 * it and calls onInitialize(); then starts a server with a small village, runs it for a few in-game
 * minutes, lets a player talk to a villager, gift it, hit it and type /villager, and restarts the
 * server to read the same villager back.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("fabric.gameDir") == null) {
            System.setProperty("fabric.gameDir", "target/run");
        }
        loadMod();
        // The world is built anew on each run, so its save folder starts empty too.
        Path save = Path.of(System.getProperty("fabric.gameDir"), "world");
        if (Files.exists(save)) {
            try (Stream<Path> old = Files.walk(save)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        class_3218 world = new class_3218();
        List<class_1646> villagers = buildVillage(world, 4);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Steve"));
        player.setPosition(2.5, 64, 2.5);
        world.method_8649(player);

        MinecraftServer server = new MinecraftServer(save);
        server.addWorld(world);
        server.start();
        for (int minute = 1; minute <= 3; minute++) {
            for (int t = 0; t < 1200; t++) server.tick();
            System.out.println("[game] minute " + minute + ", said above heads: " + bubbles(world));
            for (class_1646 v : villagers) {
                if (!v.method_5805()) continue;
                class_1799 held = v.method_6047();
                System.out.println("  " + label(v) + " at " + v.method_24515().method_23854()
                        + (held.method_7960() ? "" : ", holding " + held.method_7964().getString()));
            }
        }
        class_1646 friend = villagers.get(0);
        step(server, player, friend, "right-clicks " + label(friend), () -> player.interact(friend, class_1268.field_5808));
        player.method_5660(true);
        step(server, player, friend, "sneak-clicks " + label(friend), () -> player.interact(friend, class_1268.field_5808));
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229, 3));
        step(server, player, friend, "gives bread to " + label(friend), () -> player.interact(friend, class_1268.field_5808));
        player.method_5660(false);
        step(server, player, friend, "hits " + label(friend),
                () -> friend.method_64397(world, new class_1282("player", player), 2.0f));
        step(server, player, friend, "types /villager", () -> server.runCommand(player, "/villager"));

        server.stop();
        System.out.println("[game] server stopped; starting again");
        MinecraftServer restarted = new MinecraftServer(save);
        restarted.addWorld(world);
        restarted.start();
        step(restarted, player, friend, "types /villager after the restart", () -> restarted.runCommand(player, "/villager"));
        restarted.stop();
    }

    static void loadMod() throws Exception {
        JsonObject mod;
        try (InputStream in = Example.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the first entry of the main array is run, and only when it is a plain string; the
        // Fabric loader creates and initializes every listed main entrypoint and also accepts
        // entries written as objects with an adapter and a value.
        String main = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        System.out.println("[loader] loading " + mod.get("name").getAsString() + " " + mod.get("version").getAsString()
                + ", entrypoint " + main);
        // The named class is built through its no-argument constructor only; the Fabric loader's
        // default adapter also accepts Class::field and Class::method references, which
        // Class.forName cannot resolve here.
        ModInitializer entry = (ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance();
        entry.onInitialize();
    }

    /**
     * A village around (0, 64, 0) on endless flat ground (bedrock, two dirt, grass, as the game's flat worlds):
     * trees, stone, a wheat field, a bed, a crafting table, animals and villagers.
     */
    public static List<class_1646> buildVillage(class_3218 world, int villagerCount) {
        world.setGround(60, class_2246.field_9987.method_9564());
        world.setGround(61, class_2246.field_10566.method_9564());
        world.setGround(62, class_2246.field_10566.method_9564());
        world.setGround(63, class_2246.field_10219.method_9564());
        for (int[] tree : new int[][]{{12, -10}, {15, -6}, {-14, 11}}) world.growTree(new class_2338(tree[0], 64, tree[1]));
        for (int x = -20; x <= -15; x++) {
            for (int z = -20; z <= -15; z++) {
                for (int y = 64; y < 67; y++) world.method_8501(new class_2338(x, y, z), class_2246.field_10340.method_9564());
            }
        }
        for (int x = 6; x <= 10; x++) {
            for (int z = 6; z <= 10; z++) {
                world.method_8501(new class_2338(x, 63, z), class_2246.field_10362.method_9564());
                world.method_8501(new class_2338(x, 64, z), ((class_2302) class_2246.field_10293).method_9828(7));
            }
        }
        world.method_8501(new class_2338(-4, 64, 4), class_2246.field_10069.method_9564());
        world.method_8501(new class_2338(-4, 64, -4), class_2246.field_9980.method_9564());
        for (class_1299<? extends class_1429> type : List.of(class_1299.field_6085, class_1299.field_6115)) {
            class_1429 animal = new class_1429(type, world);
            animal.setPosition(-8.5, 64, 12.5);
            world.method_8649(animal);
        }
        List<class_1646> villagers = new ArrayList<>();
        for (int i = 0; i < villagerCount; i++) {
            class_1646 v = new class_1646(world);
            v.setUuid(new UUID(0x5A9L * (i + 1), i + 1));
            v.setPosition(i * 2 - 3 + 0.5, 64, 0.5);
            world.method_8649(v);
            villagers.add(v);
        }
        return villagers;
    }

    private interface Action {
        Object run() throws Exception;
    }

    /** The player walks up to the villager and acts, the world runs on for a second, and what the player was told is printed. */
    private static void step(MinecraftServer server, class_3222 player, class_1646 villager, String what, Action action)
            throws Exception {
        player.chatMessages.clear();
        player.actionBarMessages.clear();
        player.setPosition(villager.method_23317() + 1.5, villager.method_23318(), villager.method_23321());
        double dx = villager.method_23317() - player.method_23317(), dz = villager.method_23321() - player.method_23321();
        double dy = villager.method_23320() - player.method_23320();
        player.method_36456((float) -Math.toDegrees(Math.atan2(dx, dz)));
        player.setPitch((float) -Math.toDegrees(Math.asin(dy / Math.sqrt(dx * dx + dy * dy + dz * dz))));
        System.out.println("[game] Steve " + what);
        action.run();
        for (int t = 0; t < 20; t++) server.tick();
        for (String m : player.chatMessages) System.out.println("  chat: " + m);
        for (String m : player.actionBarMessages) System.out.println("  action bar: " + m);
    }

    private static String label(class_1297 e) {
        return e.method_5797() != null ? e.method_5797().getString() : "a villager";
    }

    /** The floating text lines above villagers' heads. */
    static List<String> bubbles(class_3218 world) {
        List<String> lines = new ArrayList<>();
        for (class_1297 e : world.getEntities()) {
            if (e instanceof class_8113.class_8123 d && d.getText() != null) lines.add(d.getText().getString());
        }
        return lines;
    }
}
