// Stand-in for Forge's ForgeConfigSpec (config values bound to a TOML file through night-config): only the members bsp_core uses.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private CommentedConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Writes the values to the file they were loaded from. */
    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new TomlWriter().write(config, w);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stand-in: reads the file (or nothing, when it is missing), fills in defaults, corrects invalid or out-of-range
     * values, drops unknown keys, binds the values and saves the file with its comments.
     */
    public synchronized void loadFrom(Path file) {
        CommentedConfig read = TomlFormat.newConfig();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object raw = read.get(v.path);
            out.set(v.path, raw != null && v.valid.test(raw) ? raw : v.correct(raw));
        }
        comments.forEach((path, comment) -> {
            if (out.contains(path)) out.setComment(path, comment);
        });
        this.config = out;
        this.file = file;
        save();
    }

    private synchronized Object raw(List<String> path) {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return config.get(path);
    }

    private synchronized void setRaw(List<String> path, Object value) {
        if (config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
        config.set(path, value);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            StringBuilder b = new StringBuilder();
            for (String line : lines) b.append(b.length() > 0 ? "\n " : " ").append(line);
            comment = b.toString();
            return this;
        }

        /**
         * Ignored in this stub; Forge keeps the key as the next value's translation key for config
         * screens.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * Ignored in this stub; Forge marks the next value as needing a world restart to take
         * effect.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder push(String group) {
            return push(List.of(group));
        }

        public Builder push(List<String> groups) {
            path.addAll(groups);
            if (comment != null) comments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            String c = comment == null ? (extra == null ? null : " " + extra) : extra == null ? comment : comment + "\n " + extra;
            if (c != null) comments.put(value.path, c);
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> at(List<String> key) {
            List<String> full = new ArrayList<>(path);
            full.addAll(key);
            return List.copyOf(full);
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return define(List.of(key), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> key, T defaultValue) {
            return value(key, () -> defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return value(List.of(key), () -> defaultValue, validator);
        }

        private <T> ConfigValue<T> value(List<String> key, Supplier<T> defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(at(key), defaultValue, validator), null);
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(at(List.of(key)), defaultValue), null);
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(at(List.of(key)), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(new LongValue(at(List.of(key)), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(at(List.of(key)), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(at(List.of(key)), defaultValue),
                    "Allowed Values: " + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                            .map(Enum::name).toList()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ListValue<>(at(List.of(key)), () -> defaultValue, elementValidator, false), null);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> key,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<>(at(key), defaultSupplier, elementValidator, true), null);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(comments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        final Predicate<Object> valid;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> valid) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.valid = valid;
        }

        /** The value to store for a missing or invalid one: the default, unless a type knows better. */
        Object correct(Object raw) {
            return store(getDefault());
        }

        /** The stored form of a value. */
        Object store(T value) {
            return value;
        }

        /** The value from its stored form. */
        @SuppressWarnings("unchecked")
        T read(Object raw) {
            return (T) raw;
        }

        public List<String> getPath() {
            return path;
        }

        /** The value; throws IllegalStateException while the config is not loaded. */
        @Override
        public T get() {
            // Reads the stored entry on every call, whereas Forge's ConfigValue caches the value
            // after the first read and clears that cache when the config reloads.
            return read(spec.raw(path));
        }

        public void set(T value) {
            spec.setRaw(path, store(value));
        }

        public void save() {
            spec.save();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, o -> o instanceof Boolean);
        }
    }

    /** A number within bounds; a number out of them is clamped on load, anything else replaced by the default. */
    static class Ranged<N extends Number & Comparable<N>> extends ConfigValue<N> {
        private final N min;
        private final N max;
        private final Function<Number, N> cast;

        /** stored: what the file may hold as it is (TOML reads small integers as Integer, big ones as Long). */
        Ranged(List<String> path, N defaultValue, N min, N max, Function<Number, N> cast, Predicate<Object> stored) {
            super(path, () -> defaultValue, o -> stored.test(o)
                    && cast.apply((Number) o).compareTo(min) >= 0 && cast.apply((Number) o).compareTo(max) <= 0);
            this.min = min;
            this.max = max;
            this.cast = cast;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof Number n) || raw instanceof Double && !(min instanceof Double)) return getDefault();
            return cast.apply(Math.max(min.doubleValue(), Math.min(max.doubleValue(), n.doubleValue())));
        }

        @Override
        N read(Object raw) {
            return cast.apply((Number) raw);
        }
    }

    public static class IntValue extends Ranged<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, min, max, Number::intValue, o -> o instanceof Integer);
        }
    }

    public static class LongValue extends Ranged<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, min, max, Number::longValue, o -> o instanceof Long || o instanceof Integer);
        }
    }

    public static class DoubleValue extends Ranged<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, min, max, Number::doubleValue, o -> o instanceof Double);
        }
    }

    /** Stored by name; any case is accepted on load. */
    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, E defaultValue) {
            super(path, () -> defaultValue, o -> o instanceof String s && find(defaultValue.getDeclaringClass(), s) != null);
            this.type = defaultValue.getDeclaringClass();
        }

        private static <E extends Enum<E>> E find(Class<E> type, String name) {
            for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(name)) return e;
            return null;
        }

        @Override
        Object store(E value) {
            return value.name();
        }

        @Override
        E read(Object raw) {
            return raw instanceof String s ? find(type, s) : type.cast(raw);
        }
    }

    /** A list; invalid elements are dropped on load, and an empty result falls back to the default unless allowed. */
    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> element;
        private final boolean allowEmpty;

        ListValue(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> element, boolean allowEmpty) {
            super(path, defaultSupplier, o -> o instanceof List<?> l && (allowEmpty || !l.isEmpty()) && l.stream().allMatch(element));
            this.element = element;
            this.allowEmpty = allowEmpty;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof List<?> l)) return store(getDefault());
            List<Object> kept = new ArrayList<>(l);
            kept.removeIf(element.negate());
            return kept.isEmpty() && !allowEmpty ? store(getDefault()) : kept;
        }

        @Override
        Object store(List<? extends T> value) {
            return new ArrayList<>(value);
        }
    }
}
