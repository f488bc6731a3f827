package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.totem.TotemCount;

import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Claim conditions, matched against the keys in Kit.conditions.
 */
public enum KitCondition {
    /** Passes when the player owns no totems. */
    NO_TOTEM("no_totem") {
        @Override
        public Result test(ServerPlayer player) {
            int owned = TotemCount.of(player);
            // The count travels with the verdict so it can be reported.
            return new Result(owned == 0, owned);
        }

        @Override
        public void confirm(ServerPlayer player, Consumer<Result> then) {
            Kits.totemsElsewhere.ask(player, elsewhere -> {
                // Callers must treat null as unknown, not as a failed check.
                if (elsewhere == null) {
                    then.accept(null); // the count elsewhere is unknown
                    return;
                }
                // The local count plus the count reported from elsewhere.
                int owned = TotemCount.local(player) + elsewhere;
                then.accept(new Result(owned == 0, owned));
            });
        }
    };

    public record Result(boolean ok, long number) {}

    public final String key;

    KitCondition(String key) {
        this.key = key;
    }

    public abstract Result test(ServerPlayer player);

    /**
     * Tests the player, including any state the local inventory cannot show. Local-only
     * conditions answer synchronously; a null result means the answer is unknown.
     */
    public void confirm(ServerPlayer player, Consumer<Result> then) {
        then.accept(test(player));
    }

    @Nullable
    public static KitCondition of(String name) {
        for (KitCondition c : values()) {
            // Matches the key or the constant name in any case: "no_totem", "NO_TOTEM" and
            // "No_Totem" all match.
            if (c.key.equals(name) || c.name().equals(name.toUpperCase(Locale.ROOT))) {
                return c;
            }
        }
        return null;
    }
}
