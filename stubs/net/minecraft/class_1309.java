// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

import java.util.EnumMap;
import java.util.Map;

/** LivingEntity: health, damage and death, equipment, sight, knockback, sleep and attributes. */
public abstract class class_1309 extends class_1297 {
    private float health;
    private final float maxHealth;
    private class_1282 lastDamageSource;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final class_1324 movementSpeed;
    private class_2338 sleepingPosition;
    private class_1268 activeHand;
    /** How often swingHand was called. */
    public int handSwings;

    protected class_1309(class_1299<?> type, class_1937 world, float maxHealth) {
        super(type, world);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.movementSpeed = new class_1324(type.movementSpeed);
    }

    @Override
    protected void move() {
        if (!method_6113()) super.move();
    }

    /** getHealth. */
    public float method_6032() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, maxHealth));
    }

    /** getMaxHealth. */
    public float method_6063() {
        return maxHealth;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0;
    }

    /** damage: asks Fabric's ALLOW_DAMAGE, wakes a sleeper, takes the health; at 0 the entity dies (AFTER_DEATH) and is removed. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (!method_5805()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (method_6113()) method_18400();
        lastDamageSource = source;
        health = Math.max(0, health - amount);
        if (health == 0) {
            method_31472();
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        return true;
    }

    /** equipStack. */
    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    /** getEquippedStack: EMPTY when nothing is there. */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    /** getMainHandStack. */
    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    /** swingHand. */
    public void method_6104(class_1268 hand) {
        handSwings++;
    }

    /** setCurrentHand: starts using the item in that hand (a shield is raised). */
    public void method_6019(class_1268 hand) {
        if (!handStack(hand).method_7960()) activeHand = hand;
    }

    /** clearActiveItem: stops using the item. */
    public void method_6021() {
        activeHand = null;
    }

    private class_1799 handStack(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** isBlocking: a shield in use. */
    public boolean method_6039() {
        return activeHand != null && handStack(activeHand).method_31574(class_1802.field_8255);
    }

    /** Raises (uses) or lowers the off-hand item. */
    public void setBlocking(boolean blocking) {
        if (blocking) method_6019(class_1268.field_5810);
        else method_6021();
    }

    /** canSee: no block between the two pairs of eyes. */
    public boolean method_6057(class_1297 other) {
        if (other.method_37908() != method_37908()) return false;
        class_3965 hit = method_37908().method_17742(new class_3959(method_33571(), other.method_33571(),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /** takeKnockback: pushed away from the direction (x, z) points to. */
    public void method_6005(double strength, double x, double z) {
        if (strength <= 0) return;
        class_243 v = method_18798();
        class_243 push = new class_243(x, 0, z).method_1029().method_1021(strength);
        method_18800(v.field_1352 / 2 - push.field_1352,
                method_24828() ? Math.min(0.4, v.field_1351 / 2 + strength) : v.field_1351,
                v.field_1350 / 2 - push.field_1350);
    }

    /** teleport. */
    public boolean method_6082(double x, double y, double z, boolean particleEffects) {
        method_5859(x, y, z);
        return true;
    }

    /** isBaby. */
    public boolean method_6109() {
        return false;
    }

    @Override
    protected float scale() {
        return method_6109() ? 0.5f : 1.0f;
    }

    /** sleep: lies down on the bed at pos. */
    public void method_18403(class_2338 pos) {
        method_18380(class_4050.field_18078);
        method_18402(pos);
        method_5859(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18799(class_243.field_1353);
    }

    /** setSleepingPosition. */
    public void method_18402(class_2338 pos) {
        this.sleepingPosition = pos;
    }

    /** isSleeping. */
    public boolean method_6113() {
        return sleepingPosition != null;
    }

    /** wakeUp: stands up on top of the bed. */
    public void method_18400() {
        if (sleepingPosition != null) {
            method_5859(sleepingPosition.method_10263() + 0.5, sleepingPosition.method_10264() + 1, sleepingPosition.method_10260() + 0.5);
        }
        sleepingPosition = null;
        method_18380(class_4050.field_18076);
    }

    /** getAttributeInstance: only movement speed exists here. */
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attribute == class_5134.field_23719 ? movementSpeed : null;
    }
}
