package com.example.startermod.villager.skills;

/** What a villager can get good at. */
public enum SkillType {
    FARMING("farmer"),
    MINING("miner"),
    WOODCUTTING("lumberjack"),
    BUILDING("builder"),
    COMBAT("warrior"),
    FISHING("fisher"),
    SOCIAL("talker"),
    TRADING("trader"),
    CRAFTING("crafter"),
    COOKING("cook");

    private final String displayName;

    SkillType(String displayName) {
        this.displayName = displayName;
    }

    /** The practitioner, as in "A master %s never tires of this." */
    public String getDisplayName() {
        return displayName;
    }
}
