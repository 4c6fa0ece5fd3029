// Stand-in for Minecraft's Holder (caravansconvoys test host): wraps a value; a Reference also knows its registry to answer tag checks.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        public Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T value() { return value; }

        @Override
        public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }
    }
}
