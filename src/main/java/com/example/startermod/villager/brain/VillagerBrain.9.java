package com.example.startermod.villager.brain;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.gathering.GatheringSystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.village.VillageManager;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Per-villager decision core that owns its subsystems and runs one goal at a time. The execute
 * methods return 0 while a goal is still in progress. The nonzero values they return in the shown
 * paths come back when a goal has finished, failed or can't act.
 */
public class VillagerBrain {

    // ----------------------------------------------------------- //
    //  Sub-systems
    // ----------------------------------------------------------- //

    private final class_1646      villager;
    private final Personality     personality;
    private final EmotionState    emotionState;
    private final MemoryBank      memoryBank;
    private final NeedSystem      needSystem;
    private final SocialNetwork   socialNetwork;
    private final PerceptionSystem perception;
    private final VillagerInventory inventory;
    private final SkillSystem     skillSystem;
    private final CombatSystem    combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem  militarySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech  speech;

    // ----------------------------------------------------------- //
    //  State
    // ----------------------------------------------------------- //

    private int tickCounter = 0;

    private Goal currentGoal;

    /**
     * Long.MIN_VALUE makes both deadlines already expired for any game time, so a new villager
     * starts neither panicked nor threatened.
     */
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
    private class_2338 lastThreatPos;
    /**
     * Set by the idle, wander and confront paths when standing still is deliberate rather than a
     * stalled path.
     */
    private boolean intentionalStillness;

