package com.tortavik.bsp_core.looks;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.demo.DemoTotems;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LookDataPacket;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The server side of totem appearance changes: checks, cooldowns, the change itself and the
 * data sent back to the dialog.
 */
public final class LookActions {

    private LookActions() {}

    /** What the player asked for. */
    public enum Action {
        REQUEST, PUT, TAKE_OFF, SAVE, DELETE, PUT_SAVED, CHOOSE_HAT
    }

    /** The slot a hat pick uses to aim at a Demo Totem. */
    public static final int DEMO_SLOT = 1;

    /** Least time between two writes (put on, save, put on a saved look) by one player. */
    public static final long COOLDOWN_MS = 10_000L;

    /** When each player's last write happened. */
    private static final Map<UUID, Long> lastWrite = new HashMap<>();

    /** When each player's last action of any kind but a request happened. */
    private static final Map<UUID, Long> lastAction = new HashMap<>();

    /** Forget every player's timers. */
    public static void resetCooldowns() {
        lastWrite.clear();
        lastAction.clear();
    }

    /**
     * Drops both of this player's timers, so their next action is checked as if it were their
     * first.
     */
    public static void forget(UUID player) {
        lastWrite.remove(player);
        lastAction.remove(player);
    }

    /**
     * Carry out an appearance change and return the refusal reason; null on success.
     *
     * @param lookTag the new look for {@link Action#PUT} / {@link Action#SAVE}, null otherwise
     */
    @Nullable
    public static String perform(ServerPlayer player, BlockPos pos, Action action, int slot, String hat, @Nullable CompoundTag lookTag) {
        // These actions need a totem within reach at pos.
        boolean needsTotem = action == Action.PUT || action == Action.TAKE_OFF || action == Action.PUT_SAVED
                || action == Action.REQUEST;
        // The +0.5 offsets aim at the centre of the block at pos. The block entity is looked up
        // only when both checks pass, so out of reach it stays null.
        var at = player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0
                && player.m_9236_().m_46749_(pos) ? player.m_9236_().m_7702_(pos) : null;
        var totem = at instanceof ShatterTotemBlockEntity t ? t : null;
        var demo = at instanceof DemoTotemBlockEntity d ? d : null;
        // SAVE, DELETE and CHOOSE_HAT skip this check and work without a totem in reach.
        if (needsTotem && totem == null && demo == null) return "too_far";
        // Only demo admins may change a Demo Totem.
        boolean demoAdmin = demo != null && DemoTotems.isAdmin(player);
        // A pick in DEMO_SLOT counts as aimed at a Demo Totem even when none is in reach. The line
        // below then refuses it, rather than letting it change the player's own hat.
        boolean demoHat = action == Action.CHOOSE_HAT && (slot == LookActions.DEMO_SLOT
                || demo != null || (player.m_9236_().m_46749_(pos)
                        && player.m_9236_().m_7702_(pos) instanceof DemoTotemBlockEntity));
        if (demoHat && demo == null) return "too_far"; // a demo hat pick with no demo totem in reach
        var owners = LookOwners.get(player.f_8924_);
        // A short gap between any two actions, so clicks cannot be spammed.
        if (action != Action.REQUEST) {
            long now = System.currentTimeMillis();
            Long lastAny = lastAction.get(player.m_20148_());
            // A negative difference, from the clock stepping back, does not block. The time is
            // stored only once this check passes, so refused clicks do not extend the gap. Actions
            // refused further down still restart it.
            if (lastAny != null && now - lastAny >= 0 && now - lastAny < LookActions.gapMs) return "too_soon_short";
            lastAction.put(player.m_20148_(), now);
        }
        boolean writes = action == Action.PUT || action == Action.SAVE || action == Action.PUT_SAVED;
        // Demo admins skip the write cooldown. Line 150 also never records their writes.
        if (writes && !demoAdmin) {
            long now = System.currentTimeMillis();
            Long last = lastWrite.get(player.m_20148_());
            if (last != null && now - last < LookActions.COOLDOWN_MS) return "too_soon";
        }
        // What was on it before, for the log line below. The demo totem keeps a hat without a look.
        boolean hadDemoDress = demo != null && (demo.getLook() != null || !demo.getPlainHat().isEmpty());
        var look = action == Action.PUT || action == Action.SAVE ? TotemLook.load(lookTag) : null;
        if (look == null && (action == Action.PUT || action == Action.SAVE)) return "bad_look";
        String why = switch (action) {
            case REQUEST -> null;
            // At a non-demo totem, the reach check above guarantees totem is not null here.
            case PUT -> demo != null ? TotemLooks.applyDemo(player, demo, look) : TotemLooks.apply(player, totem, look);
            // Only a demo admin or the totem's owner may take a look off.
            case TAKE_OFF -> demo != null
                    ? (demoAdmin ? takeOff(demo) : "demo_admins")
                    : totem.isOwner(player.m_20148_()) ? takeOff(totem) : "not_owner";
            case SAVE -> owners.saveLook(player, slot, look, demoAdmin);
            case DELETE -> {
                owners.deleteLook(player, slot);
                yield null;
            }
            case PUT_SAVED -> {
                var owner = owners.record(player.m_20148_());
                // The bounds test comes before get(slot), so an out-of-range slot gives "no_saved"
                // instead of throwing.
                yield owner == null || slot < 0 || slot >= owner.saved.size() || owners.cleared(owner.saved.get(slot))
                        ? "no_saved"
                        : demo != null
                                ? TotemLooks.applyDemo(player, demo, owner.saved.get(slot))
                                : TotemLooks.apply(player, totem, owner.saved.get(slot));
            }
            // A pick not aimed at a demo totem changes the player's own hat choice.
            case CHOOSE_HAT -> demoHat
                    ? (demoAdmin ? plainHat(player, demo, pos, hat) : "demo_admins")
                    : owners.chooseHat(player, hat);
        };
        if (why == null && writes) {
            // Only a successful write starts the cooldown. Refused writes leave the last one's
            // time in place.
            if (!demoAdmin) lastWrite.put(player.m_20148_(), System.currentTimeMillis());
            // For SAVE it logs the saved look. Otherwise it logs the look read back from the totem
            // after the change.
            var done = action == Action.SAVE ? look : demo != null ? demo.getLook() : totem.getLook();
            BSPCore.LOGGER.info("{} {} a {} look{}: {}", player.m_36316_().getName(),
                    action == Action.SAVE ? "saved" : "put on", demo != null ? "demo totem" : "totem",
                    action == Action.SAVE ? " in slot " + slot : " at " + pos.m_123344_(), done);
        } else if (why == null && action == Action.TAKE_OFF && demo != null && hadDemoDress) {
            BSPCore.LOGGER.info("{} took the look or hat off a demo totem at {}",
                    player.m_36316_().getName(), pos.m_123344_());
        }
        return why;
    }

