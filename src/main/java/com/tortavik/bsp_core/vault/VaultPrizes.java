package com.tortavik.bsp_core.vault;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.ShatterCoinItem;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vault's weighted prize table, saved with the overworld. Each prize keeps its full item stack, tags
 * included, so it pays out exactly as it was stored.
 */
public class VaultPrizes extends SavedData {

    /**
     * Save name of this table in the overworld's data storage.
     */
    private static final String DATA_NAME = "bsp_core_vault_prizes";
    /** The most entries the table holds, unknown ones included. */
    public static final int MAX_PRIZES = 24;

    /** Holds its own copy of the stack. */
    public record Prize(ItemStack stack, int weight) {
        public Prize {
            stack = stack.m_41777_();
        }
    }

    /** id, count, weight. */
    public static final Object[][] DEFAULTS = {
            {"minecraft:diamond", 8, 21},
            {"minecraft:netherite_ingot", 1, 12},
            {"minecraft:totem_of_undying", 1, 12},
            {"allthemodium:allthemodium_ingot", 2, 12},
            {"minecraft:enchanted_golden_apple", 1, 10},
            {"bsp_core:illyrium_ingot", 2, 8},
            {"allthemodium:vibranium_ingot", 1, 8},
            {"minecraft:nether_star", 1, 5},
            {"allthemodium:unobtainium_ingot", 1, 4},
            {"mekanism:pellet_polonium", 2, 4},
            {"minecraft:elytra", 1, 3},
            {"mekanism:pellet_antimatter", 1, 1},
    };

    private final List<Prize> prizes = new ArrayList<>();
    /** Entries whose item is not installed: kept verbatim so they survive the save. */
    private final List<CompoundTag> unknown = new ArrayList<>();

    public static VaultPrizes get(MinecraftServer server) {
        // Reads from the overworld's storage, so one table serves every dimension. The default
        // table is built only when nothing is saved yet.
        return server.m_129783_().m_8895_().m_164861_(VaultPrizes::load, VaultPrizes::withDefaults, DATA_NAME);
    }

