package com.example.startermod.villager.social;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DramaDirector;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

/**
 * Onlookers of one deed need not agree. Each witness judges what was done to the subject; when
 * some care and others are cold, the most moved on each side speaks up and nearby players hear
 * that the village is split.
 */
public final class ReactionDivergence {
    public enum Catalyst { STRUCK, GIFTED }

    /** A reaction counts as taking a side past this magnitude. */
    static final float SIDE_THRESHOLD = 0.15f;
    private static final double TELL_RADIUS = 34.0;

    private ReactionDivergence() {}

    /** The witnesses' brains within radius of the subject react to the catalyst. */
    public static void witness(class_3218 world, class_1646 subject, Catalyst catalyst, double radius) {
        List<VillagerBrain> witnesses = new ArrayList<>();
        for (class_1297 e : world.method_8335(subject, subject.method_5829().method_1014(radius))) {
            if (e instanceof class_1646 v && v.method_5858(subject) <= radius * radius) {
                VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
                if (b != null) witnesses.add(b);
            }
        }
        resolve(subject, catalyst, witnesses);
    }

    /**
     * Collects each witness's reaction. When they divide, the warmest and the coldest witness
     * voice it and the split is told to players nearby.
     * @return the reactions, in witness order
     */
    public static List<Float> resolve(class_1646 subject, Catalyst catalyst, List<VillagerBrain> witnesses) {
        List<Float> reactions = new ArrayList<>();
        VillagerBrain warmest = null, coldest = null;
        float most = SIDE_THRESHOLD, least = -SIDE_THRESHOLD;
        int caring = 0, cold = 0;
        for (VillagerBrain w : witnesses) {
            float r = w.reactToWitnessedCatalyst(subject, catalyst);
            reactions.add(r);
            if (r > SIDE_THRESHOLD) caring++;
            if (r < -SIDE_THRESHOLD) cold++;
            if (r > most) { most = r; warmest = w; }
            if (r < least) { least = r; coldest = w; }
        }
        if (warmest == null || coldest == null) return reactions;
        boolean struck = catalyst == Catalyst.STRUCK;
        warmest.voiceReaction(struck ? "Leave them alone!" : "They deserve every kindness.");
        coldest.voiceReaction(struck ? "They had it coming." : "Why them, of all people?");
        if (subject.method_37908() instanceof class_3218 sw) {
            VillagerBrain vb = SmartVillagerManager.getInstance().getBrain(subject);
            String name = vb != null ? vb.displayName() : "a villager";
            DramaDirector.submit(sw, "§e⚖ §7The village is split over " + (struck ? "the blow to §f" : "the gift to §f")
                    + name + "§7: " + caring + " took their side, " + cold + " looked on coldly.",
                    subject.method_23317(), subject.method_23318(), subject.method_23321(), TELL_RADIUS);
        }
        return reactions;
    }
}
