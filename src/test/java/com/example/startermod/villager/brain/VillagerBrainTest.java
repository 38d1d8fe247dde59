/*
 * Drives single brains tick by tick in a test world and checks goal choice, forced sleep, fleeing
 * out of combat, a timed weighing, an escort ending at dusk, a won fight, and building state
 * surviving toNbt and fromNbt. On each tick the world advances first and then the brain. Most
 * tests share the world field and the loneVillager setup, which also fills the player field, so
 * loneVillager must run before player is used. The debug methods put a brain straight into a
 * state, so a test need not wait for the planner to reach it.
 */
package com.example.startermod.villager.brain;

import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.Example;
import net.minecraft.class_1282;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class VillagerBrainTest {

    @Test
    void brainLivesAMinuteInASmallWorldAndChoosesGoals() {
        class_3218 world = new class_3218();
        // buildVillage is asked for one villager and the first entity of its list is used.
        class_1646 villager = Example.buildVillage(world, 1).get(0);
        class_3222 player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPosition(6.5, 64, 6.5);
        world.method_8649(player);
        VillagerBrain brain = new VillagerBrain(villager);

        Set<Goal.Type> chosen = EnumSet.noneOf(Goal.Type.class);
        // 1200 ticks is the minute of the test name, at 20 ticks a second.
        for (int t = 0; t < 1200; t++) {
            world.tick();
            brain.tick();
            // A goal held on any tick is recorded, so even one that lasts a few ticks counts.
            if (brain.getCurrentGoal() != null) chosen.add(brain.getCurrentGoal().getType());
        }

        assertFalse(chosen.isEmpty(), "a goal was chosen");
        assertNotNull(brain.getVillagerName());
        assertFalse(brain.getLastGoalScores().isEmpty(), "the planner scored its options");
        assertTrue(villager.method_5805());
    }

    private final class_3218 world = new class_3218();
    private class_3222 player;

    /** A villager on open ground 20 blocks from the bedless origin, with a player two blocks off. */
    private class_1646 loneVillager() {
        // Ground at y 63 gives the entities placed at y 64 something to stand on.
        world.setGround(63, class_2246.field_10340.method_9564());
        class_1646 v = new class_1646(world);
        v.setPosition(20.5, 64, 0.5);
        world.method_8649(v);
        player = new class_3222(world, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPosition(22.5, 64, 0.5);
        world.method_8649(player);
        return v;
    }

    /** Anxious through and through: bravery well under every courage threshold. */
    private static Personality timid() {
        class_2487 timid = new class_2487();
        // Only two traits are set; every other trait takes whatever fromNbt gives a missing key.
        timid.method_10548("neuroticism", 1f);
        timid.method_10548("qBravery", 0f);
        return Personality.fromNbt(timid);
    }

    /**
     * World before brain on each tick, the same order as the first test.
     */
    private void ticks(VillagerBrain brain, int n) {
        for (int t = 0; t < n; t++) {
            world.tick();
            brain.tick();
        }
    }

    @Test
    void aForcedGroundSleeperStaysAsleep() {
        class_1646 v = loneVillager();
        world.setTimeOfDay(14000);
        VillagerBrain brain = new VillagerBrain(v);
        brain.debugForceGroundSleep();
        // Sleep is checked after 120 ticks and again 400 ticks later, so a sleeper that woke in
        // between would fail.
        ticks(brain, 120);
        assertTrue(v.method_6113());
        ticks(brain, 400);
        assertTrue(v.method_6113());
        assertEquals(Goal.Type.SLEEP, brain.getCurrentGoal().getType());
    }

    @Test
    void aWoundedFighterWhoFleesLeavesTheFight() {
        class_1646 v = loneVillager();
        VillagerBrain brain = new VillagerBrain(v, timid());
        ticks(brain, 20);
        // Combat and full fear are both in place before the 8 damage, so onDamaged meets a
        // frightened, timid fighter; the 20 ticks after give the brain time to leave combat and
        // take FLEE_DANGER.
        brain.getCombatSystem().enterCombat(player);
        brain.getEmotionState().trigger(Emotion.FEAR, 1f);

        brain.onDamaged(new class_1282("player", player), 8f);
        ticks(brain, 20);

        assertFalse(brain.getCombatSystem().isInCombat());
        assertEquals(Goal.Type.FLEE_DANGER, brain.getCurrentGoal().getType());
    }

    @Test
    void aWeighingThatRunsOutSettlesAndNarratesItsChoice() {
        class_1646 v = loneVillager();
        v.setUuid(new UUID(0L, 1L));
        VillagerBrain brain = new VillagerBrain(v);
        brain.getNeedSystem().satisfy(NeedType.HUNGER, 1f);
        // The player waits out of earshot, so no early line leaves a speech cooldown running.
        player.setPosition(20.5, 64, 40.5);
        ticks(brain, 40);
        player.setPosition(22.5, 64, 0.5);
        // The sound count is taken after the player is back two blocks away, so only lines spoken
        // from here on count.
        int sounds = world.sounds.size();

        brain.debugForceWeigh(Goal.Type.FARM, Goal.Type.BUILD);
        // The wait is 20 ticks plus 0 to 7 taken from the UUID hash; with the UUID fixed above,
        // that extra is the same on every run.
        ticks(brain, 20 + (v.method_5667().hashCode() & 7));

        assertFalse(brain.debugIsWeighing());
        assertEquals(sounds + 1, world.sounds.size(), "the settled choice is said aloud");
    }

    @Test
    void aTimidEscortHeadsHomeWhenTheDayCycleSaysNight() {
        class_1646 v = loneVillager();
        VillagerBrain brain = new VillagerBrain(v, timid());
        brain.getNeedSystem().satisfy(NeedType.HUNGER, 1f);
        // Twenty positive interactions of 0.2 build up the relationship before the sneak
        // interaction, after which the villager is expected to follow.
        for (int i = 0; i < 20; i++) brain.getSocialNetwork().getOrCreate(player.method_5667()).onPositiveInteraction(0.2f);
        ticks(brain, 20);
        brain.onSneakInteract(player);
        assertTrue(brain.isFollowing());

        // The clock was set forward (a slept night, /time set): dusk falls though few ticks have run.
        world.setTimeOfDay(13000);
        // Forty ticks give the brain time to read the new time of day and end the escort.
        ticks(brain, 40);

        assertFalse(brain.isFollowing());
    }

    @Test
    void aWonFightFinishesTheGoalWithPride() {
        class_1646 v = loneVillager();
        VillagerBrain brain = new VillagerBrain(v);
        class_1588 zombie = new class_1588(world);
        zombie.setPosition(24.5, 64, 0.5);
        world.method_8649(zombie);
        ticks(brain, 20);
        brain.getCombatSystem().enterCombat(zombie);
        ticks(brain, 20);
        assertEquals(Goal.Type.FIGHT, brain.getCurrentGoal().getType());
        // Pride is read before the kill, so the later check measures only the rise the win brings.
        float pride = brain.getPsychologySystem().getPride();

        // The opponent takes 100 through method_64397; two ticks later the goal must be gone or no
        // longer FIGHT.
        zombie.method_64397(world, new class_1282("player", player), 100f);
        ticks(brain, 2);

        assertTrue(brain.getCurrentGoal() == null || brain.getCurrentGoal().getType() != Goal.Type.FIGHT, "the won fight is done");
        assertTrue(brain.getPsychologySystem().getPride() > pride, "the win is felt as pride");
    }

    @Test
    void aBuilderRemembersWhatItBuiltAcrossASave() {
        class_1646 v = loneVillager();
        VillagerBrain brain = new VillagerBrain(v);
        brain.getInventory().addItem(new class_1799(class_1802.field_20412, 64));
        // The loop stops at the first tick with a finished structure, or after 20000 ticks, the
        // same number passed to debugForceBuild.
        brain.debugForceBuild(20000);
        for (int t = 0; t < 20000 && brain.getBuildingSystem().getBuiltStructures().isEmpty(); t++) ticks(brain, 1);
        // copyOf takes a snapshot, so later changes to the live list cannot make the comparison
        // pass.
        List<class_2338> built = List.copyOf(brain.getBuildingSystem().getBuiltStructures());
        assertFalse(built.isEmpty(), "a structure was finished");

        // The restored brain is built on the same entity from the saved tag.
        VillagerBrain back = VillagerBrain.fromNbt(v, brain.toNbt());

        assertEquals(built, back.getBuildingSystem().getBuiltStructures());
    }
}