    public static VaultPrizes withDefaults() {
        VaultPrizes table = new VaultPrizes();
        for (Object[] row : DEFAULTS) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation((String) row[0]));
            // A missing id can come back as null or as air, so both are skipped.
            if (item == null || item == Items.f_41852_) {
                BSPCore.LOGGER.info("BSP-Core: vault prize {} left out of the default table: its mod is not installed", row[0]);
                continue;
            }
            table.prizes.add(new Prize(new ItemStack(item, (int) row[1]), (int) row[2]));
        }
        // Marks the new table dirty so the defaults are written on the next save.
        table.m_77762_();
        return table;
    }

    public List<Prize> prizes() {
        return Collections.unmodifiableList(prizes);
    }

    /** How many known prizes the table can take beside the unknown entries. */
    public int room() {
        // Unknown entries take their slots first. With 24 or more of them, room is 0 and set keeps
        // no known prize.
        return Math.max(0, MAX_PRIZES - unknown.size());
    }

    public void set(List<Prize> list) {
        prizes.clear();
        int room = room();
        for (Prize prize : list) {
            // Empty stacks, negative weights and anything past room are dropped. List order
            // decides which entries survive. A zero weight is kept but can never be rolled.
            if (!prize.stack().m_41619_() && prize.weight() >= 0 && prizes.size() < room) {
                prizes.add(prize);
            }
        }
        m_77762_();
    }

    /**
     * Adopts a table and, when network storage is enabled, writes it to the network copy.
     */
    public void setAndShare(List<Prize> list) {
        set(list);
        // The table is cleaned by set before the network copy is written. The snbt also carries
        // the unknown entries.
        if (NetworkStorage.enabled()) {
            NetworkStorage.vaultPrizesWrite(snbt());
        }
    }

    public String snbt() {
        return m_7176_(new CompoundTag()).toString();
    }

    /**
     * Adopts a table pulled from the network copy. Prizes whose namespace is not installed are kept verbatim,
     * exactly as on disk. False only for a reading that fails outright.
     */
    public boolean applySnbt(String snbt) {
        // An identical text is not parsed again, and the table is not marked dirty.
        if (snbt.equals(snbt())) {
            return true;
        }
        CompoundTag tag;
        try {
            tag = TagParser.m_129359_(snbt);
        } catch (CommandSyntaxException | RuntimeException e) {
            BSPCore.LOGGER.error("BSP-Core: the network's vault prize table could not be read: {}", e.toString());
            return false;
        }
        // load caps the incoming table at MAX_PRIZES, as it does on disk.
        VaultPrizes read = load(tag);
        prizes.clear();
        prizes.addAll(read.prizes);
        unknown.clear();
        unknown.addAll(read.unknown);
        m_77762_();
        return true;
    }

    /** Prizes in the table whose mod is missing. */
    public int unknownCount() {
        return unknown.size();
    }

    public int totalWeight() {
        int total = 0;
        for (Prize prize : prizes) {
            total += prize.weight();
        }
        return total;
    }

    /**
     * One weighted roll. Null when the table carries no weight.
     */
    @Nullable
    public Prize roll(RandomSource random) {
        int total = totalWeight();
        if (total <= 0) {
            return null;
        }
        // pick is below total, so a prize is always found. With weights 3 and 1, picks 0 to 2 give
        // the first and pick 3 the second. A zero weight can never take pick below 0.
        int pick = random.m_188503_(total);
        for (Prize prize : prizes) {
            pick -= prize.weight();
            if (pick < 0) {
                return prize;
            }
        }
        return null;
    }

    /**
     * Pays the rolls out as loose items; what the inventory can't take is dropped at the feet.
     * Rare draws are announced with the odds they were drawn from. Returns how many prizes landed.
     */
    public int pay(ServerPlayer player, int rolls, RandomSource random) {
        int paid = 0;
        // Read once and used for the announced odds. If the full default table loads, its weights
        // sum to 100, so a weight-4 prize is announced as 1 in 25.
        int total = totalWeight();
        int rare = BSPConfig.VAULT_PRIZE_RARE_WEIGHT.get();
        for (int i = 0; i < rolls; i++) {
            Prize prize = roll(random);
            // Null only when no prize carries weight, so the remaining rolls are skipped and paid
            // counts only prizes that landed.
            if (prize == null) {
                break;
            }
            // The stored prize is copied so that stamping and inventory insertion never change it.
            ItemStack out = prize.stack().m_41777_();
            if (out.m_41720_() instanceof ShatterCoinItem) {
                CoinStamp.stamp(out, CoinStamp.teamOf(player.f_8924_, player.m_20148_()));
            }
            // The name is taken before the inventory can use up the stack. The message count comes
            // from the stored prize for the same reason.
            Component name = out.m_41786_().m_6881_();
            if (!player.m_150109_().m_36054_(out)) {
                player.m_36176_(out, false);
            }
            // The rare bound is inclusive.
            if (prize.weight() <= rare) {
                player.m_5661_(
                        Component.m_237110_("message.bsp_core.vault.prize_rare",
                                prize.stack().m_41613_(), name, Math.round((double) total / Math.max(1, prize.weight())))
                                .m_130940_(ChatFormatting.AQUA),
                        false);
                player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.0f);
            } else {
                player.m_5661_(
                        Component.m_237110_("message.bsp_core.vault.prize", prize.stack().m_41613_(), name)
                                .m_130940_(ChatFormatting.AQUA),
                        false);
            }
            paid++;
        }
        return paid;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Prize prize : prizes) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("Item", prize.stack().m_41739_(new CompoundTag()));
            entry.m_128405_("Weight", prize.weight());
            list.add(entry);
        }
        for (CompoundTag entry : unknown) {
            // Copied so the saved tag shares nothing with the table.
            list.add(entry.m_6426_());
        }
        tag.m_128365_("Prizes", list);
        return tag;
    }

    public static VaultPrizes load(CompoundTag tag) {
        VaultPrizes table = new VaultPrizes();
        // 10 is the compound tag type. Entries of any other type are skipped.
        for (Tag element : tag.m_128437_("Prizes", 10)) {
            CompoundTag entry = (CompoundTag) element;
            // The cap counts known and unknown entries together and keeps the first 24 in saved
            // order.
            if (table.prizes.size() + table.unknown.size() >= MAX_PRIZES) {
                BSPCore.LOGGER.warn("BSP-Core: the vault prize table holds more than {} prizes; the rest are left out", MAX_PRIZES);
                break;
            }
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (!stack.m_41619_()) {
                // A negative stored weight is read as 0.
                table.prizes.add(new Prize(stack, Math.max(0, entry.m_128451_("Weight"))));
            } else if (!entry.m_128469_("Item").m_128461_("id").isEmpty()) {
                table.unknown.add(entry.m_6426_());
            }
        }
        return table;
    }
}
