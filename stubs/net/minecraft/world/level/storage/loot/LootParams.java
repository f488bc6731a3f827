// Stand-in for Minecraft's LootParams (what a loot roll is given): only the members bsp_core calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {

    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> values;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> values) {
        this.level = level;
        this.values = Map.copyOf(values);
    }

    /** getLevel. */
    public ServerLevel m_287182_() { return level; }

    /** getParamOrNull. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_287159_(LootContextParam<T> param) { return (T) values.get(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> values = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter. */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            values.put(param, value);
            return this;
        }

        /** create. */
        public LootParams m_287235_(LootContextParamSet set) {
            // The set is ignored here, unlike Minecraft, whose create throws when a parameter that
            // the set requires is missing.
            return new LootParams(level, values);
        }
    }
}
