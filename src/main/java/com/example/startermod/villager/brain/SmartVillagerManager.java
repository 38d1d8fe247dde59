package com.example.startermod.villager.brain;

import com.example.startermod.villager.village.VillageManager;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2487;

/** Owns one VillagerBrain per villager, keyed by the villager's UUID. */
public class SmartVillagerManager {
    private static final SmartVillagerManager INSTANCE = new SmartVillagerManager();

    private final Map<UUID, VillagerBrain> brains = new LinkedHashMap<>();
    /** Brains saved by the last run, keyed by villager UUID, rebuilt when the villager is seen again. */
    private class_2487 saved = new class_2487();

    public static SmartVillagerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The villager's brain, made the first time the villager is seen (the tick wiring calls this).
     * A villager reloaded with its chunk or moved to another world is a new entity: its brain is
     * carried over onto it through NBT. A brain read back from NBT rejoins its village at once.
     */
    public VillagerBrain getOrCreate(class_1646 villager) {
        VillagerBrain brain = brains.get(villager.method_5667());
        if (brain == null || brain.getVillager() != villager) {
            String key = villager.method_5667().toString();
            class_2487 nbt = brain != null ? brain.toNbt() : saved.method_10545(key) ? saved.method_10562(key) : null;
            brain = nbt != null ? VillagerBrain.fromNbt(villager, nbt) : new VillagerBrain(villager);
            saved.method_10551(key);
            if (nbt != null) {
                VillageManager vm = VillageManager.getInstance();
                vm.assignRole(villager.method_5667(), vm.determineOptimalRole(brain));
            }
            brains.put(villager.method_5667(), brain);
        }
        return brain;
    }

    /** The brain already made for this villager, or null for one not yet seen. */
    public VillagerBrain getBrain(class_1646 villager) {
        return brains.get(villager.method_5667());
    }

    /** Every brain, in the order the villagers were first seen. */
    public Collection<VillagerBrain> getAllBrains() {
        return Collections.unmodifiableCollection(brains.values());
    }

    /** Brains with a build under way whose villager is in the world (not unloaded). */
    public int countBuilding() {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            if (b.getVillager().method_5805() && b.getBuildingSystem().isBuilding()) n++;
        }
        return n;
    }

    /** Forget a villager that died or was unloaded. */
    public void remove(UUID villagerId) {
        brains.remove(villagerId);
    }

    /** Takes the brains saved by the last run. */
    public void loadSaved(class_2487 nbt) {
        saved = nbt;
    }

    /** Every brain's toNbt by villager UUID, with the saved ones of villagers not seen this run. */
    public class_2487 saveAll() {
        class_2487 nbt = saved.method_10707();
        for (Map.Entry<UUID, VillagerBrain> e : brains.entrySet()) {
            nbt.method_10566(e.getKey().toString(), e.getValue().toNbt());
        }
        return nbt;
    }

    /** Drop every brain, for a server stop. */
    public void clear() {
        brains.clear();
        saved = new class_2487();
    }
}
