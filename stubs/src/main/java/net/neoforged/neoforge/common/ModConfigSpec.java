// Stand-in for NeoForge's ModConfigSpec (caravansconvoys test host): config values with defaults and ranges, loaded from a TOML table.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.tomlj.TomlArray;
import org.tomlj.TomlTable;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() { return loaded; }

    /** Reads every value from the table (null = all defaults); a missing, mistyped or out-of-range entry keeps its default. */
    public void load(TomlTable table) {
        for (ConfigValue<?> v : values) v.load(table == null ? null : table.get(v.path));
        loaded = true;
    }

    public static class Builder {
        private final List<String> context = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String path) {
            context.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) context.remove(context.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> kind = defaultValue.getClass();
            return add(new ConfigValue<>(this, path, defaultValue, kind::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(this, path, defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String[] comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, String path, T defaultValue, Predicate<Object> validator) {
            this.path = new ArrayList<>(builder.context);
            this.path.addAll(List.of(path.split("\\.")));
            this.comment = builder.comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        /**
         * Only the in-memory value changes here, while NeoForge's ConfigValue.set writes the value
         * into the backing config.
         */
        public void set(T newValue) { value = newValue; }

        /** TOML numbers come as Long/Double and arrays as TomlArray; turn them into the value's own type. */
        Object convert(Object raw) {
            return raw instanceof TomlArray array ? array.toList() : raw;
        }

        @SuppressWarnings("unchecked")
        void load(Object raw) {
            Object v = raw == null ? null : convert(raw);
            // A number outside its range falls back to the default here, whereas NeoForge's range
            // check clamps it to the nearer bound.
            value = v != null && validator.test(v) ? (T) v : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Long l && l == l.intValue() ? (Object) l.intValue() : raw;
        }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? (Object) n.doubleValue() : raw;
        }

        public double getAsDouble() { return get(); }
    }
}
