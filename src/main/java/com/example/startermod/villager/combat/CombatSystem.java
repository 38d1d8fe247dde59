package com.example.startermod.villager.combat;

import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * Melee fighting: close in on one target, strike with the held weapon when the swing is ready,
 * and keep a shield raised between blows. A vendetta target that is not lethal is let go once
 * beaten below a fifth of its health.
 */
public class CombatSystem {
    private static final double DETECT_RANGE = 16.0;
    private static final double REACH = 2.5;
    /** A target farther than this has got away. */
    private static final double LOSE_RANGE = 32.0;
    /** A fight that lasts this long (a minute) is given up. */
    private static final int GIVE_UP_TICKS = 1200;
    /** Ticks a shield stays down after an axe knocked it aside, as for a player. */
    private static final int SHIELD_COOLDOWN = 100;
    private static final float SPARE_BELOW = 0.2f;

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;
    private final Personality personality;

    private class_1309 target;
    private int combatTicks;
    private int attackCooldown;
    private int shieldCooldown;
    private boolean shieldUp;
    private float performance = 1.0f;
    private UUID vendettaTarget;
    private boolean vendettaLethal;

    public CombatSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills, Personality personality) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
        this.personality = personality;
    }

    /** Living hostile mobs in sight within 16 blocks, nearest first. */
    public List<class_1309> detectThreats() {
        List<class_1309> out = new ArrayList<>();
        for (class_1297 e : villager.method_37908().method_8335(villager, villager.method_5829().method_1014(DETECT_RANGE))) {
            if (e instanceof class_1588 h && h.method_5805() && villager.method_5739(h) <= DETECT_RANGE && villager.method_6057(h)) {
                out.add(h);
            }
        }
        out.sort(Comparator.comparingDouble(villager::method_5858));
        return out;
    }

    /** Takes on a target and arms for it. */
    public void enterCombat(class_1309 t) {
        if (t == null || t == villager || !t.method_5805()) return;
        if (t != target) combatTicks = 0;
        target = t;
        inventory.equipBestWeapon();
    }

    /** Ends the fight and forgets any vendetta. */
    public void exitCombat() {
        breakOff();
        vendettaTarget = null;
        vendettaLethal = false;
    }

    /** Stops fighting to get out of the water; a vendetta stays set for when the fight resumes. */
    public void breakOffForWater() {
        breakOff();
    }

    private void breakOff() {
        target = null;
        combatTicks = 0;
        lowerShield();
        villager.method_5942().method_6340();
    }

    public boolean isInCombat() {
        return target != null;
    }

    public void setVendettaTarget(UUID id, boolean lethal) {
        vendettaTarget = id;
        vendettaLethal = lethal;
    }

    /** Disposition to fight: brave enough (a weapon at hand adds courage) and not badly hurt. */
    public boolean shouldFight() {
        boolean armed = !inventory.getBestWeapon().method_7960()
                || VillagerInventory.attackDamage(villager.method_6118(class_1304.field_6173).method_7909()) > 0;
        return personality.getBravery() + (armed ? 0.15f : 0f) >= 0.5f
                && villager.method_6032() > villager.method_6063() * 0.3f;
    }

    public void setPerformanceModifier(float modifier) {
        performance = Math.max(0.3f, Math.min(1.0f, modifier));
    }

    /** An axe knocked the shield aside: it drops and stays down a while. */
    public void disableShield() {
        lowerShield();
        shieldCooldown = SHIELD_COOLDOWN;
    }

    /** One tick of the fight: drop a lost or spared target, else approach or strike. */
    public void tick() {
        if (target == null) return;
        if (attackCooldown > 0) attackCooldown--;
        if (shieldCooldown > 0) shieldCooldown--;
        if (!target.method_5805() || target.method_37908() != villager.method_37908()
                || villager.method_5739(target) > LOSE_RANGE || ++combatTicks > GIVE_UP_TICKS) {
            exitCombat();
            return;
        }
        if (!vendettaLethal && target.method_5667().equals(vendettaTarget)
                && target.method_6032() < target.method_6063() * SPARE_BELOW) {
            exitCombat();
            return;
        }
        villager.method_5988().method_6226(target, 30f, 30f);
        if (villager.method_5739(target) > REACH) {
            villager.method_5942().method_6335(target, 0.8 + 0.4 * personality.getBravery());
            raiseShield();
            return;
        }
        villager.method_5942().method_6340();
        if (attackCooldown > 0) {
            raiseShield();
            return;
        }
        lowerShield();
        strike();
    }

    /** A blow with what the main hand holds (a fist does 1), scaled by skill and body state. */
    private void strike() {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        class_1799 weapon = villager.method_6118(class_1304.field_6173);
        float base = Math.max(1f, VillagerInventory.attackDamage(weapon.method_7909()));
        float damage = base * performance * (0.75f + 0.5f * skills.getLevel(SkillType.COMBAT));
        villager.method_6104(class_1268.field_5808);
        if (target.method_64397(world, villager.method_48923().method_48812(villager), damage)) {
            target.method_6005(0.4, villager.method_23317() - target.method_23317(), villager.method_23321() - target.method_23321());
        }
        skills.practice(SkillType.COMBAT);
        // Axes swing slower than swords, as in the game; a tired villager slower still.
        int swing = weapon.method_7909() instanceof class_1743 ? 20 : 13;
        attackCooldown = (int) (swing / performance);
    }

    private void raiseShield() {
        if (shieldUp || shieldCooldown > 0 || !villager.method_6118(class_1304.field_6171).method_31574(class_1802.field_8255)) return;
        villager.method_6019(class_1268.field_5810);
        shieldUp = true;
    }

    private void lowerShield() {
        if (!shieldUp) return;
        villager.method_6021();
        shieldUp = false;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        if (vendettaTarget != null) {
            nbt.method_25927("vendetta", vendettaTarget);
            nbt.method_10556("lethal", vendettaLethal);
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        vendettaTarget = nbt.method_10545("vendetta") ? nbt.method_25926("vendetta") : null;
        vendettaLethal = nbt.method_10577("lethal");
    }
}
