package com.example.startermod.villager.brain;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.combat.CombatSystem;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.knowledge.KnowledgeSystem;
import com.example.startermod.villager.memory.Memory;
import com.example.startermod.villager.memory.MemoryBank;
import com.example.startermod.villager.memory.MemoryType;
import com.example.startermod.villager.military.MilitarySystem;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.perception.PerceptionSystem;
import com.example.startermod.villager.perception.Stimulus;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.schedule.DailySchedule;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.social.SocialNetwork;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_4050;

public class VillagerBrain {

    private final class_1646 villager;
    private final Personality personality;
    private final EmotionState emotionState;
    private final MemoryBank memoryBank;
    private final NeedSystem needSystem;
    private final SocialNetwork socialNetwork;
    private final PerceptionSystem perception;
    private final KnowledgeSystem knowledge;
    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final CombatSystem combatSystem;
    private final MilitarySystem militarySystem;
    private final PsychologySystem psychologySystem;
    private final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;
    private List<Stimulus> lastStimuli = Collections.emptyList();

    private boolean intentionalStillness;

    private class_2338 sleepBed;

    private int sleepBedCheck;
    private boolean forceGroundSleep;

    /**
     * Only a return of 0.5 ends sleep, and only when it is day, the schedule does not call for
     * sleep and rest satisfaction is above 0.9. Every other path returns 0.
     */
    private float executeSleep() {
        // Re-scan for a nearby bed every 100 ticks
        if (--sleepBedCheck <= 0) { this.sleepBedCheck = 100; this.sleepBed = this.findNearestBed(16); }
        // Without a bed, the remembered home position is used. It is only a place to walk to,
        // since reaching it does not count as in bed.
        class_2338 rest = this.sleepBed != null ? this.sleepBed : this.memoryBank.recallLocation("home");
        boolean nearby = rest != null && this.villager.method_24515().method_19771(rest, 24.0D);
        // Rest near enough for the 24 check but outside the 2 check means walk there and do no
        // recovery this tick.
        if (nearby && !this.villager.method_24515().method_19771(rest, 2.0D)) {
            this.villager.method_5942().method_6337(rest.method_10263() + 0.5D, rest.method_10264(), rest.method_10260() + 0.5D, 0.5D);
            return 0.0F;
        }
        this.villager.method_5942().method_6340();
        boolean inBed = this.sleepBed != null && this.villager.method_24515().method_19771(this.sleepBed, 2.0D);
        if (inBed && !this.villager.method_6113()) {
            // A failed bed sleep attempt is swallowed so one bad bed cannot abort the tick. The
            // needs below are still satisfied.
            try { this.villager.method_18403(this.sleepBed); } catch (Exception ignored) { }
        } else if (!inBed) {
            this.intentionalStillness = true;
            this.villager.method_5942().method_6340();
            this.villager.method_18799(class_243.field_1353);
            // Ground sleep starts only when forced and the spot passes groundSleepSafeHere.
            // Otherwise a villager left asleep away from a bed is woken.
            if (this.forceGroundSleep && !this.villager.method_6113() && this.groundSleepSafeHere()) {
                this.villager.method_18402(this.villager.method_24515());
                this.villager.method_18380(class_4050.field_18078);
            } else if (this.villager.method_6113()) {
                this.villager.method_18400();
                this.villager.method_18380(class_4050.field_18076);
            } else {
                this.villager.method_5988().method_20248(this.villager.method_23317(), this.villager.method_23320() - 1.0D, this.villager.method_23321());
            }
            // Uses field_6012 rather than tickCounter, so the particle shows once every 40 of that
            // counter.
            if (this.villager.method_37908() instanceof class_3218 sw && this.villager.field_6012 % 40 == 0) {
                sw.method_65096(class_2398.field_11204, this.villager.method_23317(),
                        this.villager.method_23320() + 0.3D, this.villager.method_23321(), 1, 0.05D, 0.05D, 0.05D, 0.0D);
            }
        }
        // Sleeping in a bed recovers faster than on the ground: rest 0.0010 against 0.0007,
        // comfort 0.0020 against 0.0010.
        this.needSystem.satisfy(NeedType.REST, inBed ? 0.0010F : 0.0007F);
        this.needSystem.satisfy(NeedType.COMFORT, inBed ? 0.0020F : 0.0010F);
        this.psychologySystem.relieveStress(0.003F);
        this.psychologySystem.receiveTherapy(0.010F);
        // Forced ground sleep never reports completion, and nothing in this class clears
        // forceGroundSleep.
        if (this.forceGroundSleep) return 0.0F;
        boolean night = (this.villager.method_37908() != null && !this.villager.method_37908().method_8530())
                || (this.schedule != null && this.schedule.shouldSleep());
        if (night) return 0.0F;
        if (this.needSystem.getSatisfaction(NeedType.REST) > 0.9F) {
            if (this.villager.method_6113()) { this.villager.method_18400(); this.villager.method_18380(class_4050.field_18076); }
            return 0.5F;
        }
        return 0.0F;
    }

