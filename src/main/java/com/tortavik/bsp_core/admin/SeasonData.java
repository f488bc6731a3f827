package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The season on this server: its number and reset stamps, last season's winner, the prizes and
 * LuckPerms groups of the top three places, and the items owed to players who were away when
 * they were handed out.
 */
public final class SeasonData extends SavedData {

    private static final String DATA_NAME = "bsp_core_season";
    /** Longest LuckPerms group name a prize place takes. */
    public static final int GROUP_MAX = 36;

    /** The running season; the first is season 1. */
    public int number = 1;
    /** Season resets so far; a player stamped below it has a reset to catch up on. */
    public int resetEpoch;
    /** Raised with every reset, so coins of an earlier season can be told apart. */
    public int coinEpoch;
    /** When the running season started; 0 before the first reset. */
    public long startMs;
    /** When the last reset ran; 0 before the first. */
    public long resetMs;
    public String lastWinner = "";
    public int lastWinnerPoints;
    /** Items owed to players who were away, handed over at their next login. */
    public final Map<UUID, List<ItemStack>> pendingItems = new HashMap<>();
    /** The LuckPerms group each of the top three places is given, "" for none. */
    public final String[] prizeGroups = {"", "", ""};
    /** The prizes of the top places, ten slots a place. */
    public final ItemStackHandler rewards = new ItemStackHandler(40) {
        /** A prize placed or taken in the rewards menu is saved. */
        @Override
        protected void onContentsChanged(int slot) {
            m_77762_();
        }
    };

    public static SeasonData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SeasonData::load, SeasonData::new, DATA_NAME);
    }

    /** A LuckPerms group name, or "" for none: letters, digits, _ . and -, not starting with . or -. */
    public static boolean validGroup(String group) {
        return group.isEmpty() || group.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0," + (GROUP_MAX - 1) + "}");
    }

    /** Sets the group of a place (0 to 2); the caller has checked it with {@link #validGroup}. */
    public static void setPrizeGroup(MinecraftServer server, int place, String group, String by) {
        SeasonData data = get(server);
        data.prizeGroups[place] = group;
        data.m_77762_();
        BSPCore.LOGGER.info("Season prize place {} gives LuckPerms group \"{}\" now (set by {})",
                place + 1, group, by);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Number", number);
        tag.m_128405_("ResetEpoch", resetEpoch);
        tag.m_128405_("CoinEpoch", coinEpoch);
        tag.m_128356_("StartMs", startMs);
        tag.m_128356_("ResetMs", resetMs);
        tag.m_128359_("LastWinner", lastWinner);
        tag.m_128405_("LastWinnerPoints", lastWinnerPoints);
        ListTag pending = new ListTag();
        pendingItems.forEach((id, items) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            ListTag stacks = new ListTag();
            for (ItemStack st : items) {
                stacks.add(st.m_41739_(new CompoundTag()));
            }
            t.m_128365_("Items", stacks);
            pending.add(t);
        });
        tag.m_128365_("Pending", pending);
        ListTag groups = new ListTag();
        for (String g : prizeGroups) {
            groups.add(StringTag.m_129297_(g));
        }
        tag.m_128365_("PrizeGroups", groups);
        tag.m_128365_("Rewards", rewards.serializeNBT());
        return tag;
    }

    public static SeasonData load(CompoundTag tag) {
        SeasonData d = new SeasonData();
        // A world saved before the first season was written starts at season 1.
        if (tag.m_128441_("Number")) d.number = tag.m_128451_("Number");
        d.resetEpoch = tag.m_128451_("ResetEpoch");
        d.coinEpoch = tag.m_128451_("CoinEpoch");
        d.startMs = tag.m_128454_("StartMs");
        d.resetMs = tag.m_128454_("ResetMs");
        d.lastWinner = tag.m_128461_("LastWinner");
        d.lastWinnerPoints = tag.m_128451_("LastWinnerPoints");
        // 10: compound tags, 8: string tags.
        for (Tag x : tag.m_128437_("Pending", 10)) {
            CompoundTag t = (CompoundTag) x;
            List<ItemStack> items = new ArrayList<>();
            for (Tag s : t.m_128437_("Items", 10)) {
                ItemStack st = ItemStack.m_41712_((CompoundTag) s);
                if (!st.m_41619_()) items.add(st);
            }
            if (!items.isEmpty()) d.pendingItems.put(t.m_128342_("Id"), items);
        }
        int i = 0;
        for (Tag g : tag.m_128437_("PrizeGroups", 8)) {
            if (i < d.prizeGroups.length) d.prizeGroups[i++] = g.m_7916_();
        }
        if (tag.m_128441_("Rewards")) d.rewards.deserializeNBT(tag.m_128469_("Rewards"));
        return d;
    }
}
