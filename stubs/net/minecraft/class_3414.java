// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** SoundEvent: a sound, known by its id (e.g. "entity.villager.yes"). */
public record class_3414(String id) {
}