    /** Game time at which each goal type last got stuck with nothing to do. */
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);

    private float executeWander() {
        needSystem.satisfy(NeedType.CURIOSITY, 0.001f);
        psychologySystem.relieveStress(0.002f); // exploring is its own reward

        // Low-level wander behaviour — pick a drift direction locally.
        if (villager.method_5942().method_6357()) {
            // The pause counts down only while no path is active, so a walk in progress is never
            // cut short.
            if (wanderPauseTicks > 0) {
                wanderPauseTicks--;
                intentionalStillness = true;   // pausing to look around
                return 0f;
            }
            // The first term gives each villager its own fixed heading offset, since the hash
            // masked to 0..65535 is multiplied by 0.7. The second term turns the heading 0.02 rad
            // per unit of tickCounter.
            double angle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            class_243 anchor = driftAnchorFixed(angle);
            villager.method_5942().method_6337(anchor.field_1352, anchor.field_1351, anchor.field_1350, 0.4D);
            // floorMod keeps a negative hash in range, so the pause is 40..159 ticks.
            wanderPauseTicks = 40 + Math.floorMod(villager.method_5667().hashCode() + tickCounter, 120); // 2–8s
        }
        return 0f;
    }

    // Idle cycle: spend most time standing still, and now and then take a slow
    // stroll to a destination and stop there.
    private int idleCycle;          // completed idle walks
    private int wanderPauseTicks;   // pauses between wander steps
    private int idlePhaseTicks;     // counts down to the next phase change
    private boolean idleMoving;     // currently on a leisurely walk
    private class_243 idleAnchor;   // destination of the current idle walk
    private double idleStrollAngle; // heading for the drift anchor

    private float executeIdleRest() {
        psychologySystem.relieveStress(0.002f); // standing still alone calms us
        needSystem.satisfy(NeedType.CURIOSITY, 0.0005f);
        idlePhaseTicks--;

        if (idleMoving) {
            // End the walk when we arrive at the anchor, when the path has
            // finished after the first second, or when it times out.
            boolean arrived = idleAnchor != null && villager.method_19538().method_1025(idleAnchor) < 2.25; // <1.5 blocks
            // idlePhaseTicks was set to 120 when the walk began, so 120 minus it is ticks walked.
            // Requiring more than 20 stops a path that hasn't started yet from counting as
            // finished.
            boolean pathDone = ((120 - idlePhaseTicks) > 20) && villager.method_5942().method_6357();
            // The countdown also ends the walk, so an unreachable anchor costs at most 120 ticks.
            if (arrived || pathDone || idlePhaseTicks <= 0) {
                villager.method_5942().method_6340();
                idleMoving = false;
                idleCycle++;
                // The multiply may overflow, but floorMod still yields 0..299, so the pause is
                // 100..399 ticks.
                idlePhaseTicks = 100 + Math.floorMod(villager.method_5667().hashCode() * 31 + idleCycle, 300); // 5–20s still
                // hash & 3 is 0..3, so every 3rd to 6th completed walk, fixed per villager, gets a
                // long rest instead of the short pause.
                if (idleCycle % (3 + (villager.method_5667().hashCode() & 3)) == 0) {
                    // 600..1199 ticks.
                    idlePhaseTicks = 600 + Math.floorMod(villager.method_5667().hashCode() + idleCycle * 7, 600); // 30–60s rest
                }
            }
            return 0f;
        }

        // Stationary idle: stop walking.
        intentionalStillness = true;   // resting breathes / looks around
        // A stop is only issued when a path is still running.
        if (!villager.method_5942().method_6357()) villager.method_5942().method_6340();
        if (idlePhaseTicks <= 0) {
            // Time to stroll somewhere, then pause when we get there.
            idleStrollAngle = (villager.method_5667().hashCode() & 0xFFFF) * 0.7 + tickCounter * 0.02;
            idleAnchor = driftAnchorFixed(idleStrollAngle);
            villager.method_5942().method_6337(idleAnchor.field_1352, idleAnchor.field_1351, idleAnchor.field_1350, 0.4D);
            idleMoving = true;
            idlePhaseTicks = 120; // max 6s walk if they can't reach the anchor
        }
        return 0f;
    }


    /**
     * Preferences are tried in order. Sociable villagers (>0.55) head for the first cached
     * neighbour, or else the village centre. Anxious ones (>0.55) head home. Loners (<0.4) with at
     * least 3 neighbours move out from the crowd. Everyone else picks a point on a circle at the
     * given angle. A villager can match several traits, and the first one that yields a point
     * wins.
     */
    private class_243 driftAnchorFixed(double angle) {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            java.util.List<class_1646> near = perception.getCachedNearbyVillagers();  // reuse the cached scan
            // Depends on the order of the cached scan and does not pick the closest neighbour.
            if (!near.isEmpty()) return near.get(0).method_19538();
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);
        }
        if (personality.getSociability() < 0.4f) {
            java.util.List<class_1646> near = perception.getCachedNearbyVillagers();
            if (near.size() >= 3) {
                double cx = 0, cz = 0;
                for (class_1646 v : near) { cx += v.method_23317(); cz += v.method_23321(); }
                // Centroid of neighbour X/Z, e.g. neighbours at x = 0, 2, 4 give cx = 2.
                cx /= near.size(); cz /= near.size();
                // 5..8 blocks past the villager, fixed per villager.
                double out = 5 + Math.floorMod(villager.method_5667().hashCode(), 4);
                class_243 here = class_243.method_24953(self);
                class_243 quiet = awayFromCentroid(here, cx, cz, out);
                // This is a reference comparison. It works only because awayFromCentroid returns
                // the same instance when the villager is at the centroid, so that case falls
                // through to the circle.
                if (quiet != here) return quiet;
            }
        }
        // Radius 4..8 blocks, fixed per villager. Y stays at the villager's own block.
        double range = 4 + Math.floorMod(villager.method_5667().hashCode(), 5);
        return class_243.method_24953(self).method_1031(Math.cos(angle) * range, 0.0, Math.sin(angle) * range);
    }

    /** Pure: a point {@code range} blocks away from the centroid, directly from the
     *  centroid through {@code self} (horizontal; Y preserved). Returns {@code self}
     *  unchanged when self is (near) the centroid. */
    public static class_243 awayFromCentroid(class_243 self, double centroidX, double centroidZ, double range) {
        // Example: self (3, 64, 4), centroid (0, 0), range 10. Then len = 5 and the result is (9,
        // 64, 12).
        double dx = self.field_1352 - centroidX;
        double dz = self.field_1350 - centroidZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Guards the division below when the direction is undefined.
        if (len < 0.001) return self;
        return new class_243(self.field_1352 + (dx / len) * range,
                         self.field_1351,
                         self.field_1350 + (dz / len) * range);
    }

    private class_243 driftAnchor() {
        class_2338 self = villager.method_24515();
        if (personality.getSociability() > 0.55f) {
            java.util.List<class_1646> near = perception.getCachedNearbyVillagers();
            if (!near.isEmpty()) return near.get(0).method_19538();
            class_2338 center = VillageManager.getInstance().getVillageCenter(villager.method_5667());
            if (center != null) return class_243.method_24953(center);
        }
        if (personality.getAnxietyProneness() > 0.55f) {
            class_2338 home = memoryBank.recallLocation("home");
            if (home != null) return class_243.method_24953(home);
        }
        class_243 dir = heading();
        // 8 blocks along heading(), at the villager's own height.
        return class_243.method_24953(self).method_1031(dir.field_1352 * 8.0, 0.0, dir.field_1350 * 8.0);
    }

    private float executeGather() {
        // Both flags must be on, because gathering can change terrain.
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize(); // gathering disabled
        }
        // Fishers fish when a fishing spot is in range.
        if (!gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == com.example.startermod.villager.skills.SkillType.FISHING
                && gatheringSystem.hasFishingSpot(14)) {
            gatheringSystem.startFishing();
            // Ticked straight away so isWorking shows whether fishing actually began. If it did
            // not, the later options are tried in the same call.
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        // Husbandry: tend a nearby herd when hungry for meat or when holding feed.
        boolean hungryForMeat = needSystem.getUrgency(NeedType.HUNGER) > 0.4f;
        if (!gatheringSystem.isWorking() && gatheringSystem.hasHerd(12.0)
                && (hungryForMeat || gatheringSystem.hasFeed())) {
            gatheringSystem.startHerding(hungryForMeat);
            gatheringSystem.tick();
            if (gatheringSystem.isWorking()) {
                needSystem.satisfy(NeedType.PURPOSE, 0.003f);
                return 0f;
            }
        }
        boolean choseWood = false;
        if (!gatheringSystem.isWorking()) {
            // Woodcutting is chosen when the first item's count is no greater than the second's,
            // so a tie goes to wood.
            if (inventory.countItem(net.minecraft.class_1802.field_8583) <= inventory.countItem(net.minecraft.class_1802.field_20412)) {
                gatheringSystem.startWoodcutting();
                choseWood = true;
            }
            else gatheringSystem.startMining();
        }
        // Run the first step now so the trip starts right away.
        gatheringSystem.tick();
        // Purpose is granted for the attempt even if it finds nothing.
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // A wood trip that found nothing falls straight through to mining for miners.
        if (choseWood && !gatheringSystem.isWorking()
                && skillSystem.getBestSkill() == com.example.startermod.villager.skills.SkillType.MINING) {
            // The scan cooldown is reset before the mining start, so the wood scan just done
            // doesn't hold it back.
            gatheringSystem.resetScanCooldown();
            gatheringSystem.startMining();
            gatheringSystem.tick();
        }
        // Any task still running, including the mining fallback, keeps the goal going.
        if (gatheringSystem.isWorking()) return 0f;
        // Nothing within reach: remember that this goal got stuck so something
        // else can be tried instead.
        if (currentGoal != null && isStuckSuppressible(currentGoal.getType()))
            recentStuckGoals.put(currentGoal.getType(), villager.method_37908().method_8510());
        // A villager with a village socializes; one without wanders.
        return VillageManager.getInstance().hasVillage(villager.method_5667())
                ? executeSocialize() : executeWander();
    }

    // ----------------------------------------------------------- //
    //  Psychology execution — grudges, vendetta, military duty
    // ----------------------------------------------------------- //

    /** Goal from the worst grudge: CONFRONT for resentment, SEEK_REVENGE (or CONFRONT) for deeper grudges. */
    private Goal grudgeGoal() {
        // Grudge goals are not raised during a fight, so the fight is not switched to a grudge
        // goal.
        if (combatSystem.isInCombat()) return null;
        UUID t = psychologySystem.getWorstGrudge();
        // Reachability is checked before the vendetta cooldown.
        if (t == null || !grudgeTargetReachable(t)) return null;  // dormant grudges must not starve the Brain
        long now = villager.method_37908().method_8510();
        if (!psychologySystem.canPursueVendetta(t, now)) return null;
        float grudge = psychologySystem.getGrudge(t);
        PsychologySystem.GrudgeTier tier = psychologySystem.tierOf(grudge);
        boolean pacifist =
                psychologySystem.getIdeology() == PsychologySystem.Ideology.PACIFIST;
        if (tier == PsychologySystem.GrudgeTier.VENDETTA || tier == PsychologySystem.GrudgeTier.ENEMY) {
            // Deep grudges: fight when able; otherwise confront
            // (pacifist, timid, unmotivated or combat disabled).
            boolean canFight = SapienceConfig.get().enableCombat && !pacifist
                    && personality.getBravery() > 0.45f
                    && psychologySystem.getCombatMotivation() > 0.3f;
            if (canFight)
                return new Goal(Goal.Type.SEEK_REVENGE).withPriority(0.8f + grudge * 0.2f).withContext("target", t);
            return new Goal(Goal.Type.CONFRONT).withPriority(0.6f).withContext("target", t);
        }
        if (tier == PsychologySystem.GrudgeTier.RESENT)
            return new Goal(Goal.Type.CONFRONT).withPriority(0.5f + grudge * 0.3f).withContext("target", t);
        return null;
    }

    /** True when the grudge target is a known villager or a player within 16 blocks. */
    private boolean grudgeTargetReachable(UUID t) {
        if (findVillager(t) != null) return true;
        for (net.minecraft.class_1657 p : perception.getNearbyPlayers(16.0)) {
            if (p.method_5667().equals(t)) return true;
        }
        return false;
    }

    /** Resolve a grudge target: a known villager, or a player within 32 blocks. */
    private net.minecraft.class_1309 findGrudgeEntity(UUID id) {
        class_1646 v = findVillager(id);
        if (v != null) return v;
        for (net.minecraft.class_1657 p : perception.getNearbyPlayers(32.0)) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    /** CONFRONT: move to the target, then speak, shove and record the attempt. */
    private float executeConfront() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        net.minecraft.class_1309 e = t != null ? findGrudgeEntity(t) : null;
        if (e == null || !e.method_5805()) return 0.3f;   // can't act on a grudge right now
        double d = villager.method_5739(e);
        if (d > 2.5) {   // approach the target
            // Re-pathing when the path is done, or every 5th tick, follows a moving target without
            // re-pathing every tick.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0)
                villager.method_5942().method_6335(e, 0.9);
            villager.method_5988().method_6226(e, 30, 30);
            return 0f;
        }
        villager.method_5942().method_6340();
        intentionalStillness = true;   // holding position to confront
        lookAtSustained(e, 20);
        // The act fires exactly once, on tick 40 of the goal. The goal then holds until tick 80
        // before reporting done.
        if (currentGoal.getTicksActive() == 40) {
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, confrontLine(t), emotionState);
            emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.2f);
            // Swing and push the target away.
            villager.method_6104(net.minecraft.class_1268.field_5808);
            // The knockback is given the vector from the target toward this villager, which pushes
            // the target away from it.
            e.method_6005(0.15F, villager.method_23317() - e.method_23317(),
                    villager.method_23321() - e.method_23321());
            if (e instanceof class_1646 ve)
                socialParticle(ve, net.minecraft.class_2398.field_11231);   // ANGRY_VILLAGER
            // The confrontation counts as an attempt, so the cooldown starts now.
            psychologySystem.recordVendettaAttempt(t, villager.method_37908().method_8510());
            com.example.startermod.villager.diagnostics.Diagnostics.get()
                    .event("CONFRONT", villager, "confronted a grudge");
            broadcastDrama("§e⚠ §f" + selfName() + " §7confronts §f" + dramaLabel(e)
                    + " §7over an old grievance.", villager.method_23317(), villager.method_23318(),
                    villager.method_23321(), net.minecraft.class_2398.field_11231);
        }
        return currentGoal.getTicksActive() > 80 ? 0.3f : 0f;
    }

    /** SEEK_REVENGE: pursue and attack the grudge target; the CombatSystem runs
     *  the fight, the brain commits and stands down when the target is beaten,
     *  lost or gone. */
    private float executeSeekRevenge() {
        UUID t = (UUID) currentGoal.getContextValue("target");
        if (t == null) return 0.1f;
        long now = villager.method_37908().method_8510();
        // Only ENEMY-tier grudges are fought without stopping at low health.
        boolean lethal = psychologySystem.tierFor(t) == PsychologySystem.GrudgeTier.ENEMY;
        // Every exit below records a vendetta attempt, so the cooldown in canPursueVendetta
        // restarts whatever the outcome.
        net.minecraft.class_1309 e = findGrudgeEntity(t);
        if (e == null || !e.method_5805()) {           // quarry gone/unreachable
            psychologySystem.catharticRelease(t);      // CATHARSIS
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.4f;
        }
        // Example: a target with max health 20 is released below 4.
        if (!lethal && e.method_6032() < e.method_6063() * 0.2f) {   // beaten to <20% → walks off
            combatSystem.exitCombat();
            psychologySystem.addShame(0.3f);
            psychologySystem.catharticRelease(t);      // CATHARSIS
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        double d = villager.method_5739(e);
        if (d > 30.0) {                                // lost the trail
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.3f;
        }
        if (d <= 2.5) {
            // When fighting players is off, a close player is confronted instead of attacked.
            if (e instanceof net.minecraft.class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return executeConfront();
            if (!combatSystem.isInCombat()) {
                combatSystem.setVendettaTarget(t, lethal);
                combatSystem.enterCombat(e);
                militarySystem.equipForDuty();
                com.example.startermod.villager.diagnostics.Diagnostics.get()
                        .event("REVENGE", villager, "took revenge");
                broadcastDrama("§4⚔ §f" + selfName() + " §7comes for §f" + dramaLabel(e)
                        + "§7 — the one who wronged them.", e.method_23317(), e.method_23318(),
                        e.method_23321(), net.minecraft.class_2398.field_11231);
            }
            // This runs on every close tick, not just when combat starts.
            psychologySystem.catharticRelease(t);      // CATHARSIS even while fighting
            psychologySystem.recordVendettaAttempt(t, now);
            return 0.2f;
        }
        if (villager.method_5942().method_6357() || tickCounter % 5 == 0)
            villager.method_5942().method_6335(e, 1.15);   // vengeance is fast
        villager.method_5988().method_6226(e, 30, 30);
        if (currentGoal.getTicksActive() == 20 && SapienceConfig.get().enableSpeech)
            speech.say(villager, vengeanceLine(t), emotionState);
        return 0f;
    }

    private String confrontLine(UUID t) {
        // floorMod keeps a negative hash valid as an index. The same target always gets the same
        // line.
        String[] lines = {"You hurt me. I haven't forgotten.", "I trusted you. Why?", "Stay away from me."};
        return lines[Math.floorMod(t.hashCode(), lines.length)];
    }

    private String vengeanceLine(UUID t) {
        String[] lines = {"You'll answer for what you did.", "This ends now.", "I warned you."};
        // The +1 shifts the index, so this list's choice is not tied to the same position as
        // confrontLine.
        return lines[Math.floorMod(t.hashCode() + 1, lines.length)];
    }

    /**
     * MILITARY DUTY — called when {@code ally} is struck by {@code attacker}.
     * Engages when combat is allowed, the villager is bonded to the ally (or the
     * attacker is a hostile mob), holds no grudge against the ally and is not
     * too timid. Returns a short reason string when it refuses, "ok" on success.
     */
    public String calledToDefend(class_1646 ally, net.minecraft.class_1309 attacker) {
        // The order of the checks decides which refusal reason is reported. Argument problems come
        // first, then config, then busy state, then relationship, then temperament.
        if (ally == null || attacker == null || !attacker.method_5805()
                || attacker == this.villager) return "no_attacker";
        if (!SapienceConfig.get().enableCombat) return "combat_off";
        if (combatSystem.isInCombat()) return "in_combat";
        if (attacker instanceof net.minecraft.class_1657 && !SapienceConfig.get().enableCombatVsPlayers) return "player_off";

        class_1646 self = this.villager;
        java.util.UUID allyId = ally.method_5667();
        com.example.startermod.villager.social.Relationship rel = socialNetwork.get(allyId);
        float loyalty = psychologySystem.getLoyalty(allyId);
        // Bonded means the relationship says it would defend, or loyalty is over 0.5.
        boolean bonded = (rel != null && rel.wouldDefend()) || loyalty > 0.5f;
        // Hostile mobs are answered even without a bond.
        boolean mobThreat = attacker instanceof net.minecraft.class_1588;
        if (!bonded && !mobThreat) return "not_bonded";
        // The grudge checked is against the ally, and it applies even when a mob is the attacker.
        if (psychologySystem.getGrudge(allyId) > 0.30f) return "grudge";
        // Timid villagers stay out unless deeply bonded or the combat system says fight.
        boolean deeplyBonded = loyalty > 0.6f || (rel != null && rel.getOverallDisposition() > 0.6f);
        if (personality.getBravery() < 0.2f && !combatSystem.shouldFight() && !deeplyBonded)
            return "timid";

        // Commit: fight whoever struck our ally; villager and player attackers
        // become a non-lethal vendetta target.
        if (attacker instanceof class_1646 || attacker instanceof net.minecraft.class_1657)
            combatSystem.setVendettaTarget(attacker.method_5667(), false);
        combatSystem.enterCombat(attacker);
        militarySystem.equipForDuty();
        emotionState.trigger(com.example.startermod.villager.emotion.Emotion.ANGER, 0.3f);
        // Any attacker, mob or not, gains a 0.2 grudge.
        psychologySystem.addGrudge(attacker.method_5667(), 0.2f);
        com.example.startermod.villager.diagnostics.Diagnostics.get()
                .event("DEFEND", self, "rushed to an ally's defence");
        return "ok";
    }

    /** Witnessing a mob attack: fear and a glance at the attacker; villagers with
     *  bravery below 0.5 flee at once. */
    public void witnessMobAttack(net.minecraft.class_1309 attacker) {
        // A villager already fighting ignores attacks it witnesses.
        if (attacker == null || !attacker.method_5805() || combatSystem.isInCombat()) return;
        long now = villager.method_37908().method_8510();
        emotionState.trigger(com.example.startermod.villager.emotion.Emotion.FEAR, 0.4f);
        villager.method_5988().method_6226(attacker, 60, 60);   // a witness, not the target
        if (personality.getBravery() < 0.5f) {
            // Flee away from this attacker's position.
            lastThreatPos = attacker.method_24515();
            // 60 ticks under threat and 20 ticks of panic, which is 3 s and 1 s at 20 ticks per
            // second.
            threatenedUntil = now + 60L;
            panicUntil = now + 20L;
            gatheringSystem.stopTask();
            // This replaces the current goal directly rather than proposing one.
            currentGoal = new Goal(Goal.Type.FLEE_DANGER).withPriority(1.3f);
        }
    }

    // ----------------------------------------------------------- //
    //  Social execution — avoidance + reconciliation
    // ----------------------------------------------------------- //

    /**
     * AVOID_ENEMY (enemy OR grudge): give ground. When the worst enemy, or
     * failing that the worst grudge, is within 12 blocks, path 12 blocks
     * directly away from it.
     */
    private float executeAvoidEnemy() {
        UUID enemy = socialNetwork.getWorstEnemy();
        // A grudge is avoided too when there is no enemy.
        UUID grudge = psychologySystem.getWorstGrudge();
        // An enemy takes precedence. A grudge target is avoided only when there is no enemy, and
        // only villagers can be found here.
        UUID avoidId = enemy != null ? enemy : grudge;
        if (avoidId == null) return 0.2f;
        class_1646 target = findVillager(avoidId);
        if (target == null) return 0.2f;
        if (villager.method_5739(target) < 12.0F) {
            // Away from the target; if standing on it, use the facing direction.
            class_243 ad = villager.method_19538().method_1020(target.method_19538());
            // Vectors with a squared length of 1e-4 or less, meaning under 0.01 blocks apart, fall
            // back to the yaw direction, since normalizing them would be unreliable.
            class_243 away = ad.method_1027() > 1.0E-4 ? ad.method_1029()
                                                   : new class_243(-Math.sin(Math.toRadians(villager.method_36454())),
                                                               0, Math.cos(Math.toRadians(villager.method_36454())));
            // The int cast truncates toward zero. Example: away (0.6, 0.8) gives an offset of (7,
            // 9), not (7.2, 9.6).
            class_2338 flee = villager.method_24515().method_10069(
                    (int)(away.field_1352 * 12), 0, (int)(away.field_1350 * 12));
            villager.method_5942().method_6337(flee.method_10263(), flee.method_10264(), flee.method_10260(), 0.8D);
            return 0f;
        }
        return 0.3f;
    }

    /**
     * HELP_FRIEND: move to a friend and spend time with them; a close visit
     * improves our relationship with them.
     */
    private float executeHelpFriend() {
        // The goal's own target takes precedence over the best friend.
        UUID friendId = currentGoal != null
                ? (UUID) currentGoal.getContextValue("target") : null;
        if (friendId == null) friendId = socialNetwork.getBestFriend();
        if (friendId == null) return executeSocialize();

        // Unforgiven grudge: no kind words.
        if (psychologySystem.getGrudge(friendId) > 0.4f) {
            if (SapienceConfig.get().enableSpeech)
                speech.say(villager, "I won't help you. Not after what you did.", emotionState);
            return 0.2f;
        }
        class_1646 friend = findVillager(friendId);
        if (friend == null) return 0.1f;

        // Beyond 3 blocks the villager only walks. Need and relationship gains accrue only within
        // 3 blocks.
        if (villager.method_5739(friend) > 3.0F) {
            villager.method_5942().method_6335(friend, 0.7D);  // path to them
        } else {
            villager.method_5942().method_6340();
            villager.method_5988().method_6226(friend, 30, 30);
            needSystem.satisfy(NeedType.SOCIAL, 0.008f);
            socialNetwork.getOrCreate(friendId).onPositiveInteraction(0.05f);
        }
        // The goal finishes once social satisfaction passes 0.8.
        return needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8f ? 0.3f : 0f;
    }

    // ----------------------------------------------------------- //
    //  Survival helpers
    // ----------------------------------------------------------- //

    /**
     * True when hunger is critical, no food is held, no food source is
     * remembered, and a willing villager with food is nearby.
     */
    private boolean shouldSeekHelp() {
        // The cheap checks run first, and the nearby scan in findHelper only runs when the others
        // pass.
        if (!needSystem.isCritical(NeedType.HUNGER)) return false;
        if (inventory.hasAnyFood())                  return false;
        if (memoryBank.recallLocation("food_source") != null) return false;
        return findHelper() != null;
    }

    /** Friendliest nearby villager holding a meaningful stack of food, or null. */
    private class_1646 findHelper() {
        class_1646 best = null;
        float bestScore = 0.0f;
        for (class_1646 v : perception.getNearbyVillagers(16.0)) {
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            // Brainless villagers and those holding fewer than 4 food are skipped.
            if (other == null || other.inventory.countFood() < 4) continue;
            Relationship rel = socialNetwork.get(v.method_5667());
            float disp = rel != null ? rel.getOverallDisposition() : 0.0f;
            if (disp < -0.1f) continue;   // they have no reason to help us
            // With no relationship the score is 1.0, so strangers qualify. A strict greater-than
            // keeps the first of equal scores.
            float score = 1.0f + disp;    // any food is help; friendlier = better
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }
}
