package com.example.startermod.villager.skills;

import com.example.startermod.villager.personality.Personality;

import net.minecraft.class_2487;

/**
 * Skill levels in [0, 1]. A villager starts at 0.05..0.25 in each skill according to the
 * personality it suits, and closes 0.2% of the gap to mastery with each practised action
 * (a twentieth of that for SOCIAL, which is practised on every tick of conversation).
 */
public class SkillSystem {

    private static final float GAIN = 0.002f;
    private static final float SOCIAL_GAIN = GAIN / 20f;

    private final float[] level = new float[SkillType.values().length];

    public SkillSystem(Personality p) {
        start(SkillType.FARMING, p.getConscientiousness());
        start(SkillType.MINING, p.getWorkEthic());
        start(SkillType.WOODCUTTING, p.getWorkEthic());
        start(SkillType.BUILDING, (p.getCreativity() + p.getConscientiousness()) / 2f);
        start(SkillType.COMBAT, p.getBravery());
        start(SkillType.FISHING, 1f - p.getExtraversion());
        start(SkillType.SOCIAL, p.getSociability());
        start(SkillType.TRADING, (p.getExtraversion() + p.getAgreeableness()) / 2f);
        start(SkillType.CRAFTING, p.getCreativity());
        start(SkillType.COOKING, p.getAgreeableness());
    }

    private void start(SkillType s, float aptitude) {
        level[s.ordinal()] = 0.05f + 0.2f * aptitude;
    }

    /** One practised action: the level rises by a share of what is left to learn. */
    public void practice(SkillType s) {
        float gain = s == SkillType.SOCIAL ? SOCIAL_GAIN : GAIN;
        level[s.ordinal()] += (1f - level[s.ordinal()]) * gain;
    }

    public float getLevel(SkillType s) {
        return level[s.ordinal()];
    }

    /** Work speed multiplier: 0.5 for a novice up to 1.5 for a master, never zero. */
    public float getSpeed(SkillType s) {
        return 0.5f + level[s.ordinal()];
    }

    /** The highest skill (earliest on ties); never null. */
    public SkillType getBestSkill() {
        SkillType best = SkillType.FARMING;
        for (SkillType s : SkillType.values()) if (level[s.ordinal()] > level[best.ordinal()]) best = s;
        return best;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (SkillType s : SkillType.values()) nbt.method_10548(s.name(), level[s.ordinal()]);
        return nbt;
    }

    /** Restores saved levels; skills absent from the compound keep their starting level. */
    public void loadFromNbt(class_2487 nbt) {
        for (SkillType s : SkillType.values()) {
            if (nbt.method_10545(s.name())) level[s.ordinal()] = Math.max(0f, Math.min(1f, nbt.method_10583(s.name())));
        }
    }
}
