package com.example.startermod.villager.village;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.building.Blueprint;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Villages and what each one knows: who lives there, their roles, the structures around its
 * centre, landmarks, alerts and festivals. A village forms around villagers: a villager joins the
 * nearest centre within 64 blocks or founds one where it stands. Membership is learnt when the
 * brain asks for its role (at start-up and every 2400 ticks), since that call carries the villager.
 */
public class VillageManager {
    private static final VillageManager INSTANCE = new VillageManager();

    /** Work roles. share is the part of the population the village wants in the role; a role with
     *  uniqueFrom > 0 is held by one villager, once the village has that many people. */
    public enum VillageRole {
        FARMER(0.25f, 0), BUILDER(0.15f, 0), WARRIOR(0.15f, 0), MINER(0.10f, 0), WOODCUTTER(0.10f, 0),
        TRADER(0.10f, 0), SCOUT(0.05f, 0), LEADER(0f, 3), HEALER(0f, 4), UNASSIGNED(0f, 0);

        final float share;
        final int uniqueFrom;

        VillageRole(float share, int uniqueFrom) {
            this.share = share;
            this.uniqueFrom = uniqueFrom;
        }
    }

    /** A registered structure; type is null while its first build is still under way. */
    public record StructureRecord(Blueprint.Type type, class_2338 origin) {}

    static final double VILLAGE_RADIUS = 64.0;
    static final long ALERT_TICKS = 1200;       // under attack until a minute after the last alert
    private static final long ALERT_REPEAT = 100;      // brains are re-alerted at most every 5 s
    static final long FESTIVAL_TICKS = 1200;
    private static final int STRUCTURES_PER_RESIDENT = 3;
    private static final float NEED_WEIGHT = 0.4f;
    private static final float STAY_BONUS = 0.1f;      // keeps roles from flip-flopping
    private static final float GENERALIST_SCORE = 0.25f;

    private static final class Village {
        final class_2338 center;
        final class_1937 world;                        // the clock for alerts and festivals
        final EnumSet<Blueprint.Type> landmarks = EnumSet.noneOf(Blueprint.Type.class);
        long attackedUntil, festivalUntil, lastAlert = -ALERT_REPEAT;
        boolean attackOpen;                            // an attack not yet counted as survived

        Village(class_2338 center, class_1937 world) {
            this.center = center;
            this.world = world;
        }
    }

    private final List<Village> villages = new ArrayList<>();
    private final Map<UUID, Village> homes = new HashMap<>();
    private final Map<UUID, VillageRole> roles = new HashMap<>();
    private final Map<Long, StructureRecord> structures = new LinkedHashMap<>();
    private final Map<Blueprint.Type, Integer> heights = new EnumMap<>(Blueprint.Type.class);
    private int threatsSurvived;

    public static VillageManager getInstance() {
        return INSTANCE;
    }

    // ── membership ──

    private Village join(class_1646 villager) {
        Village home = homes.get(villager.method_5667());
        if (home != null) return home;
        home = villageAt(villager.method_24515());
        if (home == null) {
            home = new Village(villager.method_24515(), villager.method_37908());
            villages.add(home);
        }
        homes.put(villager.method_5667(), home);
        return home;
    }

    /** The village whose centre is nearest to pos, within the village radius. */
    private Village villageAt(class_2338 pos) {
        Village best = null;
        double bestSq = VILLAGE_RADIUS * VILLAGE_RADIUS;
        for (Village v : villages) {
            double d = v.center.method_10262(pos);
            if (d <= bestSq) { bestSq = d; best = v; }
        }
        return best;
    }

