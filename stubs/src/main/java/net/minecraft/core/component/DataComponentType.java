// Stand-in for Minecraft's DataComponentType (caravansconvoys test host): an identity key for one kind of item data.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        public DataComponentType<T> build() {
            return new DataComponentType<T>() {
                @Override
                public String toString() {
                    return "DataComponentType@" + Integer.toHexString(System.identityHashCode(this));
                }
            };
        }
    }
}
