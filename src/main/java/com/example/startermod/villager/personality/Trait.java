package com.example.startermod.villager.personality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Named personality traits a villager is known by. A trait shows once the value behind it
 * reaches {@link #SHOWS}; the strongest is the dominant one, and a very strong dominant trait
 * also gives an epithet ("Ada the Bold").
 */
public enum Trait {
    CURIOUS("Curious", "the Curious", Personality::getCuriosity),
    DILIGENT("Diligent", "the Diligent", Personality::getWorkEthic),
    OUTGOING("Outgoing", "the Lively", Personality::getExtraversion),
    RESERVED("Reserved", "the Quiet", p -> 1f - p.getExtraversion()),
    KIND("Kind", "the Kind", Personality::getAgreeableness),
    SURLY("Surly", "the Gruff", p -> 1f - p.getAgreeableness()),
    ANXIOUS("Anxious", "the Nervous", Personality::getAnxietyProneness),
    STEADY("Steady", "the Calm", p -> 1f - p.getNeuroticism()),
    BRAVE("Brave", "the Bold", Personality::getBravery),
    TIMID("Timid", "the Meek", p -> 1f - p.getBravery()),
    CREATIVE("Creative", "the Dreamer", Personality::getCreativity);

    /** Value at which a trait shows at all. */
    private static final float SHOWS = 0.72f;
    /** Value at which the dominant trait becomes an epithet. */
    private static final float EPITHET = 0.8f;

    public final String label;
    private final String epithet;
    private final Function<Personality, Float> value;

    Trait(String label, String epithet, Function<Personality, Float> value) {
        this.label = label;
        this.epithet = epithet;
        this.value = value;
    }

    /** The traits this personality shows, strongest first (ties in declaration order); may be empty. */
    public static List<Trait> of(Personality p) {
        List<Trait> out = new ArrayList<>();
        for (Trait t : values()) if (t.value.apply(p) >= SHOWS) out.add(t);
        out.sort(Comparator.comparing((Trait t) -> t.value.apply(p)).reversed());
        return out;
    }

    /** The dominant trait's epithet when it is very pronounced, else null. Pure, so stable per personality. */
    public static String epithetOf(Personality p) {
        List<Trait> traits = of(p);
        if (traits.isEmpty()) return null;
        Trait top = traits.get(0);
        return top.value.apply(p) >= EPITHET ? top.epithet : null;
    }
}
