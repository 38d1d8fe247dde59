// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** PassiveEntity: a mob that grows up; a negative breeding age is a baby. */
public abstract class class_1296 extends class_1308 {
    private int breedingAge;

    protected class_1296(class_1299<?> type, class_1937 world, float maxHealth) {
        super(type, world, maxHealth);
    }

    @Override
    public void tick() {
        super.tick();
        if (breedingAge < 0) breedingAge++;
        else if (breedingAge > 0) breedingAge--;
    }

    /** getBreedingAge. */
    public int method_5618() {
        return breedingAge;
    }

    /** setBreedingAge. */
    public void method_5614(int age) {
        this.breedingAge = age;
    }

    /** A baby grows up in 24000 ticks. */
    public void setBaby(boolean baby) {
        method_5614(baby ? -24000 : 0);
    }

    @Override
    public boolean method_6109() {
        return breedingAge < 0;
    }
}
