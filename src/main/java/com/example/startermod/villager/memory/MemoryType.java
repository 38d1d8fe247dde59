package com.example.startermod.villager.memory;

/** Kinds of memory: places, lived events, hearsay and knowledge, and dealings with others. */
public enum MemoryType {
    SPATIAL,
    EPISODIC,
    SEMANTIC,
    SOCIAL
}
