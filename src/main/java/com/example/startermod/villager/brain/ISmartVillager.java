package com.example.startermod.villager.brain;

/** Implemented by the villager entity (through a mixin) so the brain can push its gene colour to it. */
public interface ISmartVillager {
    /** Packed RGB colour from the villager's genome, shown on the entity. */
    void setSapienceGenes(int packedColor);
}
