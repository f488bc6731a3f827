package com.tortavik.bsp_core.vault;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.coin.ShatterCoinItem;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A Coin Vault block: slots for Shatter coins, owned by one player. Touching vaults of one owner
 * form a group; a group that fills a whole box of more than one block is drawn as one vault
 * (FORMED). What the vault holds is told to the {@link VaultLedger}, which pays the owner's
 * interest. When the vault is broken by anyone but its owner the coins are kept for the owner,
 * who collects them at any of their vaults; the owner breaking it gets them back at once.
 */
public class CoinVaultBlockEntity extends BlockEntity {

    public static final int SLOTS = 27;

    private final ItemStackHandler items = new ItemStackHandler(SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.m_41720_() instanceof ShatterCoinItem;
        }

        @Override
        protected void onContentsChanged(int slot) {
            changed = true;
            m_6596_();
        }
    };

    @Nullable
    private UUID owner;
    /** Set when the contents changed since they were last told to the ledger. */
    private boolean changed;
    /** Who is breaking the vault, told by the block just before it goes. */
    @Nullable
    private UUID breaker;
    /** The lowest corner of the box this vault is part of, and the box's size; 1x1x1 when unformed. */
    private BlockPos boxAt;
    private int boxX = 1, boxY = 1, boxZ = 1;
    /** The coin epoch ({@link SeasonData#coinEpoch}) the coins were kept in; -1 until first seen. */
    private int coinEpoch = -1;

    public CoinVaultBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COIN_VAULT.get(), pos, state);
        this.boxAt = pos;
    }

    public ItemStackHandler getItems() {
        return items;
    }

    // ---- owner ----

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public void setOwner(Player player) {
        this.owner = player.m_20148_();
        this.changed = true;
        m_6596_();
        tellLedger();
    }

    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.m_20148_());
    }

    /** The owner and the members of the owner's team may open the vault; anyone else sees it locked. */
    public boolean mayOpen(ServerPlayer player) {
        if (isOwner(player)) return true;
        if (owner == null || !Teams.enabled()) return false;
        Team mine = Teams.teamOf(player.f_8924_, owner);
        Team theirs = Teams.teamOf(player.f_8924_, player.m_20148_());
        return mine != null && theirs != null && mine.id.equals(theirs.id);
    }

    // ---- the group ----

    /** The vaults of the same owner touching this one, through each other, in position order. */
    public List<CoinVaultBlockEntity> group() {
        List<CoinVaultBlockEntity> out = new ArrayList<>();
        if (f_58857_ == null) return List.of(this);
        Set<BlockPos> seen = new HashSet<>();
        Deque<CoinVaultBlockEntity> todo = new ArrayDeque<>();
        todo.add(this);
        seen.add(f_58858_);
        while (!todo.isEmpty()) {
            CoinVaultBlockEntity v = todo.poll();
            out.add(v);
            for (Direction d : Direction.values()) {
                BlockPos at = v.f_58858_.m_121945_(d);
                if (seen.add(at) && f_58857_.m_7702_(at) instanceof CoinVaultBlockEntity near
                        && Objects.equals(near.owner, owner)) {
                    todo.add(near);
                }
            }
        }
        out.sort(Comparator.comparingLong(v -> v.f_58858_.m_121878_()));
        return out;
    }

    /** Works out the group of {@code vault} again: a group filling a whole box is formed into one. */
    public static void reform(CoinVaultBlockEntity vault) {
        Level level = vault.f_58857_;
        if (level == null || level.f_46443_) return;
        List<CoinVaultBlockEntity> group = vault.group();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (CoinVaultBlockEntity v : group) {
            BlockPos p = v.f_58858_;
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        int x = maxX - minX + 1, y = maxY - minY + 1, z = maxZ - minZ + 1;
        boolean box = group.size() > 1 && group.size() == x * y * z;
        BlockPos corner = new BlockPos(minX, minY, minZ);
        for (CoinVaultBlockEntity v : group) {
            v.boxAt = box ? corner : v.f_58858_;
            v.boxX = box ? x : 1;
            v.boxY = box ? y : 1;
            v.boxZ = box ? z : 1;
            BlockState st = level.m_8055_(v.f_58858_);
            if (st.m_61138_(CoinVaultBlock.FORMED) && st.m_61143_(CoinVaultBlock.FORMED) != box) {
                level.m_7731_(v.f_58858_, st.m_61124_(CoinVaultBlock.FORMED, box), 3);
            }
            v.m_6596_();
            level.m_7260_(v.f_58858_, st, st, 3);
        }
    }

    /** Whether this vault draws the formed box: the box's lowest corner does. */
    public boolean drawsBox() {
        return boxAt.equals(f_58858_) && boxX * boxY * boxZ > 1;
    }

    /** The side the box's door faces: the facing of the vault that draws it. */
    public Direction door() {
        return m_58900_().m_61138_(CoinVaultBlock.FACING) ? m_58900_().m_61143_(CoinVaultBlock.FACING) : Direction.NORTH;
    }

    public int boxX() {
        return boxX;
    }

    public int boxY() {
        return boxY;
    }

    public int boxZ() {
        return boxZ;
    }

    // ---- the ledger ----

    private void tellLedger() {
        if (!changed || owner == null || !(f_58857_ instanceof ServerLevel level)) return;
        changed = false;
        VaultLedger.get(level.m_7654_()).record(owner, GlobalPos.m_122643_(level.m_46472_(), f_58858_),
                VaultLedger.countCoins(stacks(), null));
    }

    private List<ItemStack> stacks() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < items.getSlots(); i++) out.add(items.getStackInSlot(i));
        return out;
    }

    public void serverTick(ServerLevel level) {
        int epoch = SeasonData.get(level.m_7654_()).coinEpoch;
        if (coinEpoch != epoch) {
            // A season reset raised the epoch: the coins of the ended season go.
            if (coinEpoch >= 0) for (int i = 0; i < SLOTS; i++) items.setStackInSlot(i, ItemStack.f_41583_);
            coinEpoch = epoch;
            m_6596_();
        }
        tellLedger();
    }

    // ---- breaking ----

    /** The player breaking this vault. */
    public void brokenBy(Player player) {
        this.breaker = player.m_20148_();
    }

    /**
     * The vault is gone: it leaves the ledger, and its coins go back to the owner at once when the
     * owner broke it, else they are kept for the owner to collect. An ownerless vault drops them.
     */
    public void onBroken(ServerLevel level) {
        VaultLedger ledger = VaultLedger.get(level.m_7654_());
        ledger.forget(GlobalPos.m_122643_(level.m_46472_(), f_58858_));
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack st : stacks()) if (!st.m_41619_()) stacks.add(st.m_41777_());
        for (int i = 0; i < items.getSlots(); i++) items.setStackInSlot(i, ItemStack.f_41583_);
        changed = false;
        if (stacks.isEmpty()) return;
        ServerPlayer ownerOnline = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        if (owner == null || (owner.equals(breaker) && ownerOnline != null)) {
            for (ItemStack st : stacks) {
                if (ownerOnline == null || !ownerOnline.m_150109_().m_36054_(st)) {
                    Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), st);
                }
            }
            return;
        }
        List<ItemStack> stamped = new ArrayList<>();
        ledger.addRecovered(owner, SeasonData.get(level.m_7654_()).coinEpoch, VaultLedger.countCoins(stacks, stamped), stamped);
        if (ownerOnline != null) {
            ownerOnline.m_5661_(Component.m_237115_("message.bsp_core.vault.broken").m_130940_(ChatFormatting.RED), false);
        }
    }

    /** Gives the owner the coins of their broken vaults, kept since. */
    public static void collectRecovered(ServerPlayer player) {
        List<ItemStack> back = VaultLedger.get(player.f_8924_).takeRecoveredStacks(player.m_20148_(), SeasonData.get(player.f_8924_).coinEpoch);
        int n = 0;
        for (ItemStack st : back) {
            n += st.m_41613_();
            if (!player.m_150109_().m_36054_(st)) player.m_36176_(st, false);
        }
        if (n > 0) player.m_5661_(Component.m_237110_("message.bsp_core.vault.recovered", n).m_130940_(ChatFormatting.GOLD), false);
    }

    // ---- saving and the client ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Items", items.serializeNBT());
        tag.m_128405_("CoinEpoch", coinEpoch);
        writeShared(tag);
    }

    private void writeShared(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128365_("BoxAt", NbtUtils.m_129224_(boxAt));
        tag.m_128385_("Box", new int[] {boxX, boxY, boxZ});
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("Items")) items.deserializeNBT(tag.m_128469_("Items"));
        coinEpoch = tag.m_128441_("CoinEpoch") ? tag.m_128451_("CoinEpoch") : -1;
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        if (tag.m_128441_("BoxAt")) boxAt = NbtUtils.m_129239_(tag.m_128469_("BoxAt"));
        int[] box = tag.m_128465_("Box");
        if (box.length == 3) {
            boxX = box[0];
            boxY = box[1];
            boxZ = box[2];
        }
    }

    /** Clients learn the owner and the box, not the coins. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
