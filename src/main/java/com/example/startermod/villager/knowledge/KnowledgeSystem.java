package com.example.startermod.villager.knowledge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * What a villager believes about others: facts seen first-hand and rumours
 * heard in gossip. Beliefs lose confidence over time and are forgotten when
 * too faint; hearsay starts weaker and fades faster than what was witnessed.
 */
public class KnowledgeSystem {

    /** What a belief says about its subject, with how well it reflects on them. */
    public enum Topic {
        DANGEROUS(-0.7f), HARMED_VILLAGER(-1.0f), IS_KIND(0.6f), HELPED_VILLAGER(0.8f), DIED(0f);

        /** -1 (damning) .. 1 (glowing). */
        public final float sentiment;

        Topic(float sentiment) { this.sentiment = sentiment; }
    }

    /** One belief about one subject. */
    public static class Belief {
        public final UUID subject;
        public final Topic topic;
        public float confidence;
        final boolean firstHand;
        final long learnedAt;

        Belief(UUID subject, Topic topic, float confidence, boolean firstHand, long learnedAt) {
            this.subject = subject;
            this.topic = topic;
            this.confidence = confidence;
            this.firstHand = firstHand;
            this.learnedAt = learnedAt;
        }
    }

    /** Gossip is not fact: a rumour is held at this share of the teller's confidence. */
    private static final float HEARSAY = 0.7f;
    private static final float FORGET_BELOW = 0.05f;

    private final List<Belief> beliefs = new ArrayList<>();

    private Belief find(UUID subject, Topic topic) {
        for (Belief b : beliefs) if (b.topic == topic && b.subject.equals(subject)) return b;
        return null;
    }

    /** Seen with one's own eyes: full confidence, replacing any rumour. */
    public void witness(UUID subject, Topic topic, long now) {
        Belief old = find(subject, topic);
        if (old != null) beliefs.remove(old);
        beliefs.add(new Belief(subject, topic, 1f, true, now));
    }

    /** Takes a rumour; true only when it is new to this villager. */
    public boolean hear(UUID subject, Topic topic, float confidence, long now) {
        float held = confidence * HEARSAY;
        if (held < FORGET_BELOW || find(subject, topic) != null) return false;
        beliefs.add(new Belief(subject, topic, held, false, now));
        return true;
    }

    public boolean knows(UUID subject, Topic topic) {
        return find(subject, topic) != null;
    }

    /** Net reputation of the subject in [-1, 1]. */
    public float sentimentToward(UUID subject) {
        float sum = 0f;
        for (Belief b : beliefs) if (b.subject.equals(subject)) sum += b.topic.sentiment * b.confidence;
        return Math.max(-1f, Math.min(1f, sum));
    }

    /**
     * The belief most worth telling this listener: one they lack and that is not
     * about themselves, the most confident first, the newest on a tie. Null when none.
     */
    public Belief pickGossipFor(KnowledgeSystem listener, UUID listenerId) {
        Belief best = null;
        for (Belief b : beliefs) {
            if (b.subject.equals(listenerId) || listener.knows(b.subject, b.topic)) continue;
            if (best == null || b.confidence > best.confidence
                    || b.confidence == best.confidence && b.learnedAt > best.learnedAt) best = b;
        }
        return best;
    }

    /** Called every 200 ticks: confidence fades (hearsay faster) and faint beliefs are forgotten. */
    public void decay() {
        for (Belief b : beliefs) b.confidence *= b.firstHand ? 0.998f : 0.995f;
        beliefs.removeIf(b -> b.confidence < FORGET_BELOW);
    }

    public class_2487 toNbt() {
        class_2499 list = new class_2499();
        for (Belief b : beliefs) {
            class_2487 c = new class_2487();
            c.method_10582("subject", b.subject.toString());
            c.method_10582("topic", b.topic.name());
            c.method_10548("confidence", b.confidence);
            c.method_10556("firstHand", b.firstHand);
            c.method_10544("learnedAt", b.learnedAt);
            list.add(c);
        }
        class_2487 nbt = new class_2487();
        nbt.method_10566("beliefs", list);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        beliefs.clear();
        class_2499 list = nbt.method_10554("beliefs", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 c = list.method_10534(i);
            beliefs.add(new Belief(UUID.fromString(c.method_10558("subject")), Topic.valueOf(c.method_10558("topic")),
                    c.method_10583("confidence"), c.method_10577("firstHand"), c.method_10537("learnedAt")));
        }
    }
}
