// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** RegistryEntry: a handle to a registered value. */
public interface class_6880<T> {
    /** value. */
    T comp_349();

    /** RegistryEntry.Reference: a direct reference holding the value. */
    class class_6883<T> implements class_6880<T> {
        private final T value;

        public class_6883(T value) {
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }
    }
}