    /// Put the Demo Totem on its plain body with the given hat ("-" for none). Picking what it
    /// already shows does nothing.
    @Nullable
    private static String plainHat(ServerPlayer player, DemoTotemBlockEntity demo, BlockPos pos, String hat) {
        // "-" becomes empty, which the demo totem keeps as "no hat".
        String chosen = "-".equals(hat) ? "" : hat;
        if (!chosen.isEmpty() && !TotemHats.known(chosen)) return "unknown_hat";
        // Choosing what is already shown changes nothing and writes no log line.
        if (demo.getLook() != null || !demo.getPlainHat().equals(chosen)) {
            demo.setPlain(chosen);
            BSPCore.LOGGER.info("{} put a demo totem at {} on its plain body, {}",
                    player.m_36316_().getName(), pos.m_123344_(), chosen.isEmpty() ? "with no hat" : "wearing " + chosen);
        }
        return null;
    }

    /// Take the look and the hat off the Demo Totem.
    private static String takeOff(DemoTotemBlockEntity demo) {
        // A bare demo totem is left untouched.
        if (demo.getLook() != null || !demo.getPlainHat().isEmpty()) demo.setPlain("");
        return null;
    }

    /** Take the look off a Shatter Totem. */
    private static String takeOff(ShatterTotemBlockEntity totem) {
        if (totem.getLook() != null) totem.setLook(null);
        return null;
    }

    /** Perform an action for a player, show any refusal above the hotbar and send the dialog fresh data. */
    public static void handle(ServerPlayer player, BlockPos pos, Action action, int slot, String hat, @Nullable CompoundTag lookTag) {
        // A too_soon_short refusal returns before sendData, so it sends no packet either.
        String why = perform(player, pos, action, slot, hat, lookTag);
        // Short-gap refusals are dropped silently.
        if ("too_soon_short".equals(why)) return;
        // The cooldown message gets whole seconds: 10_000 / 1000 = 10.
        if (why != null) player.m_5661_(why.equals("too_soon")
                ? Component.m_237110_("message.bsp_core.looks.too_soon", LookActions.COOLDOWN_MS / 1000)
                : Component.m_237115_("message.bsp_core.looks." + why), true);
        // Sent after refusals too, so the dialog resyncs with the server's state.
        sendData(player, pos);
    }

    /** Send the dialog the player's record, the look on the totem at pos and the remaining cooldown. */
    public static void sendData(ServerPlayer player, BlockPos pos) {
        var owners = LookOwners.get(player.f_8924_);
        owners.check(player);
        var r = owners.record(player.m_20148_());
        // Unlike perform, there is no reach test here.
        var at = player.m_9236_().m_46749_(pos) ? player.m_9236_().m_7702_(pos) : null;
        // Only the totem's owner is sent its look.
        var own = at instanceof ShatterTotemBlockEntity t && t.isOwner(player.m_20148_()) ? t.getLook() : null;
        // The cooldown's remaining time, so the dialog locks the buttons for the right number of seconds.
        var last = lastWrite.get(player.m_20148_());
        // Example: a write 3000 ms ago leaves 10000 - 3000 = 7000 ms. Once the cooldown has passed
        // this stays at 0.
        long wait = last == null ? 0 : Math.max(0, LookActions.COOLDOWN_MS - (System.currentTimeMillis() - last));
        // At a Demo Totem: its look and plain hat, over the player's record.
        if (at instanceof DemoTotemBlockEntity demo) {
            own = demo.getLook();
            if (DemoTotems.isAdmin(player)) {
                r = TotemLooks.demoRecord(r, demo.getPlainHat());
                wait = 0;
            } else {
                // A copy, so overriding hatChoice does not change the stored record.
                r = r == null ? new LookOwner() : r.copy();
                r.hatChoice = demo.getPlainHat();
            }
        }
        // The packet always carries a record, an empty one if the player has none.
        BSPNetwork.sendTo(player, new LookDataPacket(pos,
                r == null ? new LookOwner().save() : r.save(),
                own == null ? null : own.save(), wait));
    }

    /** Least time between any two actions by one player, in milliseconds. */
    public static long gapMs = 250;
}