    /** Living villagers with a brain whose home is v. */
    private List<VillagerBrain> residents(Village v) {
        List<VillagerBrain> out = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (homes.get(b.getVillager().method_5667()) == v && b.getVillager().method_5805()) out.add(b);
        }
        return out;
    }

    public boolean hasVillage(UUID villager) {
        return homes.containsKey(villager);
    }

    public class_2338 getVillageCenter(UUID villager) {
        Village v = homes.get(villager);
        return v != null ? v.center : null;
    }

    public int getLocalPopulation(UUID villager) {
        Village v = homes.get(villager);
        return v != null ? residents(v).size() : 0;
    }

    // ── roles ──

    /** Joins the villager to its village, then weighs its skills and personality against what
     *  the village still lacks. */
    public VillageRole determineOptimalRole(VillagerBrain brain) {
        UUID self = brain.getVillager().method_5667();
        Village home = join(brain.getVillager());
        Map<VillageRole, Integer> held = new EnumMap<>(VillageRole.class);
        int population = 1;
        for (VillagerBrain b : residents(home)) {
            UUID id = b.getVillager().method_5667();
            if (id.equals(self)) continue;
            population++;
            held.merge(getRole(id), 1, Integer::sum);
        }
        return chooseRole(aptitudes(brain.getPersonality(), brain.getSkillSystem()), held, population,
                getRole(self), isUnderAttack(self), isBuiltOut(self));
    }

    /** How well suited the villager is to each role, in [0,1]: half skill, half temperament. */
    static Map<VillageRole, Float> aptitudes(Personality p, SkillSystem s) {
        Map<VillageRole, Float> a = new EnumMap<>(VillageRole.class);
        a.put(VillageRole.FARMER, mean(s.getLevel(SkillType.FARMING), p.getConscientiousness()));
        a.put(VillageRole.BUILDER, mean(s.getLevel(SkillType.BUILDING), p.getCreativity()));
        a.put(VillageRole.WARRIOR, mean(s.getLevel(SkillType.COMBAT), p.getBravery()));
        a.put(VillageRole.MINER, mean(s.getLevel(SkillType.MINING), p.getWorkEthic()));
        a.put(VillageRole.WOODCUTTER, mean(s.getLevel(SkillType.WOODCUTTING), p.getWorkEthic()));
        a.put(VillageRole.TRADER, mean(s.getLevel(SkillType.TRADING), p.getExtraversion()));
        a.put(VillageRole.SCOUT, mean(p.getCuriosity(), p.getOpenness()));
        a.put(VillageRole.LEADER, mean(s.getLevel(SkillType.SOCIAL), mean(p.getExtraversion(), p.getConscientiousness())));
        a.put(VillageRole.HEALER, mean(p.getAgreeableness(), 1f - p.getNeuroticism()));
        return a;
    }

    private static float mean(float a, float b) {
        return (a + b) / 2f;
    }

    /**
     * Aptitude plus how much the village wants the role: its share of the population minus those
     * already holding it. Warriors are wanted twice over under attack, builders not at all once
     * the village is built out. A villager fit for nothing gathers (UNASSIGNED).
     */
    static VillageRole chooseRole(Map<VillageRole, Float> aptitude, Map<VillageRole, Integer> held,
                                  int population, VillageRole current, boolean underAttack, boolean builtOut) {
        VillageRole best = VillageRole.UNASSIGNED;
        float bestScore = GENERALIST_SCORE;
        for (VillageRole r : VillageRole.values()) {
            if (r == VillageRole.UNASSIGNED) continue;
            int have = held.getOrDefault(r, 0);
            float want;
            if (r.uniqueFrom > 0) {
                if (have > 0 || population < r.uniqueFrom) continue;
                want = 1f;
            } else {
                float share = r == VillageRole.WARRIOR && underAttack ? r.share * 2f
                        : r == VillageRole.BUILDER && builtOut ? 0f : r.share;
                want = share * population;
            }
            float need = Math.max(-1f, Math.min(1f, want - have));
            float score = aptitude.getOrDefault(r, 0f) + NEED_WEIGHT * need + (r == current ? STAY_BONUS : 0f);
            if (score > bestScore) { bestScore = score; best = r; }
        }
        return best;
    }

    public void assignRole(UUID villager, VillageRole role) {
        roles.put(villager, role);
    }

    public VillageRole getRole(UUID villager) {
        return roles.getOrDefault(villager, VillageRole.UNASSIGNED);
    }

    /** The LEADER of the most populous village, or null while no village has one. */
    public UUID leaderOfLargestVillage() {
        Map<Village, Integer> population = new HashMap<>();
        Map<Village, UUID> leaders = new HashMap<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            UUID id = b.getVillager().method_5667();
            Village v = homes.get(id);
            if (v == null || !b.getVillager().method_5805()) continue;
            population.merge(v, 1, Integer::sum);
            if (getRole(id) == VillageRole.LEADER) leaders.put(v, id);
        }
        UUID best = null;
        int bestPop = 0;
        for (Map.Entry<Village, UUID> e : leaders.entrySet()) {
            if (population.get(e.getKey()) > bestPop) { bestPop = population.get(e.getKey()); best = e.getValue(); }
        }
        return best;
    }

    /** Average disposition toward the player among the villagers who know them, in [-1,1]. */
    public float getReputation(UUID player) {
        float sum = 0f;
        int n = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            Relationship r = b.getSocialNetwork().get(player);
            if (r != null) { sum += r.getOverallDisposition(); n++; }
        }
        return n == 0 ? 0f : Math.max(-1f, Math.min(1f, sum / n));
    }

    // ── structures ──

    /** A build has started at origin; its type is learnt on completion. */
    public void registerStructure(class_2338 origin) {
        structures.putIfAbsent(origin.method_10063(), new StructureRecord(null, origin));
    }

    public void registerStructure(Blueprint.Type type, class_2338 origin) {
        structures.put(origin.method_10063(), new StructureRecord(type, origin));
    }

    /** A new building of this kind stands; the first of its kind in the village is celebrated. */
    public void markLandmark(UUID villager, Blueprint.Type type) {
        Village v = homes.get(villager);
        if (v != null && v.landmarks.add(type)) v.festivalUntil = v.world.method_8510() + FESTIVAL_TICKS;
    }

    public boolean hasStructureOfType(UUID villager, Blueprint.Type type) {
        Village v = homes.get(villager);
        if (v == null) return false;
        for (StructureRecord r : structures.values()) {
            if (r.type() == type && villageAt(r.origin()) == v) return true;
        }
        return false;
    }

    /** Finished or partly built structures within radiusSq of pos, nearest first. */
    public Iterable<StructureRecord> getRepairableNear(class_2338 pos, double radiusSq) {
        List<StructureRecord> out = new ArrayList<>();
        for (StructureRecord r : structures.values()) {
            if (r.type() != null && r.origin().method_10262(pos) <= radiusSq) out.add(r);
        }
        out.sort(Comparator.comparingDouble(r -> r.origin().method_10262(pos)));
        return out;
    }

    /** No structure origin lies within spacing of pos. */
    public boolean isAreaClearOfStructures(class_2338 pos, int spacing) {
        for (StructureRecord r : structures.values()) {
            if (r.origin().method_19771(pos, spacing)) return false;
        }
        return true;
    }

    /** pos lies within margin of a structure's footprint, at or below its top. A structure still
     *  being built counts with the largest footprint and height of any blueprint. */
    public boolean isInOrUnderStructure(class_2338 pos, int margin) {
        for (StructureRecord r : structures.values()) {
            class_2338 o = r.origin();
            int sx = 0, sz = 0, h = 0;
            for (Blueprint.Type t : r.type() != null ? List.of(r.type()) : List.of(Blueprint.Type.values())) {
                sx = Math.max(sx, t.sizeX);
                sz = Math.max(sz, t.sizeZ);
                h = Math.max(h, height(t));
            }
            if (pos.method_10263() >= o.method_10263() - margin && pos.method_10263() < o.method_10263() + sx + margin
                    && pos.method_10260() >= o.method_10260() - margin && pos.method_10260() < o.method_10260() + sz + margin
                    && pos.method_10264() < o.method_10264() + h) return true;
        }
        return false;
    }

    /** Height of a blueprint above its origin, from its placements. */
    private int height(Blueprint.Type type) {
        return heights.computeIfAbsent(type, t -> {
            int top = 0;
            for (Blueprint.BlockPlacement p : new Blueprint(t, new class_2338(0, 0, 0)).getPlacements()) {
                top = Math.max(top, p.pos().method_10264() + 1);
            }
            return top;
        });
    }

    /** Nothing left to build: the village has three structures for each resident. A start that
     *  never got a typed registration (cancelled before its first block) is not a structure. */
    public boolean isBuiltOut(UUID villager) {
        Village v = homes.get(villager);
        if (v == null) return false;
        int count = 0;
        for (StructureRecord r : structures.values()) {
            if (r.type() != null && villageAt(r.origin()) == v) count++;
        }
        return count >= STRUCTURES_PER_RESIDENT * Math.max(1, residents(v).size());
    }

    /** The nearest temple or monument within the village radius, where the dead are mourned. */
    public class_2338 getNearestBurialSite(class_2338 pos) {
        class_2338 best = null;
        double bestSq = VILLAGE_RADIUS * VILLAGE_RADIUS;
        for (StructureRecord r : structures.values()) {
            if (r.type() != Blueprint.Type.TEMPLE && r.type() != Blueprint.Type.MONUMENT) continue;
            double d = r.origin().method_10262(pos);
            if (d <= bestSq) { bestSq = d; best = r.origin(); }
        }
        return best;
    }

    // ── alerts and festivals ──

    /** The village around the threat is under attack for a while; its villagers are alerted. */
    public void raiseDefenseAlert(class_2338 threatPos) {
        Village v = villageAt(threatPos);
        if (v == null) return;
        long now = v.world.method_8510();
        settle(v, now);
        v.attackedUntil = now + ALERT_TICKS;
        v.attackOpen = true;
        if (now - v.lastAlert < ALERT_REPEAT) return;
        v.lastAlert = now;
        for (VillagerBrain b : residents(v)) b.receiveAlert(threatPos);
    }

    /** An attack whose alert has run out was survived, and the village celebrates. */
    private void settle(Village v, long now) {
        if (v.attackOpen && now >= v.attackedUntil) {
            v.attackOpen = false;
            threatsSurvived++;
            v.festivalUntil = now + FESTIVAL_TICKS;
        }
    }

    public boolean isUnderAttack(UUID villager) {
        Village v = homes.get(villager);
        if (v == null) return false;
        long now = v.world.method_8510();
        settle(v, now);
        return now < v.attackedUntil;
    }

    public int getThreatsSurvived() {
        for (Village v : villages) settle(v, v.world.method_8510());
        return threatsSurvived;
    }

    /** A festival follows a new landmark or a survived attack, and never runs during an attack. */
    public boolean isFestivalActive(UUID villager) {
        Village v = homes.get(villager);
        if (v == null) return false;
        long now = v.world.method_8510();
        settle(v, now);
        return now < v.festivalUntil && now >= v.attackedUntil;
    }

    /** Forget every village, for a server stop. */
    public void reset() {
        villages.clear();
        homes.clear();
        roles.clear();
        structures.clear();
        threatsSurvived = 0;
    }
}
