package com.example.startermod.villager.religion;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.social.Relationship;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Faith: the temple, each villager's devotion and the funeral rite. Devotion starts from a
 * stable per-villager leaning and grows with each funeral a villager mourns at. The rite is a
 * ritual only once a temple stands.
 */
public class ReligionSystem {
    private static final ReligionSystem INSTANCE = new ReligionSystem();

    static final long FUNERAL_TICKS = 1200;
    static final float MOURNING_DEVOTION = 0.05f;

    private class_2338 temple;
    private final Map<UUID, Float> gained = new HashMap<>();
    private class_3218 funeralWorld;
    private UUID funeralFor;
    private long funeralEnds;

    public static ReligionSystem getInstance() {
        return INSTANCE;
    }

    public void setTempleLocation(class_2338 pos) {
        temple = pos;
    }

    public class_2338 getTempleLocation() {
        return temple;
    }

    public boolean isTempleBuilt() {
        return temple != null;
    }

    /** In [0,1]: a leaning in [0,0.5) fixed by the UUID, plus devotion gained in mourning. */
    public float getDevotion(UUID villager) {
        float leaning = (villager.hashCode() & 0xFFFF) / 65536f * 0.5f;
        return Math.min(1f, leaning + gained.getOrDefault(villager, 0f));
    }

    /** A funeral rite is under way at the temple. */
    public boolean isRitualActive() {
        return temple != null && funeralWorld != null && funeralWorld.method_8510() < funeralEnds;
    }

    /**
     * Holds a funeral for the deceased: everyone who thought well of them mourns and gains
     * devotion. Further calls for the same death while it runs (each devout witness starts one)
     * change nothing.
     */
    public void startFuneral(class_3218 world, UUID deceased) {
        long now = world.method_8510();
        if (deceased.equals(funeralFor) && world == funeralWorld && now < funeralEnds) return;
        funeralWorld = world;
        funeralFor = deceased;
        funeralEnds = now + FUNERAL_TICKS;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            Relationship r = b.getSocialNetwork().get(deceased);
            if (r != null && r.getOverallDisposition() > 0f) {
                gained.merge(b.getVillager().method_5667(), MOURNING_DEVOTION, Float::sum);
            }
        }
    }

    /** Forget temple, devotion and funerals, for a server stop. */
    public void reset() {
        temple = null;
        gained.clear();
        funeralWorld = null;
        funeralFor = null;
        funeralEnds = 0;
    }
}
