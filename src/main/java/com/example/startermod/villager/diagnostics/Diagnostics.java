package com.example.startermod.villager.diagnostics;

import com.example.startermod.StarterMod;

import java.util.Map;

import net.minecraft.class_1646;

/**
 * Log lines about what villagers do and what goes wrong, through the mod's logger. Nothing here
 * throws: diagnostics must never break the tick that reports.
 */
public final class Diagnostics {
    private static final Diagnostics INSTANCE = new Diagnostics();
    /** Dig-down steps are summed and logged once per this many. */
    private static final int DIG_DOWN_REPORT = 100;

    private int digDowns;

    public static Diagnostics get() {
        return INSTANCE;
    }

    private static String who(class_1646 v) {
        return v == null ? "?" : v.method_5667() + "@" + v.method_24515().method_23854();
    }

    /** A named event (BUILD_COMPLETE, REVENGE, ...) with a detail. */
    public void event(String code, class_1646 villager, String detail) {
        try {
            StarterMod.LOGGER.info("[Sapience] {} {}: {}", code, who(villager), detail);
        } catch (Throwable ignored) {
        }
    }

    /** Damage from the surroundings, with no attacker. */
    public void hazard(class_1646 villager, String source, float amount) {
        try {
            StarterMod.LOGGER.info("[Sapience] HAZARD {}: {} for {}", who(villager), source, amount);
        } catch (Throwable ignored) {
        }
    }

    /** A call for help: how many allies were in range, how many came, and why the others did not. */
    public void rally(class_1646 villager, int alliesInRange, int defenders, Map<String, Integer> reasons) {
        try {
            StarterMod.LOGGER.info("[Sapience] RALLY {}: {}/{} defended, reasons {}", who(villager), defenders, alliesInRange, reasons);
        } catch (Throwable ignored) {
        }
    }

    /** A caught failure; where names the place. */
    public void exception(String where, Throwable t) {
        try {
            StarterMod.LOGGER.error("[Sapience] exception in {}", where, t);
        } catch (Throwable ignored) {
        }
    }

    /** A miner dug one step down toward stone. */
    public void noteDigDown() {
        try {
            if (++digDowns % DIG_DOWN_REPORT == 0) StarterMod.LOGGER.info("[Sapience] {} dig-down steps so far", digDowns);
        } catch (Throwable ignored) {
        }
    }
}
