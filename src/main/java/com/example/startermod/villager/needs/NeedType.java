package com.example.startermod.villager.needs;

/**
 * The seven needs every villager carries. VillagerSpeech switches over them with no default
 * branch, so this set is exhaustive.
 */
public enum NeedType {
    HUNGER,
    REST,
    SAFETY,
    SOCIAL,
    PURPOSE,
    COMFORT,
    CURIOSITY
}
