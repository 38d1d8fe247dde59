/*
 * Runs whole server sessions end to end. The mod is initialised once per class against a temporary
 * game directory. Each test builds a fresh world with three villagers and a player placed beside
 * the first one, starts a server on its own save directory, advances it with server.tick(), and
 * stops it afterwards. Tests act through the player (interactions, damage, commands) and check the
 * results through SmartVillagerManager's brains, the player's recorded chat and action-bar
 * messages, and the save file.
 */
package com.example.startermod;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.Example;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1408;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The game's events, fired by the host stand-in, reach the brains through the handlers StarterMod registers. */
class SapienceServerTest {
    @TempDir
    static Path game;
    /**
     * A fresh save directory per test, so one test's saved brains never load into another test's
     * server.
     */
    @TempDir
    Path save;
    private class_3218 world;
    private List<class_1646> villagers;
    private class_3222 player;
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() {
        // Set before onInitialize so the mod resolves its files under the temporary directory.
        System.setProperty("fabric.gameDir", game.toString());
        new StarterMod().onInitialize();
    }

    @BeforeEach
    void startServer() {
        world = new class_3218();
        // Asks for 3 villagers; the death test needs at least two, because villager 1 must witness
        // villager 0 dying.
        villagers = Example.buildVillage(world, 3);
        player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        world.method_8649(player);
        // Placed before the server starts, so the interaction tests find the player beside
        // villager 0 from the first tick.
        standBeside(villagers.get(0));
        server = start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private MinecraftServer start() {
        // Each call makes a new server on the same save directory, which is how the restart test
        // reloads what the stopped server wrote.
        MinecraftServer s = new MinecraftServer(save);
        s.addWorld(world);
        s.start();
        return s;
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The player stands a block and a half east of the villager, looking at it. */
    private void standBeside(class_1646 v) {
        player.setPosition(v.method_23317() + 1.5, v.method_23318(), v.method_23321());
        player.method_36456(90f);
    }

    private VillagerBrain brain(class_1646 v) {
        return SmartVillagerManager.getInstance().getBrain(v);
    }

    @Test
    void everyVillagerThinksEachTickAndOneThatThrowsIsBackedOff() {
        // This villager throws on every method_5942 call. The test expects the other villagers to
        // keep thinking, and this one's brain to end with no goal.
        class_1646 broken = new class_1646(world) {
            @Override
            public class_1408 method_5942() {
                throw new IllegalStateException("navigation lost");
            }
        };
        broken.setPosition(0.5, 64, 3.5);
        world.method_8649(broken);

        ticks(200);

        for (class_1646 v : villagers) {
            assertNotNull(brain(v).getCurrentGoal(), "each villager chose a goal");
            assertNotNull(v.method_5797(), "and wears its name");
        }
        assertNull(brain(broken).getCurrentGoal(), "the failing brain was reset and paused");
    }

    @Test
    void rightClickSneakClickAndGift() {
        class_1646 v = villagers.get(0);
        ticks(20);
        // A first interaction with empty hands is expected to send a chat hint that mentions
        // /villager.
        player.interact(v, class_1268.field_5808);
        assertTrue(player.chatMessages.stream().anyMatch(m -> m.contains("/villager")), "first-contact hint");

        // With method_5660(true) set, the same interaction is expected to be refused on the action
        // bar, because the villager does not know the player yet.
        player.method_5660(true);
        player.interact(v, class_1268.field_5808);
        assertTrue(player.actionBarMessages.stream().anyMatch(m -> m.contains("come along")), "a stranger will not follow");

        // The count is taken before the gift, so the check is relative: 3 bread given means bread
        // + 3 afterwards, whatever the villager already held.
        int bread = brain(v).getInventory().countItem(class_1802.field_8229);
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229, 3));
        player.interact(v, class_1268.field_5808);
        assertTrue(player.method_6047().method_7960(), "the gift used up the player's stack");
        assertEquals(bread + 3, brain(v).getInventory().countItem(class_1802.field_8229));
        assertTrue(brain(v).getSocialNetwork().get(player.method_5667()).getOverallDisposition() > 0);
    }

    @Test
    void aHitIsFeltAndADeathIsWitnessed() {
        class_1646 victim = villagers.get(0);
        ticks(40);
        // 2.0 damage leaves the villager alive but must produce the chat message and a grudge. The
        // 100 damage hit below kills it.
        victim.method_64397(world, new class_1282("player", player), 2.0f);
        assertTrue(player.chatMessages.stream().anyMatch(m -> m.contains("won't forget this")));
        assertTrue(brain(victim).getPsychologySystem().getGrudge(player.method_5667()) > 0);

        victim.method_64397(world, new class_1282("player", player), 100f);
        assertFalse(victim.method_5805());
        // After the death the manager holds no brain for the victim, while villager 1 records DIED
        // against the victim's UUID.
        assertNull(brain(victim), "the dead villager's brain is dropped");
        assertTrue(brain(villagers.get(1)).getKnowledge().knows(victim.method_5667(), KnowledgeSystem.Topic.DIED));
    }

    @Test
    void brainsSurviveARestartAndTheSessionStartsClean() throws Exception {
        class_1646 v = villagers.get(0);
        ticks(40);
        player.method_5660(true);
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229, 2));
        player.interact(v, class_1268.field_5808);
        VillagerBrain before = brain(v);
        String name = before.getVillagerName();
        float disposition = before.getSocialNetwork().get(player.method_5667()).getOverallDisposition();
        int memories = count(before.getMemoryBank().recallAboutEntity(player.method_5667()));

        // Stopping must write StarterMod.SAVE_FILE and drop the brains. A new server on the same
        // directory reloads them after one tick.
        server.stop();
        assertTrue(Files.exists(save.resolve(StarterMod.SAVE_FILE)));
        assertNull(brain(v), "the brains are dropped at the stop");
        server = start();
        ticks(1);

        VillagerBrain after = brain(v);
        // A different brain object with the same name, disposition (to within 1e-3) and memory
        // count shows the data came from the save file.
        assertNotSame(before, after);
        assertEquals(name, after.getVillagerName());
        assertEquals(disposition, after.getSocialNetwork().get(player.method_5667()).getOverallDisposition(), 1e-3);
        assertEquals(memories, count(after.getMemoryBank().recallAboutEntity(player.method_5667())));
        // Keeps the memory-count equality from passing trivially at zero.
        assertTrue(memories > 0);

        player.method_5660(false);
        player.chatMessages.clear();
        player.interact(v, class_1268.field_5808);
        // Hints belong to a session, so after the restart the first plain interaction shows the
        // /villager hint again.
        assertTrue(player.chatMessages.stream().anyMatch(m -> m.contains("/villager")), "hints start over");
    }

    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object ignored : items) n++;
        return n;
    }

    @Test
    void villagerCommandReadsTheVillagerInView() throws Exception {
        ticks(100);
        class_1646 v = villagers.get(0);
        standBeside(v);
        server.runCommand(player, "/villager");
        // The first chat line must name the villager in view; later lines report its goal and
        // hunger.
        assertTrue(player.chatMessages.get(0).contains(brain(v).displayName()));
        assertTrue(player.chatMessages.stream().anyMatch(m -> m.contains("Goal:")));
        assertTrue(player.chatMessages.stream().anyMatch(m -> m.contains("hunger")));

        player.chatMessages.clear();
        // Moves the player to a spot the test expects to be out of reading range, so the reply
        // must be exactly that one line.
        player.setPosition(30.5, 64, 30.5);
        server.runCommand(player, "/villager");
        assertEquals(List.of("§7No villager near enough to read."), player.chatMessages);
    }
}
