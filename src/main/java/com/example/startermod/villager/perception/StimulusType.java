package com.example.startermod.villager.perception;

/**
 * Kinds of things a villager can perceive. Threatening kinds make the villager afraid, drive
 * flight and combat, and are stored as fear memories; positive kinds are remembered with joy.
 * Sound alarms and startles are not threats in themselves: they send the villager to look.
 */
public enum StimulusType {
    VILLAGER_NEARBY(false, false),
    PLAYER_NEARBY(false, false),
    FRIENDLY_ENTITY_NEARBY(false, true),
    ANIMAL_NEARBY(false, false),
    DAY_TIME(false, true),
    NIGHT_TIME(false, false),
    SMELL_COOKING(false, true),
    SMELL_SMOKE(false, false),
    WEATHER_RAIN(false, false),
    WEATHER_THUNDER(false, false),
    FOOD_NEARBY(false, true),
    ITEM_ON_GROUND(false, false),
    DARKNESS(false, false),
    ARMED_PLAYER(true, false),
    SOUND_ALARM(false, false),
    STARTLED(false, false),
    VILLAGER_DEATH(false, false),
    HURT(true, false),
    PLAYER_GIFT(false, true),
    /** A hostile mob in sight; carries the mob's position and UUID. */
    HOSTILE_NEARBY(true, false);

    final boolean threatening;
    final boolean positive;

    StimulusType(boolean threatening, boolean positive) {
        this.threatening = threatening;
        this.positive = positive;
    }
}