    /**
     * Refuses ground sleep while either of the first two checks fails, or outside a server world.
     * The block below must also pass its own test.
     */
    private boolean groundSleepSafeHere() {
        if (!this.villager.method_24828() || this.villager.method_5799()) return false;
        if (this.villager.method_37908() instanceof class_3218 w) {
            class_2338 below = this.villager.method_24515().method_10074();
            return w.method_8320(below).method_26212(w, below);
        }
        return false;
    }

    public void debugForceGroundSleep() { this.forceGroundSleep = true; }

    /**
     * Scans (2*range+1)^2 columns over 9 heights. For range 16 that is 33*33*9 = 9801 block reads,
     * which is why executeSleep only calls this every 100 ticks. On equal distances, the first
     * position found is kept.
     */
    private class_2338 findNearestBed(int range) {
        class_2338 c = this.villager.method_24515();
        class_1937 world = this.villager.method_37908();
        class_2338 best = null;
        double bd = Double.MAX_VALUE;
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int dx = -range; dx <= range; dx++)
            for (int dz = -range; dz <= range; dz++)
                for (int dy = -4; dy <= 4; dy++) {
                    // m is mutated on every iteration, so best is taken through method_10062
                    // rather than kept as m.
                    m.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
                    if (world.method_8320((class_2338) m).method_26204() instanceof class_2244) {
                        double d = ((class_2338) m).method_10262(c);
                        if (d < bd) { bd = d; best = ((class_2338) m).method_10062(); }
                    }
                }
        return best;
    }

    private float executeSocialize() {
        // During socializing hours, villagers first gather at the village centre before picking a
        // partner.
        if (this.schedule.shouldSocialize()) {
            class_2338 center = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
            if (center != null && !this.villager.method_24515().method_19771(center, 10.0D)) {
                this.villager.method_5942().method_6337(center.method_10263() + 0.5D, center.method_10264(), center.method_10260() + 0.5D, 0.5D);
                this.villager.method_5988().method_6230(center.method_10263() + 0.5D, center.method_10264() + 1, center.method_10260() + 0.5D, 20.0F, 20.0F);
                return 0.0F;
            }
        }
        List<class_1646> nearby = this.perception.getNearbyVillagers(16.0D);
        if (nearby.isEmpty()) return executeWander();
        class_1646 target = nearby.get(0);
        // Villagers with no relationship count as 0 affection. The strict comparison keeps the
        // earlier villager on ties.
        float bestAff = -2.0F;
        for (class_1646 v : nearby) {
            Relationship r = this.socialNetwork.get(v.method_5667());
            float aff = (r != null) ? r.getAffection() : 0.0F;
            if (aff > bestAff) { bestAff = aff; target = v; }
        }
        if (this.villager.method_5739((class_1297) target) > 4.0F) {
            this.villager.method_5942().method_6335((class_1297) target, 0.6D);
        } else {
            this.villager.method_5942().method_6340();
            this.intentionalStillness = true;
            this.villager.method_5988().method_6226((class_1297) target, 30.0F, 30.0F);
            Relationship rel = this.socialNetwork.getOrCreate(target.method_5667());
            VillagerBrain targetBrain = SmartVillagerManager.getInstance().getBrain(target);
            // Refusal depends on the target's view of this villager, not this villager's view of
            // the target. Sadness builds every tick of refusal, while the relationship only sours
            // every 100 ticks.
            if (targetBrain != null && refusesToTalk(targetBrain)) {
                this.emotionState.trigger(Emotion.SADNESS, 0.05F);
                if (this.tickCounter % 100 == 0) rel.onNegativeInteraction(0.02F);
                return 0.0F;
            }
            this.needSystem.satisfy(NeedType.SOCIAL, 0.010F);
            if (this.tickCounter % 100 == 0) {
                rel.onNeutralInteraction();
                if (targetBrain != null) {
                    // Example: agreeableness 0.5 and 0.3 average to 0.4, above 0.35, so the
                    // relationship gains 0.02*0.4 = 0.008.
                    float compat = (this.personality.getAgreeableness() + targetBrain.personality.getAgreeableness()) / 2.0F;
                    if (compat > 0.35F) rel.onPositiveInteraction(0.02F * compat);
                }
            }
            if (targetBrain != null) {
                targetBrain.lookAtSustained((class_1297) this.villager, 35);
                targetBrain.needSystem.satisfy(NeedType.SOCIAL, 0.004F);
            }
            this.skillSystem.practice(SkillType.SOCIAL);
            this.psychologySystem.relieveStress(0.003F);
            this.psychologySystem.receiveTherapy(0.005F);
            if (rel.getOverallDisposition() > 0.3F && this.tickCounter % 600 == 0) {
                this.emotionState.trigger(Emotion.JOY, 0.15F);
                rel.onPositiveInteraction(0.05F);
            }
            VillagerBrain listener = SmartVillagerManager.getInstance().getBrain(target);
            if (listener != null && this.tickCounter % 500 == 0) shareStory(listener);
            // The ruler id may be null. equals then returns false, so no loyalty is added.
            UUID ruler = SocietySystem.getInstance().getRulerId();
            if (target.method_5667().equals(ruler)) this.psychologySystem.addLoyalty(ruler, 0.01F);
        }
        // 0.4 is only returned once social satisfaction passes 0.8, so a villager with no partner
        // nearby keeps wandering.
        return (this.needSystem.getSatisfaction(NeedType.SOCIAL) > 0.8F) ? 0.4F : 0.0F;
    }

    /**
     * Either condition is enough: their disposition toward us below -0.2, or their grudge against
     * us above 0.4.
     */
    private boolean refusesToTalk(VillagerBrain target) {
        Relationship theirView = target.socialNetwork.get(this.villager.method_5667());
        return ((theirView != null && theirView.getOverallDisposition() < -0.2F)
                || target.psychologySystem.getGrudge(this.villager.method_5667()) > 0.4F);
    }

    private float executeTrade() {
        class_2338 market = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
        // Partners are only sought once within the 6 check of the village centre.
        if (market != null && !this.villager.method_24515().method_19771(market, 6.0D)) {
            this.villager.method_5942().method_6337(market.method_10263() + 0.5D, market.method_10264(),
                    market.method_10260() + 0.5D, 0.55D);
            return 0.0F;
        }
        // The nearest villager able to barter is chosen, not the nearest villager. Partners
        // without a brain are skipped.
        class_1646 bestV = null; VillagerBrain bestPartner = null; double bestSq = Double.MAX_VALUE;
        for (class_1646 v : this.perception.getCachedNearbyVillagers()) {
            VillagerBrain partner = SmartVillagerManager.getInstance().getBrain(v);
            if (partner == null || !canBarter(partner)) continue;
            double sq = this.villager.method_5858((class_1297) v);
            if (sq < bestSq) { bestSq = sq; bestV = v; bestPartner = partner; }
        }
        if (bestV != null) {
            if (this.villager.method_5739((class_1297) bestV) > 4.0F) {
                this.villager.method_5942().method_6335((class_1297) bestV, 0.55D);
                return 0.0F;
            }
            this.villager.method_5988().method_6226((class_1297) bestV, 20.0F, 20.0F);
            if (tryBarter(bestPartner)) {
                this.needSystem.satisfy(NeedType.PURPOSE, 0.05F);
                bestPartner.needSystem.satisfy(NeedType.PURPOSE, 0.03F);
                this.skillSystem.practice(SkillType.TRADING);
                this.socialNetwork.getOrCreate(bestV.method_5667()).onPositiveInteraction(0.10F);
                bestPartner.socialNetwork.getOrCreate(this.villager.method_5667()).onPositiveInteraction(0.10F);
                if (this.villager.method_37908() instanceof class_3218 sw) {
                    sw.method_65096(class_2398.field_11211, bestV.method_23317(), bestV.method_23318() + 2.0D,
                            bestV.method_23321(), 3, 0.3D, 0.3D, 0.3D, 0.0D);
                }
                return 0.30F;
            }
        }
        this.needSystem.satisfy(NeedType.SOCIAL, 0.004F);
        return (this.needSystem.getSatisfaction(NeedType.PURPOSE) > 0.7F) ? 0.2F : 0.0F;
    }

    private boolean canBarter(VillagerBrain partner) {
        class_1792 iGive = surplusItem(this.inventory, partner.inventory);
        class_1792 iGet = surplusItem(partner.inventory, this.inventory);
        return (iGive != null && iGet != null && iGive != iGet);
    }

    /**
     * Surplus items are recomputed rather than reused from canBarter. Each side gives half its
     * count, capped at 8: holding 10 gives 5, holding 20 gives 8. Both stacks are removed before
     * either is added.
     */
    private boolean tryBarter(VillagerBrain partner) {
        class_1792 iGive = surplusItem(this.inventory, partner.inventory);
        class_1792 iGet = surplusItem(partner.inventory, this.inventory);
        if (iGive == null || iGet == null || iGive == iGet) return false;
        int giveN = Math.min(8, this.inventory.countItem(iGive) / 2);
        int getN = Math.min(8, partner.inventory.countItem(iGet) / 2);
        if (giveN <= 0 || getN <= 0) return false;
        class_1799 out = this.inventory.removeItem(iGive, giveN);
        class_1799 in = partner.inventory.removeItem(iGet, getN);
        partner.inventory.addOrDrop(out);
        this.inventory.addOrDrop(in);
        return true;
    }

    // Item this inventory holds plenty of (8+) while the other holds little (under 4)
    private class_1792 surplusItem(VillagerInventory mine, VillagerInventory theirs) {
        // The score is our count minus theirs, e.g. 20 against 2 scores 18. Ties keep the first
        // stack seen. A count of exactly 8 qualifies, and so does a partner count of 3.
        class_1792 best = null; int bestScore = 0;
        for (class_1799 s : mine.getAllItems()) {
            class_1792 it = s.method_7909();
            int have = mine.countItem(it), theyHave = theirs.countItem(it);
            if (have >= 8 && theyHave < 4 && have - theyHave > bestScore) { bestScore = have - theyHave; best = it; }
        }
        return best;
    }

    private void shareStory(VillagerBrain listener) {
        Memory m = this.memoryBank.getMostNotableMemory();
        // Only memories with an emotional tag are retold.
        if (m == null || m.getEmotionalTag() == null) return;
        long now = this.villager.method_37908().method_8510();
        String heard = "heard: " + m.getDescription();
        // A second telling reinforces the matching heard memory instead of storing a duplicate.
        // That match is only searched through the related entity, so without one a repeat changes
        // nothing.
        if (listener.memoryBank.hasMemoryOf(heard)) {
            if (m.getRelatedEntity() != null)
                for (Memory existing : listener.memoryBank.recallAboutEntity((UUID) m.getRelatedEntity()))
                    if (existing.getDescription().equals(heard)) { existing.reinforce(); break; }
            return;
        }
        // The listener keeps half the intensity, e.g. 0.8 becomes 0.4. Retelling a heard memory
        // adds another "heard: " prefix.
        listener.memoryBank.store(new Memory(MemoryType.SEMANTIC, heard, now, m.getLocation(),
                (UUID) m.getRelatedEntity(), m.getEmotionalTag(), m.getEmotionalIntensity() * 0.5F));
        Emotion tag = m.getEmotionalTag();
        boolean negative = (tag == Emotion.FEAR || tag == Emotion.ANGER || tag == Emotion.DISGUST);
        // Fear, anger or disgust about an entity sours the listener toward that entity, even with
        // no contact of their own.
        if (m.getRelatedEntity() != null && negative)
            listener.socialNetwork.getOrCreate((UUID) m.getRelatedEntity()).onNegativeInteraction(0.08F);
    }

    private float executeExplore() {
        this.needSystem.satisfy(NeedType.CURIOSITY, 0.003F);
        class_2338 self = this.villager.method_24515();
        class_2338 alarm = this.memoryBank.recallLocation("alarm");
        class_2338 home = this.memoryBank.recallLocation("home");
        class_243 dir;
        // Head away from a nearby alarm, else away from home, else along a drifting heading
        if (alarm != null && !alarm.equals(self) && alarm.method_19771(self, 30.0D)) {
            dir = class_243.method_24953(self).method_1020(
                    class_243.method_24953(alarm)).method_1029();
        } else if (home != null && !home.method_19771(self, 2.0D)) {
            dir = class_243.method_24953(self).method_1020(
                    class_243.method_24953(home)).method_1029();
        } else {
            dir = heading();
        }
        // Example: curiosity 0.6 gives 15 + 15 = 30 blocks. The target keeps the villager's own
        // height.
        int range = 15 + (int) (this.personality.getCuriosity() * 25.0F);
        class_2338 target = self.method_10069((int) (dir.field_1352 * range), 0,
                (int) (dir.field_1350 * range));
        this.villager.method_5942().method_6337(target.method_10263(), target.method_10264(),
                target.method_10260(), 0.5D);
        this.memoryBank.store(new Memory(MemoryType.SPATIAL, "explored",
                this.villager.method_37908().method_8510(), self, null, Emotion.ANTICIPATION, 0.15F));
        return (this.needSystem.getSatisfaction(NeedType.CURIOSITY) > 0.7F) ? 0.2F : 0.0F;
    }

    private class_243 heading() {
        // The low 16 bits of the UUID hash spread villagers over different headings. Adding 0.02
        // per tick turns the heading a full circle about every 314 ticks.
        double a = (this.villager.method_5667().hashCode() & 0xFFFF) * 0.7D + (this.tickCounter * 0.02D);
        return new class_243(Math.cos(a), 0.0D, Math.sin(a));
    }

    private float executeInvestigate() {
        class_2338 target = this.memoryBank.recallLocation("alarm");
        if (target == null) return executeExplore();
        this.needSystem.satisfy(NeedType.CURIOSITY, 0.004F);
        boolean fighter = (VillageManager.getInstance().getRole(this.villager.method_5667())
                == VillageManager.VillageRole.WARRIOR) || this.combatSystem.shouldFight();
        // Fighters stop farther out (6 against 3) and approach faster (1.6 against 0.55).
        if (this.villager.method_24515().method_19771(target, fighter ? 6.0D : 3.0D)) {
            if (fighter && SapienceConfig.get().enableCombat && !this.combatSystem.isInCombat()) {
                class_1309 foe = findThreatNear(target, 14.0D);
                if (foe != null) {
                    // Only players get a vendetta. Hostile mobs are fought without one.
                    if (foe instanceof class_1657) this.combatSystem.setVendettaTarget(foe.method_5667(), false);
                    this.combatSystem.enterCombat(foe);
                    this.militarySystem.equipForDuty();
                    this.emotionState.trigger(Emotion.ANGER, 0.25F);
                    return 0.3F;
                }
            }
            // The alarm is forgotten only on the non-combat path. After entering combat it stays,
            // so investigation resumes at the same spot.
            this.memoryBank.forgetLocation("alarm");
            boolean threatPresent = this.lastStimuli.stream().anyMatch(Stimulus::isThreatening);
            if (threatPresent) {
                this.emotionState.trigger(Emotion.FEAR, 0.3F);
            } else {
                this.emotionState.trigger(Emotion.JOY, 0.1F);
                this.needSystem.satisfy(NeedType.CURIOSITY, 0.1F);
            }
            return 0.3F;
        }
        this.villager.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264(),
                target.method_10260() + 0.5D, fighter ? 1.6D : 0.55D);
        return 0.0F;
    }

    private class_1309 findHostileNear(class_2338 pos, double radius) {
        class_238 box = new class_238(pos).method_1014(radius);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : this.villager.method_37908().method_8335((class_1297) this.villager, box)) {
            if (e instanceof class_1588 h && h.method_5805()) {
                double d = h.method_5858((class_1297) this.villager);
                if (d < bestD) { bestD = d; best = h; }
            }
        }
        return best;
    }

    /**
     * Any living hostile takes priority over players, even a player nearer to the villager.
     * Players are only considered when enableCombatVsPlayers is set.
     */
    private class_1309 findThreatNear(class_2338 pos, double radius) {
        class_1309 hostile = findHostileNear(pos, radius);
        if (hostile != null) return hostile;
        if (!SapienceConfig.get().enableCombatVsPlayers) return null;
        class_238 box = new class_238(pos).method_1014(radius);
        class_1657 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : this.villager.method_37908().method_8335((class_1297) this.villager, box)) {
            if (e instanceof class_1657 p && p.method_5805()
                    && !p.method_7325() && !p.method_31549().field_7477
                    && isPlayerThreat(p.method_5667())) {
                double d = p.method_5858((class_1297) this.villager);
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    private boolean isPlayerThreat(UUID playerId) {
        if (this.psychologySystem.getGrudge(playerId) > 0.4F) return true;
        if (this.knowledge.knows(playerId, KnowledgeSystem.Topic.HARMED_VILLAGER)) return true;

        // The reputation cutoff is inclusive: exactly -0.30 counts as a threat.
        return VillageManager.getInstance().getReputation(playerId) <= -0.30F;
    }

    /**
     * Stress rises and social satisfaction drains on every call, even when no burial site exists
     * and the villager just stands still.
     */
    private float executeMourn() {
        class_2338 grave = VillageManager.getInstance().getNearestBurialSite(this.villager.method_24515());
        if (grave != null && !this.villager.method_24515().method_19771(grave, 3.0D)) {
            this.villager.method_5942().method_6337(grave.method_10263() + 0.5D, grave.method_10264(),
                    grave.method_10260() + 0.5D, 0.45D);
            return 0.0F;
        }
        this.villager.method_5942().method_6340();
        this.intentionalStillness = true;
        if (grave != null) {
            this.villager.method_5988().method_20248(grave.method_10263() + 0.5D, grave.method_10264() + 1,
                    grave.method_10260() + 0.5D);
            // Sadness every 60 ticks. Speech every 120 ticks, and only if a named dead villager is
            // found.
            if (this.tickCounter % 60 == 0) this.emotionState.trigger(Emotion.SADNESS, 0.1F);
            if (this.tickCounter % 120 == 0) {
                String lost = strongestNamedDead();
                if (lost != null)
                    speech.say(this.villager,
                        this.pick(lost + "... I haven't forgotten you.", "Rest easy, " + lost + ".", "I still come to see you, " + lost + "."),
                        this.emotionState, true);
            }
        }
        this.needSystem.satisfy(NeedType.SOCIAL, -0.001F);
        this.psychologySystem.addStress(0.002F);
        return 0.0F;
    }

    private float executeCelebrate() {
        this.intentionalStillness = true;
        this.needSystem.satisfy(NeedType.SOCIAL, 0.005F);
        this.psychologySystem.relieveStress(0.01F);
        if (VillageManager.getInstance().isFestivalActive(this.villager.method_5667())) {
            class_2338 center = VillageManager.getInstance().getVillageCenter(this.villager.method_5667());
            if (center != null && !this.villager.method_24515().method_19771(center, 6.0D))
                this.villager.method_5942().method_6337(center.method_10263() + 0.5D, center.method_10264(),
                        center.method_10260() + 0.5D, 0.5D);
            this.emotionState.trigger(Emotion.JOY, 0.02F);
        }
        if (VillageManager.getInstance().isFestivalActive(this.villager.method_5667())) {
            float exuberance = this.personality.getExtraversion() * this.emotionState.getIntensity(Emotion.JOY);
            // floorMod keeps the phase in 0..39 for negative hash codes. This staggers hops by up
            // to 39 ticks within the shared 80-tick cycle.
            int phase = Math.floorMod(this.villager.method_5667().hashCode(), 40);
            // Exuberant villagers hop now and then, staggered per villager
            if (exuberance > 0.5F && (this.tickCounter + phase) % 80 == 0 && this.villager.method_24828()) {
                this.villager.method_18800(this.villager.method_18798().field_1352, 0.42D,
                        this.villager.method_18798().field_1350);
            }
        }
        return 0.0F;
    }

}
