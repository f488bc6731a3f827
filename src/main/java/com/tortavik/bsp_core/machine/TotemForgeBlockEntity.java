package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.BspTransfer;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.discord.DiscordAlerts;
import com.tortavik.bsp_core.material.MoltenMetals;
import com.tortavik.bsp_core.material.TotemMouldItem;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.StealStatusPacket;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.StealState;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Totem Forge: a multiblock that melts the configured bill of metal and pours it into a mould of seven
 * pieces and a core, casting a shatter totem for the player who starts the pour.
 * <p>
 * A player who owns no totem pours for free; otherwise the pour costs coins for each totem they own. Once the
 * casting has set, the pourer can take the totem, and any other player may try to steal it by staying near the
 * forge long enough.
 */
public class TotemForgeBlockEntity extends MultiblockControllerBlockEntity {

    /**
     * mB of molten metal one ingot gives.
     */
    public static final int MB_PER_INGOT = 90;

    /**
     * Mould places; the last one holds the core.
     */
    public static final int PLACES = 8;

    /**
     * Index of the core place, PLACES - 1; places 0 to 6 take moulds.
     */
    public static final int CORE = 7;

    private static final int INPUT = 0, LAVA = 1;
    private static final List<MachineBlockEntity.Slot> LAYOUT = List.of(
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.INPUT, 44, 31),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.FUEL, 44, 58),
            new MachineBlockEntity.Slot(MachineBlockEntity.Role.RF, 152, 60));

    /**
     * Layers of the structure; each letter maps to a block in {@link #blockFor(char)}.
     */
    private static final String[][] PATTERN = {{"IH", "XH"}, {"..", ".."}, {"TC", "TP"}};

    // ---- bill of metal

    public static final int MAX_BILL_INGOTS = 99999;

    /**
     * One line of the bill: a metal the forge needs and how many ingots of it. <code>item</code> is set for a
     * single item line; <code>tag</code> is set for a <code>#tag</code> line that matches any item carrying it.
     */
    public record Metal(String key, @Nullable Item item, @Nullable TagKey<Item> tag, int ingots) {
        public boolean matches(ItemStack stack) {
            return !stack.m_41619_()
                    && (item != null ? stack.m_150930_(item) : tag != null && stack.m_204117_(tag));
        }

        public int capacity() {
            return ingots * MB_PER_INGOT;
        }
    }

    /**
     * The parsed bill, rebuilt when the config list changes or tags reload.
     */
    private record Bill(List<? extends String> source, List<Metal> lines) {
    }

    @Nullable
    private static volatile Bill cache;

    /**
     * The bill of metal this forge melts: each config line an item id or a <code>#tag</code>, followed by
     * <code>=n</code> for the ingot count. Lines that name nothing known or carry a bad count are left out.
     */
    public static List<Metal> bill() {
        List<? extends String> src = BSPConfig.TFORGE_BILL.get();
        // The volatile field is read once into a local so the check and the return use the same
        // Bill, even if another thread clears or replaces the cache meanwhile. Two threads racing
        // here may both parse, but both parse the same source, so either result may win.
        Bill c = cache;
        // Compared by identity, so the bill is parsed again whenever the config returns a
        // different list object, even one with equal contents.
        if (c == null || c.source() != src) {
            c = new Bill(src, parse(src));
            cache = c;
        }
        return c.lines();
    }

    /**
     * Drop the cached bill, the next read parses fresh.
     */
    public static void forgetBill() {
        cache = null;
    }

    private static List<Metal> parse(List<? extends String> src) {
        List<Metal> out = new ArrayList<>();
        for (String s : src) {
            int x = s.lastIndexOf('=');
            int n;
            try {
                n = x < 0 ? 0 : Integer.parseInt(s.substring(x + 1));
            } catch (NumberFormatException ignored) {
                n = 0;
            }
            // This check must stay ahead of the substring below. A line with no '=' has x of -1,
            // so n is 0 and the line is dropped here rather than reaching substring(0, -1), which
            // would throw. The ceiling also bounds capacity: 99999 ingots × 90 mB = 8,999,910 mB,
            // which fits in an int.
            if (n <= 0 || n > MAX_BILL_INGOTS) {
                BSPCore.LOGGER.warn("Totem Forge bill: \"{}\" needs a count from 1 to {}; the line is left out",
                        s, MAX_BILL_INGOTS);
                continue;
            }
            String what = s.substring(0, x);
            if (what.startsWith("#")) {
                TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation(what.substring(1)));
                // The line is dropped both when the tag is not bound yet and when it is bound with
                // no members. Tag lines parsed before tags load therefore stay out until
                // onTagsUpdated clears the cache.
                if (BuiltInRegistries.f_257033_.m_203431_(tag).map(t -> t.m_203632_() == 0).orElse(true)) {
                    BSPCore.LOGGER.warn("Totem Forge bill: no item carries {}; the line is left out", what);
                    continue;
                }
                out.add(new Metal(what, null, tag, n));
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(what));
            if (item == null || item == Items.f_41852_) {
                BSPCore.LOGGER.warn("Totem Forge bill: there is no item {}; the line is left out", what);
                continue;
            }
            out.add(new Metal(what, item, null, n));
        }
        return List.copyOf(out);
    }

    @Mod.EventBusSubscriber(modid = "bsp_core")
    public static final class BillEvents {
        private BillEvents() {
        }

        /**
         * A reload can change what a <code>#tag</code> line matches, so the bill is parsed again.
         */
        @SubscribeEvent
        public static void onTagsUpdated(TagsUpdatedEvent event) {
            forgetBill();
        }
    }

    /**
     * The bill line an item answers to, null when nothing on the bill matches it.
     */
    @Nullable
    public static Metal metalFor(ItemStack stack) {
        for (Metal m : bill())
            if (m.matches(stack)) return m;
        return null;
    }

    /**
     * The bill line a molten metal fluid answers to: the line whose item is that metal's ingot.
     */
    @Nullable
    public static Metal metalFor(Fluid fluid) {
        for (MoltenMetals.Metal metal : MoltenMetals.Metal.values()) {
            if (MoltenMetals.of(metal).source().get().m_6212_(fluid)) {
                Item ingot = ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core", metal.key + "_ingot"));
                // Lines are compared by their item object against the metal's ingot. A tag line
                // has no item, so a tag line matches only if that lookup also gives null.
                for (Metal m : bill()) if (m.item() == ingot) return m;
            }
        }
        return null;
    }

    // ---- pour state

    /**
     * Metal stored for each bill line, in mB, keyed by the line's key.
     */
    private final java.util.Map<String, Integer> stored = new java.util.LinkedHashMap<>();
    /**
     * The piece laid at each mould place, empty where none is laid; the last place holds the core.
     */
    private final ItemStack[] mouldStacks = new ItemStack[PLACES];
    /**
     * Bit mask rebuilt from mouldStacks by refreshMould. 0xFF means all eight places are filled.
     */
    private int mould;
    /**
     * All three run 0..1. pour 0 means no pour, any value above 0 means a pour has begun, and 1
     * means it has run and is setting.
     */
    private float metal, pour, set;
    /**
     * Set when clients need a fresh copy of the state.
     */
    private boolean showChanged;
    @Nullable
    private UUID pourer;
    private String pourerName = "";
    private boolean paid;
    private long setMillis, setStart;
    /**
     * The steal in progress, if any.
     */
    @Nullable
    private StealState steal;
    @Nullable
    private ServerPlayer thiefPlayer;
    private float sentSet;

    /**
     * 1200 ticks is 60 seconds at 20 ticks a second.
     */
    private static final long DROPPED_TICKS = 1200L;
    private static final long OWED_TICKS = 1200L;

    public TotemForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOTEM_FORGE.get(), pos, state, LAYOUT, Fluids.f_76195_);
        setSideMode(INPUT, CoinFactoryBlockEntity.SideMode.INPUT);
        // Every place starts as an empty stack, never null, so the array can be read without null
        // checks.
        Arrays.fill(mouldStacks, ItemStack.f_41583_);
    }

    /**
     * Bit i is set when place i holds a piece.
     */
    public int mouldMask() {
        return mould;
    }

    /**
     * Fill of the whole bill, 0..1.
     */
    public float metalFraction() {
        return metal;
    }

    /**
     * Pour progress, 0..1.
     */
    public float pourFraction() {
        return pour;
    }

    /**
     * Set progress, 0..1.
     */
    public float setFraction() {
        return set;
    }

    // ---- the tanks

    /**
     * mB of one line's metal stored.
     */
    public int stored(Metal m) {
        return stored.getOrDefault(m.key(), 0);
    }

    /**
     * Every bill line filled to capacity.
     */
    public boolean metalComplete() {
        for (Metal m : bill())
            if (stored(m) < m.capacity()) return false;
        return true;
    }

    /**
     * Move one line's worth of metal in, up to its capacity. Returns what fit.
     */
    private int addMetal(Metal m, int mb, boolean simulate) {
        // A line can hold more than its capacity after the config lowers its count; room is then
        // clamped to 0.
        int room = Math.max(0, m.capacity() - stored(m));
        int in = Math.min(room, mb);
        if (in > 0 && !simulate) {
            // merge adds onto any amount already stored and starts a missing key at the amount
            // moved in.
            stored.merge(m.key(), in, Integer::sum);
            refreshMetal();
        }
        return in;
    }

    /**
     * Fills every line to capacity.
     */
    public void fillTanks() {
        for (Metal m : bill()) stored.put(m.key(), m.capacity());
        refreshMetal();
    }

    private void refreshMetal() {
        // Summed as long, since many lines of up to 8,999,910 mB each could pass the int range.
        long have = 0, want = 0;
        for (Metal m : bill()) {
            have += Math.min(stored(m), m.capacity());
            want += m.capacity();
        }
        // An empty bill gives 0 here, while metalComplete() reports true for it.
        metal = want == 0 ? 0 : (float) have / want;
        showChanged = true;
        m_6596_();
    }

    /**
     * Fluid view of the stored metal, one tank per molten metal. It can be filled but never drained.
     */
    private final class MetalTanks implements IFluidHandler {
        private final MoltenMetals.Metal[] order = MoltenMetals.Metal.values();

        public int getTanks() {
            return order.length;
        }

        @Nonnull
        public FluidStack getFluidInTank(int tank) {
            Fluid fluid = MoltenMetals.of(order[tank]).source().get();
            Metal m = metalFor(fluid);
            return m == null || stored(m) == 0 ? FluidStack.EMPTY : new FluidStack(fluid, stored(m));
        }

        public int getTankCapacity(int tank) {
            Metal m = metalFor(MoltenMetals.of(order[tank]).source().get());
            return m == null ? 0 : m.capacity();
        }

        public boolean isFluidValid(int tank, @Nonnull FluidStack stack) {
            // Checks only the kind of fluid; whether the bill still wants it is left to fill().
            return MoltenMetals.of(order[tank]).source().get().m_6212_(stack.getFluid());
        }

        public int fill(FluidStack resource, FluidAction action) {
            Metal m = resource.isEmpty() ? null : metalFor(resource.getFluid());
            // sealed once a pour has begun
            return m == null || pour > 0 ? 0 : addMetal(m, resource.getAmount(), action.simulate());
        }

        @Nonnull
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Nonnull
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    /**
     * Not final because reviveCaps replaces it after invalidateCaps has invalidated the old one.
     */
    private LazyOptional<IFluidHandler> metalCap = LazyOptional.of(MetalTanks::new);

    /**
     * The metal intake offers the metal tanks as a fluid handler.
     */
    @Override
    public <T> LazyOptional<T> portCapability(Capability<T> cap, BlockPos port, Block block) {
        if (block == ModBlocks.METAL_INTAKE.get() && cap == ForgeCapabilities.FLUID_HANDLER)
            return metalCap.cast();
        return super.portCapability(cap, port, block);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        metalCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        metalCap = LazyOptional.of(MetalTanks::new);
    }

    /**
     * Ingots this line still needs, rounded up.
     */
    public int ingotsNeeded(Metal m) {
        // Rounded up. Example: capacity 900 mB with 850 stored gives (50 + 89) / 90 = 1 ingot.
        return (Math.max(0, m.capacity() - stored(m)) + MB_PER_INGOT - 1) / MB_PER_INGOT;
    }

    @Override
    protected boolean isItemValid(int slot, ItemStack stack) {
        if (slot == LAVA) return stack.m_150930_(Items.f_42448_);
        Metal m = slot == INPUT ? metalFor(stack) : null;
        // The input refuses everything once a pour has begun, and refuses a metal whose line is
        // full.
        return m != null && pour == 0 && ingotsNeeded(m) > 0;
    }

    @Override
    protected boolean alwaysExtractable(int slot, ItemStack stack) {
        return slot == LAVA && stack.m_150930_(Items.f_42446_); // spent bucket out
    }

    @Override
    protected int stackLimit(int slot, ItemStack stack) {
        // no more ingots than the line still needs
        Metal m = slot == INPUT ? metalFor(stack) : null;
        // A full line gives a limit of 0. Example: a 10-ingot line holding 3 ingots' worth takes
        // at most 7.
        return m == null ? 64 : ingotsNeeded(m);
    }

    /**
     * Working needs a bill metal in the input with room left in its line, no pour running, and enough lava for
     * one ingot.
     */
    @Override
    protected boolean canWork() {
        Metal m = metalFor(items.getStackInSlot(INPUT));
        return m != null && pour == 0 && stored(m) < m.capacity()
                && tank.getFluidAmount() >= BSPConfig.TFORGE_LAVA_PER_INGOT.get();
    }

    @Override
    public int workTime() {
        return BSPConfig.TFORGE_TICKS_PER_INGOT.get();
    }

    @Override
    protected void finishJob() {
        ItemStack in = items.getStackInSlot(INPUT);
        Metal m = metalFor(in);
        if (m == null) return; // the entry left mid-cook
        drain((int) Math.round(BSPConfig.TFORGE_LAVA_PER_INGOT.get() * lavaFactor()));
        items.setStackInSlot(INPUT, in.m_255036_(in.m_41613_() - 1));
        // Only what still fits is added. An ingot that tops off a line with less than 90 mB of
        // room is still used up whole.
        addMetal(m, MB_PER_INGOT, false);
    }

    @Override
    public void serverTick(ServerLevel level) {
        super.serverTick(level);
        if (pour > 0 && pour < 1) {
            // Each tick adds 1 / (seconds × 20). With 30 pour seconds that is 1/600, so the pour
            // takes about 600 ticks.
            pour = Math.min(1, pour + 1f / (BSPConfig.TFORGE_POUR_SECONDS.get() * 20f));
            // the metal pours from the tanks into the cast
            metal = 1f - pour;
            // pour is clamped to 1 and this block runs only while pour < 1, so pourEnded runs once
            // per pour.
            if (pour >= 1) pourEnded(System.currentTimeMillis());
            showChanged = true;
            if (pour >= 1 || level.m_46467_() % 20 == 0) m_6596_(); // a save, often enough
        }
        // Setting runs on wall-clock millis, not game time, so it keeps going while the server is
        // down or the chunk is unloaded. It is checked once a second once the pour has reached 1.
        if (pour >= 1 && set < 1 && level.m_46467_() % 20 == 0) updateSet(level);
        if (steal != null) stealTick(level, 1);
        checkWaiting(level);
        // Client updates are batched to at most one every 10 ticks.
        if (showChanged && level.m_46467_() % 10 == 0) {
            showChanged = false;
            sendData(); // push the changed state to clients
        }
    }

    // ---- the pour

    public enum PourCheck {
        FREE, PAID, NOT_FORMED, MOULD, METAL, BUSY, ALREADY_POURING, COINS, NO_ANSWER,
        /** Shown as still checking. */
        UNKNOWN,
        /** The price rose between the quote and the network's answer. */
        PRICE_CHANGED
    }

    public record PourPlan(PourCheck check, int owned, int coins) {
        public boolean ok() {
            // FREE and PAID are the only checks that let a pour go ahead.
            return check == PourCheck.FREE || check == PourCheck.PAID;
        }
    }

    /**
     * The coin tier a pour is charged in, named in config; illyrium when the name matches no tier.
     */
    public static CoinTier pourCoin() {
        for (CoinTier t : CoinTier.values())
            if (t.key.equalsIgnoreCase(BSPConfig.TFORGE_COIN_TIER.get())) return t;
        return CoinTier.ILLYRIUM;
    }

    /**
     * The totems a player owns: placed, in their inventory or on their cursor, recently dropped, held in a
     * transfer, or waiting for them in the season data. The season board's count is used instead when it is
     * higher.
     */
    public static int ownedTotems(ServerPlayer player) {
        UUID id = player.m_20148_();
        TotemLedger ledger = TotemLedger.get(player.f_8924_);
        java.util.Set<GlobalPos> placed = ledger.placedFor(id);
        // No ledger entry counts as none placed.
        int local = placed == null ? 0 : placed.size();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (TotemInventories.isTotem(player.m_150109_().m_8020_(i))) local++;
        if (TotemInventories.isTotem(player.f_36096_.m_142621_())) local++;
        // dropped recently
        local += ledger.droppedFor(id, player.f_8924_.m_129783_().m_46467_(), DROPPED_TICKS);
        // held in a transfer
        local += BspTransfer.heldTotems(id);
        List<ItemStack> owedHere = SeasonData.get(player.f_8924_).pendingItems.get(id);
        if (owedHere != null) local += (int) owedHere.stream().filter(TotemInventories::isTotem).count();
        // the season board's count is a floor
        int board = ScoreService.board().stream().filter(e -> e.id().equals(id))
                .mapToInt(e -> e.totems()).findFirst().orElse(0);
        // The board count is a floor, not an addition: 2 found here and 5 on the board gives 5.
        return Math.max(local, board);
    }

    /**
     * The totem count the network last reported for a player, stamped with game time.
     */
    private record Owed(int totems, long at) {
    }

    private final java.util.Map<UUID, Owed> owedSeen = new java.util.HashMap<>();

    private int owedInNetwork(UUID player) {
        Owed o = owedSeen.get(player);
        // A network count older than OWED_TICKS, or one read with no level, counts as 0.
        return o != null && f_58857_ != null
                && f_58857_.m_46467_() - o.at() <= OWED_TICKS
                ? o.totems() : 0;
    }

    /**
     * How long a pour request waits for the network's answer, in ticks.
     */
    public static final int NETWORK_WAIT_TICKS = 100;
    /**
     * The player waiting for a network answer, or null, and the game time at which the wait gives up.
     */
    @Nullable
    private UUID waiting;
    private long waitingUntil;

    private GlobalPos here() {
        return GlobalPos.m_122643_(f_58857_.m_46472_(), f_58858_);
    }

    public PourPlan plan(ServerPlayer player) {
        if (!isFormed()) return new PourPlan(PourCheck.NOT_FORMED, 0, 0);
        if (pour > 0) return new PourPlan(PourCheck.BUSY, 0, 0);
        // All eight places must be filled, the core included.
        if (mouldCount() < PLACES) return new PourPlan(PourCheck.MOULD, 0, 0);
        if (!metalComplete()) return new PourPlan(PourCheck.METAL, 0, 0);
        TotemForgeLedger ledger = TotemForgeLedger.get(player.f_8924_);
        java.util.Optional<GlobalPos> claim = ledger.pourOf(player.m_20148_());
        // a claim no forge holds is the shell of a broken pour: shake it off
        if (claim.isPresent() && !holdsPour(player.f_8924_, claim.get(), player.m_20148_())) {
            ledger.release(player.m_20148_(), claim.get());
            claim = java.util.Optional.empty();
        }
        if (claim.isPresent())
            return new PourPlan(PourCheck.ALREADY_POURING, 0, 0);
        // totems the network last reported count too
        int owned = ownedTotems(player) + owedInNetwork(player.m_20148_());
        int coins = owned * BSPConfig.TFORGE_COINS_PER_TOTEM.get();
        if (owned > 0 && CoinWallet.totalValue(player) < coins * pourCoin().value())
            return new PourPlan(PourCheck.COINS, owned, coins);
        return new PourPlan(owned > 0 ? PourCheck.PAID : PourCheck.FREE, owned,
                owned > 0 ? coins : 0);
    }

    /**
     * Does that forge hold this player's pour? A missing level says no; an unloaded forge is taken to still
     * hold it.
     */
    static boolean holdsPour(net.minecraft.server.MinecraftServer server, GlobalPos at, UUID player) {
        ServerLevel lvl = server.m_129880_(at.m_122640_());
        if (lvl == null) return false;
        if (!lvl.m_46749_(at.m_122646_())) return true;
        return lvl.m_7702_(at.m_122646_()) instanceof TotemForgeBlockEntity f
                && player.equals(f.pourer) && f.pour > 0;
    }

    /**
     * The cast button. Local checks come first; on a network the pour is claimed there before paying, and the
     * price is checked again when the answer arrives.
     */
    public void requestPour(ServerPlayer player) {
        // One network request per forge at a time; anyone clicking meanwhile is only told it is
        // still checking.
        if (waiting != null) {
            player.m_5661_(Component.m_237115_("message.bsp_core.totem_forge.pour.checking"), true);
            return;
        }
        PourPlan plan = plan(player);
        if (!plan.ok()) {
            tell(player, plan);
            return;
        }
        PourPlan shown = plan;
        TotemForgeLedger.Network network = TotemForgeLedger.network();
        if (network.enabled() && f_58857_ != null) {
            player.m_5661_(Component.m_237115_("message.bsp_core.totem_forge.pour.checking"), true);
            UUID id = player.m_20148_();
            String key = TotemForgeLedger.networkKey(id);
            String mine = TotemForgeLedger.networkValue(here());
            waiting = id;
            // Waits NETWORK_WAIT_TICKS (100 ticks, 5 seconds) before checkWaiting gives up.
            waitingUntil = f_58857_.m_46467_() + NETWORK_WAIT_TICKS;
            network.claim(key, mine, id, (holder, owed) -> {
                // stillWaiting is false once checkWaiting has timed this request out, or once a
                // later request has taken its place. A late answer then neither clears another
                // wait nor messages the player a second time.
                boolean stillWaiting = id.equals(waiting) && !m_58901_();
                if (stillWaiting) waiting = null;
                if (!holder.equals(mine)) {
                    if (stillWaiting) tell(player, new PourPlan(
                            holder.isEmpty() ? PourCheck.NO_ANSWER : PourCheck.ALREADY_POURING, 0, 0));
                    return;
                }
                // remember the network's count as a floor under the price
                owedSeen.put(id, new Owed(owed, f_58857_ == null ? 0 : f_58857_.m_46467_()));
                // Within 8 blocks of the point above the forge centre, compared as squared
                // distance 64, and in this level.
                boolean here = stillWaiting && !player.m_9232_()
                        && player.m_9236_() == f_58857_
                        && player.m_20275_(f_58858_.m_123341_() + .5, f_58858_.m_123342_() + 1.5,
                        f_58858_.m_123343_() + .5) <= 64;
                // A player who is no longer here keeps the shown price. The pour is then skipped
                // and the claim released by the test below.
                PourPlan now = here ? plan(player) : shown;
                // Only a higher price stops the pour; an equal or lower one goes ahead.
                boolean dearer = now.coins() > shown.coins();
                if (here && dearer)
                    tell(player, new PourPlan(PourCheck.PRICE_CHANGED, now.owned(), now.coins()));
                // Any outcome other than a started pour gives the network claim back. This happens
                // only when the local ledger holds no pour for this player, so a pour already
                // running for them keeps its claim.
                if (!here || dearer || !startPour(player).ok()) {
                    if (TotemForgeLedger.get(player.f_8924_).pourOf(id).isEmpty()) network.release(key, mine);
                }
            });
            return;
        }
        startPour(player);
    }

    /**
     * Gives up on an overdue network answer and tells the waiting player.
     */
    private void checkWaiting(ServerLevel level) {
        if (waiting == null || level.m_46467_() < waitingUntil) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(waiting);
        waiting = null;
        if (p != null) tell(p, new PourPlan(PourCheck.NO_ANSWER, 0, 0));
    }

    public boolean waitingForNetwork() {
        return waiting != null;
    }

    /**
     * Take payment and start the pour (planned again, the world could have moved). Returns the plan so the caller knows to release a network claim if it failed.
     */
    public PourPlan startPour(ServerPlayer player) {
        PourPlan plan = plan(player);
        // Only a PAID plan with a positive price is charged. A failed payment turns into COINS,
        // and nothing below runs.
        if (plan.ok() && plan.check() == PourCheck.PAID && plan.coins() > 0
                && !CoinWallet.pay(player, plan.coins() * pourCoin().value())) {
            plan = new PourPlan(PourCheck.COINS, plan.owned(), plan.coins());
        }
        if (!plan.ok()) {
            tell(player, plan);
            return plan;
        }
        pourer = player.m_20148_();
        pourerName = player.m_36316_().getName();
        paid = plan.check() == PourCheck.PAID;
        // Hours to millis: for example, 48 hours is 172,800,000 ms.
        setMillis = (paid ? BSPConfig.TFORGE_PAID_SET_HOURS.get() : BSPConfig.TFORGE_FREE_SET_HOURS.get())
                * 3_600_000L;
        // A tiny non-zero value marks the pour as begun. This seals the tanks and the input, and
        // serverTick then advances it.
        pour = 0.0001f;
        // each pour wears the seven moulds, not the core
        for (int i = 0; i < CORE; i++) mouldStacks[i].m_41721_(mouldStacks[i].m_41773_() + 1);

        TotemForgeLedger.get(player.f_8924_).claim(pourer, here());
        tell(player, plan);
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11780_, SoundSource.BLOCKS, 1, .7f);
        m_6596_();
        sendData();
        return plan;
    }

    private void tell(ServerPlayer player, PourPlan plan) {
        String coin = new ItemStack(pourCoin().coin()).m_41786_().getString();
        // set hours shown rounded to days
        long days = Math.round((plan.check() == PourCheck.PAID ? BSPConfig.TFORGE_PAID_SET_HOURS.get()
                : BSPConfig.TFORGE_FREE_SET_HOURS.get()) / 24.0);
        Component msg = switch (plan.check()) {
            case FREE -> Component.m_237110_("message.bsp_core.totem_forge.pour.free", days);
            case PAID -> Component.m_237110_("message.bsp_core.totem_forge.pour.paid",
                    plan.coins(), coin, days);
            case NOT_FORMED -> Component.m_237115_("need.bsp_core.structure");
            case MOULD -> Component.m_237110_("message.bsp_core.totem_forge.pour.mould",
                    nextMouldPiece().m_41786_());
            case METAL -> Component.m_237115_("message.bsp_core.totem_forge.pour.metal");
            case BUSY -> Component.m_237115_("message.bsp_core.totem_forge.pour.busy");
            case ALREADY_POURING -> Component.m_237115_("message.bsp_core.totem_forge.pour.already");
            case COINS -> Component.m_237110_("message.bsp_core.totem_forge.pour.coins",
                    plan.owned(), plan.coins(), coin);
            case NO_ANSWER -> Component.m_237115_("message.bsp_core.totem_forge.pour.no_answer");
            case UNKNOWN -> Component.m_237115_("message.bsp_core.totem_forge.pour.checking");
            case PRICE_CHANGED -> Component.m_237110_("message.bsp_core.totem_forge.pour.changed",
                    plan.owned(), plan.coins(), coin);
        };
        player.m_5661_(msg.m_6881_().m_130940_(plan.ok() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
    }

    @Nullable
    public UUID pourer() {
        return pourer;
    }

    public boolean paid() {
        return paid;
    }

    public String pourerName() {
        return pourerName;
    }

    /**
     * Millis left until the casting sets, 0 when it is not setting.
     */
    public long setMillisLeft() {
        // Clamped to 0 when the time has passed but updateSet has not yet marked it set.
        return pour >= 1 && set < 1 ? Math.max(0, setStart + setMillis - System.currentTimeMillis()) : 0;
    }

    /**
     * The piece laid at a place, empty when none.
     */
    public ItemStack mouldAt(int i) {
        return mouldStacks[i];
    }

    /**
     * The piece a place takes.
     */
    public static ItemStack pieceForPlace(int i) {
        return new ItemStack(pieceFor(i));
    }

    /**
     * How long this pour must set, in millis.
     */
    public long setMillis() {
        return setMillis;
    }

    /**
     * The forge is broken: any steal ends, the pour claim is released, and a set totem drops for its pourer.
     */
    public void onBroken() {
        if (f_58857_ instanceof ServerLevel sl) endSteal(sl, "message.bsp_core.totem_forge.steal.broken");
        if (pourer != null && f_58857_ != null && f_58857_.m_7654_() != null) {
            TotemForgeLedger.get(f_58857_.m_7654_()).release(pourer, here());
            // Only a set casting drops a totem. A pour that has not set is released with nothing
            // dropped, and the coins paid for it are not returned.
            if (isSet()) {
                Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_() + 1, f_58858_.m_123343_(),
                        forgedTotem(pourer, pourerName));
                ScoreService.markDirty();
            }
        }
    }

    public boolean isSet() {
        return pour >= 1 && set >= 1;
    }

    /**
     * The forge's state name for the screen.
     */
    public String screenState() {
        if (isSet()) return "set";
        if (pour > 0) return pour < 1 ? "pouring" : "setting";
        if (!isFormed()) return "unformed";
        return metalComplete() && mouldCount() == PLACES ? "ready" : "melting";
    }

    private void updateSet(ServerLevel level) {
        // A set time of 0 or less counts as set at once, which avoids dividing by zero. For a
        // 24-hour set, a 0.002 step is about 172.8 s between resends.
        set = setMillis <= 0 ? 1 : Math.min(1f, (System.currentTimeMillis() - setStart) / (float) setMillis);
        if (set >= 1 || set - sentSet >= 0.002f) { // only resend after a visible step
            sentSet = set;
            showChanged = true;
            m_6596_();
        }
        // tell the pourer once that it has set
        if (set >= 1 && pourer != null
                && TotemForgeLedger.get(level.m_7654_()).markTold(pourer))
            NetworkStorage.tell(level.m_7654_(), pourer, setMessage(f_58858_));
    }

    public void finishSetting() {
        if (pour > 0) {
            pour = 1;
            // Backdating the start by the full set time lets the next updateSet see the casting as
            // set. This also works when it is called mid-pour.
            pourEnded(System.currentTimeMillis() - setMillis);
            if (f_58857_ instanceof ServerLevel sl) updateSet(sl);
        }
    }

    /**
     * The pour has run: the tanks are empty, setting starts from the given time, and the ledger learns when it
     * will be ready.
     */
    private void pourEnded(long start) {
        // The tanks are emptied only when the pour ends. Until then fill() refuses metal because
        // pour is above 0.
        stored.clear();
        metal = 0;
        setStart = start;
        if (pourer != null && f_58857_ != null && f_58857_.m_7654_() != null)
            TotemForgeLedger.get(f_58857_.m_7654_()).readyAt(pourer, start + setMillis);
    }

    /**
     * The message telling a pourer that the totem at a position has set.
     */
    public static Component setMessage(BlockPos at) {
        return Component.m_237110_("message.bsp_core.totem_forge.set", at.m_123341_(), at.m_123342_(), at.m_123343_())
                .m_130940_(ChatFormatting.GOLD);
    }

    // ---- taking the totem

    /**
     * The right click on a set forge: the pourer takes the totem, anyone else starts stealing it.
     */
    public void takeOrSteal(ServerPlayer player) {
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        if (player.m_20148_().equals(pourer)) {
            // the pourer takes it, ending any steal
            endSteal(sl, "message.bsp_core.totem_forge.steal.taken_back");
            hand(player);
            return;
        }
        // one steal at a time
        if (steal != null) {
            player.m_5661_(Component.m_237110_(
                    player.m_20148_().equals(steal.thief())
                            ? "message.bsp_core.totem_forge.steal.left"
                            : "message.bsp_core.totem_forge.steal.busy",
                    steal.thiefName(), (steal.ticksLeft() + 19) / 20)
                    .m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        // The refusals are checked in order: creative or the other mode first, then teammate, then
        // distance. Each message gets the steal radius as its argument.
        String refused = player.m_7500_() || player.m_5833_()
                ? "message.bsp_core.totem_forge.steal.creative"
                : pourer != null && !BSPConfig.getOr(BSPConfig.TEAM_TEAMMATES_STEAL, false)
                        && Teams.enabled() && BspTeams.sameTeam(sl.m_7654_(), pourer, player.m_20148_())
                ? "message.bsp_core.steal.teammate"
                : !nearForge(player)
                ? "message.bsp_core.totem_forge.steal.too_far" : null;
        if (refused != null) {
            player.m_5661_(Component.m_237110_(refused,
                            BSPConfig.STEAL_RADIUS.get())
                    .m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        int seconds = BSPConfig.TFORGE_STEAL_SECONDS.get();
        // alliances may change the steal time, and a steal may break one
        boolean breaksAlliance = Alliances.stealBreaks(sl.m_7654_(), pourer, player.m_20148_());
        seconds = Alliances.stealSeconds(sl.m_7654_(), pourer, player.m_20148_(), seconds);
        String name = player.m_36316_().getName();
        // Both the total and the time left start at seconds × 20 ticks.
        steal = new StealState(player.m_20148_(), name, seconds * 20, seconds * 20,
                BSPConfig.STEAL_GRACE_SECONDS.get() * 20, false);
        // Kept so thief() can still reach the player when the server's player list no longer
        // returns them.
        thiefPlayer = player;
        player.m_5661_(Component.m_237110_(
                        "message.bsp_core.totem_forge.steal.started", seconds, BSPConfig.STEAL_RADIUS.get())
                .m_130940_(ChatFormatting.RED), false);
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealStarted(sl.m_7654_(), here(), pourer, player.m_20148_(), name, seconds));
        BSPCore.LOGGER.info("{} started stealing {}'s forged totem at {}", name, pourerName, f_58858_);
        if (breaksAlliance) Alliances.breakBySteal(sl.m_7654_(), player.m_20148_(), name, pourer, pourerName);
        if (pourer != null) {
            NetworkStorage.tell(sl.m_7654_(), pourer, Component.m_237110_(
                            "message.bsp_core.totem_forge.steal.warning", name,
                            f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())
                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
            DiscordAlerts.warned(sl, f_58858_, pourer, 1, name, seconds);
        }
        sendStatus(sl, (byte) 0);
    }

    private boolean nearForge(ServerPlayer p) {
        double r = BSPConfig.STEAL_RADIUS.get();
        // Squared distance against r², measured from the point 1.5 above the forge's centre.
        return p.m_20275_(f_58858_.m_123341_() + .5, f_58858_.m_123342_() + 1.5, f_58858_.m_123343_() + .5) <= r * r;
    }

    @Nullable
    private ServerPlayer thief(ServerLevel level) {
        if (steal == null) return null;
        ServerPlayer online = level.m_7654_().m_6846_().m_11259_(steal.thief());
        return online != null ? online : thiefPlayer;
    }

    /**
     * Advance the steal: time runs while the thief stays near the forge; away from it the grace runs out, and
     * it refills when they return.
     */
    public void stealTick(ServerLevel level, int ticks) {
        if (steal == null) return;
        ServerPlayer p = thief(level);
        // A thief who cannot be found, or who fails any of these checks, ends the steal as failed.
        if (p == null || p.m_213877_() || p.m_9232_() || p.m_21224_() || p.m_9236_() != level) {
            endSteal(level, "message.bsp_core.totem_forge.steal.failed");
            return;
        }
        boolean outside = !nearForge(p);
        int ticksLeft = steal.ticksLeft(), graceLeft = steal.graceLeft();
        if (outside) {
            graceLeft -= ticks;
            if (graceLeft <= 0) {
                endSteal(level, "message.bsp_core.totem_forge.steal.failed");
                return;
            }
        } else {
            // Returning refills the grace in full; steal time runs down only while the thief is
            // near.
            graceLeft = BSPConfig.STEAL_GRACE_SECONDS.get() * 20;
            ticksLeft -= ticks;
        }
        boolean changed = outside != steal.outside();
        steal = steal.withTick(ticksLeft, graceLeft, outside);
        if (ticksLeft <= 0) completeSteal(level, p);
        else if (changed || ticks >= 20 || level.m_46467_() % 20 == 0) sendStatus(level, (byte) 0);
    }

    /**
     * The steal succeeds: the thief gets the totem and the pourer is told.
     */
    private void completeSteal(ServerLevel level, ServerPlayer p) {
        StealState done = steal;
        UUID stolenFrom = pourer;
        String from = pourerName;
        // Sent before steal is cleared, because sendStatus returns early when steal is null. The
        // same order is needed in endSteal.
        sendStatus(level, (byte) 2);
        steal = null;
        thiefPlayer = null;
        // announced before the totem is handed over
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), here(),
                stolenFrom, done.thief(), done.thiefName(), true, ""));
        hand(p);
        ShatterTotemBlockEntity.shield(p);
        if (stolenFrom != null) NetworkStorage.tell(level.m_7654_(), stolenFrom,
                Component.m_237110_("message.bsp_core.totem_forge.steal.lost",
                        done.thiefName(), f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())
                        .m_130940_(ChatFormatting.RED));
        BSPCore.LOGGER.info("{} stole {}'s forged totem at {}", done.thiefName(), from, f_58858_);
    }

    public boolean stealing() {
        return steal != null;
    }

    /**
     * The steal in progress, empty when there is none.
     */
    public java.util.Optional<StealState> getSteal() {
        return java.util.Optional.ofNullable(steal);
    }

    /**
     * End the steal without taking anything.
     */
    private void endSteal(ServerLevel level, String key) {
        if (steal == null) return;
        StealState done = steal;
        ServerPlayer p = thief(level);
        sendStatus(level, (byte) 1);
        steal = null;
        thiefPlayer = null;
        if (p != null) {
            p.m_5661_(Component.m_237110_(key, pourerName)
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        // the pourer taking it back is no defence to report
        if (pourer != null && !key.endsWith(".taken_back")) {
            NetworkStorage.tell(level.m_7654_(), pourer,
                    Component.m_237110_("message.bsp_core.steal.defended", done.thiefName())
                            .m_130940_(ChatFormatting.GREEN));
        }
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(level.m_7654_(), here(),
                pourer, done.thief(), done.thiefName(), false, key));
        BSPCore.LOGGER.info("Steal of {}'s forged totem at {} by {} ended: {}",
                pourerName, f_58858_, done.thiefName(), key);
    }

    /**
     * Sends the steal status to the thief and to the pourer; outcome 0 carries the running state.
     */
    private void sendStatus(ServerLevel level, byte outcome) {
        if (steal == null) return;
        // Outcomes 1 (ended) and 2 (stolen) carry no running state.
        StealState payload = outcome == 0 ? steal : null;
        ServerPlayer p = thief(level);
        if (p != null && p.f_8906_ != null) {
            BSPNetwork.sendTo(p, new StealStatusPacket(f_58858_, pourerName, payload,
                    (byte) 0, outcome));
        }
        ServerPlayer owner = pourer == null ? null
                : level.m_7654_().m_6846_().m_11259_(pourer);
        if (owner != null) {
            BSPNetwork.sendTo(owner, new StealStatusPacket(f_58858_, pourerName, payload,
                    (byte) 1, outcome));
        }
    }

    /**
     * A forged shatter totem owned by the named player.
     */
    public static ItemStack forgedTotem(UUID owner, String name) {
        ItemStack totem = new ItemStack(ModItems.SHATTER_TOTEM.get());
        new TotemOwner(owner, name).applyTo(totem);
        // Stamped with the season now running, as TotemMint.fresh does: an unstamped id dates from season 1.
        TotemIdentity.stampSeason(totem, SeasonData.get(ServerLifecycleHooks.getCurrentServer()).number);
        TotemIdentity.ensure(totem);
        TotemIdentity.setForged(totem);
        return totem;
    }

    /**
     * Gives the player a totem forged in their name and clears the pour.
     */
    private void hand(ServerPlayer player) {
        // Forged in the taker's name, so a thief receives a totem owned by themselves.
        BspTotems.giveBack(player, forgedTotem(player.m_20148_(), player.m_36316_().getName()));
        player.m_5661_(Component.m_237115_("message.bsp_core.totem_forge.took_totem")
                .m_130940_(ChatFormatting.GOLD), false);
        ScoreService.markDirty();
        if (f_58857_ != null)
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_12513_, SoundSource.BLOCKS, 0.8f, 1f);
        clearPour();
    }

    /**
     * Voids the pour if the given player made it. Returns whether it did.
     */
    public boolean voidPourOf(UUID player) {
        if (pourer == null || !pourer.equals(player)) return false;
        if (f_58857_ instanceof ServerLevel sl) endSteal(sl, "message.bsp_core.totem_forge.steal.failed");
        clearPour();
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        return true;
    }

    /**
     * Ends the pour: the claim is released, the core and any worn-out mould are removed, and the pour state is
     * reset.
     */
    private void clearPour() {
        if (pourer != null && f_58857_ != null && f_58857_.m_7654_() != null)
            TotemForgeLedger.get(f_58857_.m_7654_()).release(pourer, here());
        // The core is always used up when a pour ends, whether the totem was taken, stolen or the
        // pour voided.
        mouldStacks[CORE] = ItemStack.f_41583_;
        for (int i = 0; i < CORE; i++)
            // a mould that has used up its pours breaks
            if (!mouldStacks[i].m_41619_() && mouldStacks[i].m_41773_() >= mouldStacks[i].m_41776_()) {
                mouldStacks[i] = ItemStack.f_41583_;
                if (f_58857_ != null) f_58857_.m_5594_(null, f_58858_,
                        SoundEvents.f_271369_, SoundSource.BLOCKS, 0.7f, 1f);
            }
        pour = 0;
        set = 0;
        sentSet = 0;
        pourer = null;
        pourerName = "";
        paid = false;
        setMillis = 0;
        setStart = 0;
        // Cleared with no messages; callers that can meet a running steal end it first.
        steal = null;
        thiefPlayer = null;
        refreshMould();
    }

    // ---- the moulds

    /**
     * The piece the lowest empty place takes, or empty when every place is filled.
     */
    public ItemStack nextMouldPiece() {
        for (int i = 0; i < PLACES; i++)
            if (mouldStacks[i].m_41619_()) return new ItemStack(pieceFor(i));
        return ItemStack.f_41583_;
    }

    private static Item pieceFor(int place) {
        if (place == CORE) return ModItems.TOTEM_CORE.get();
        for (TotemMouldItem.Piece p : TotemMouldItem.Piece.values())
            for (int at : p.places) if (at == place) return ModItems.MOULDS.get(p).get();
        return Items.f_41852_;
    }

    public enum Placed { PLACED, WRONG_PIECE, COMPLETE, POURED, NOT_FORMED, CRACKED }

    /**
     * Lay one piece from the held stack at the next empty place; only the piece that place takes is accepted.
     */
    public Placed placeMould(ItemStack held) {
        if (!isFormed()) return Placed.NOT_FORMED;
        if (pour > 0) return Placed.POURED;
        for (int i = 0; i < PLACES; i++) {
            if (mouldStacks[i].m_41619_()) {
                // Places fill from the lowest empty one. A gap left by a broken mould is filled
                // before any later place.
                if (!held.m_150930_(pieceFor(i))) return Placed.WRONG_PIECE;
                // a mould with no pours left is refused
                if (held.m_41720_() instanceof TotemMouldItem && TotemMouldItem.poursLeft(held) <= 0)
                    return Placed.CRACKED;
                // Takes one piece off the held stack.
                mouldStacks[i] = held.m_41620_(1);
                refreshMould();
                return Placed.PLACED;
            }
        }
        return Placed.COMPLETE;
    }

    /**
     * A click on the forge: take or steal a set totem, lay a piece, or take a piece back while sneaking.
     * Returns whether it acted.
     */
    public boolean use(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // An empty hand on a set forge always takes or steals, ahead of taking a piece back.
        if (isSet() && held.m_41619_() && player instanceof ServerPlayer sp) {
            takeOrSteal(sp);
            return true;
        }
        boolean piece = held.m_41720_() instanceof TotemMouldItem || held.m_150930_(ModItems.TOTEM_CORE.get());
        if (piece) {
            String name = held.m_41786_().getString();
            Placed result = placeMould(held);
            Component msg = switch (result) {
                case PLACED -> Component.m_237110_("message.bsp_core.totem_forge.placed",
                        name, mouldCount());
                case WRONG_PIECE -> Component.m_237110_("message.bsp_core.totem_forge.next",
                        nextMouldPiece().m_41786_());
                case COMPLETE -> Component.m_237115_("message.bsp_core.totem_forge.complete");
                case POURED -> Component.m_237115_("message.bsp_core.totem_forge.poured");
                case NOT_FORMED -> Component.m_237115_("need.bsp_core.structure");
                case CRACKED -> Component.m_237110_("message.bsp_core.totem_forge.cracked", name);
            };
            player.m_5661_(msg.m_6881_().m_130940_(
                    result == Placed.PLACED ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
            if (result == Placed.PLACED && f_58857_ != null)
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_12447_, SoundSource.BLOCKS,
                        1f, 0.8f + 0.05f * mouldCount());
            return true;
        }
        // sneaking with an empty hand takes the last piece back
        if (player.m_6144_() && held.m_41619_() && isFormed() && mouldCount() > 0) {
            if (pour > 0) {
                player.m_5661_(Component.m_237115_("message.bsp_core.totem_forge.poured")
                        .m_130940_(ChatFormatting.YELLOW), true);
            } else {
                ItemStack out = takeMould();
                player.m_5661_(Component.m_237110_("message.bsp_core.totem_forge.took",
                        out.m_41786_()), true);
                // Whatever does not fit in the inventory is dropped.
                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Takes back the piece at the highest filled place, empty while a pour is running.
     */
    public ItemStack takeMould() {
        if (pour > 0) return ItemStack.f_41583_; // no prying the lid on a molten pour
        for (int i = PLACES - 1; i >= 0; i--) {
            if (!mouldStacks[i].m_41619_()) {
                ItemStack out = mouldStacks[i];
                mouldStacks[i] = ItemStack.f_41583_;
                refreshMould();
                return out;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * The laid pieces; once poured, only the moulds that will survive the pour.
     */
    public java.util.List<ItemStack> mouldContents() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (int i = 0; i < PLACES; i++) {
            ItemStack s = mouldStacks[i];
            // While a pour is running, the core and any mould worn out by it are left out.
            if (!s.m_41619_() && (!(pour > 0) || i != CORE && s.m_41773_() < s.m_41776_()))
                out.add(s);
        }
        return out;
    }

    /**
     * Number of pieces laid.
     */
    public int mouldCount() {
        return Integer.bitCount(mould);
    }

    private void refreshMould() {
        mould = 0;
        for (int i = 0; i < PLACES; i++)
            if (!mouldStacks[i].m_41619_()) mould |= 1 << i;
        m_6596_();
        sendData();
    }

    // ---- core

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        CompoundTag metals = new CompoundTag();
        // Each line's stored mB is saved under its bill key.
        stored.forEach(metals::m_128405_);
        tag.m_128365_("Metals", metals);
        // the laid pieces, saved as items
        ListTag pieces = new ListTag();
        // Empty places are saved too, so list positions match mould places on load.
        for (ItemStack s : mouldStacks) pieces.add(s.m_41739_(new CompoundTag()));
        tag.m_128365_("MouldItems", pieces);
        tag.m_128405_("Mould", mould);
        tag.m_128350_("Metal", metal);
        tag.m_128350_("Pour", pour);
        tag.m_128350_("Set", set);
        if (pourer != null) {
            tag.m_128362_("Pourer", pourer);
            tag.m_128359_("PourerName", pourerName);
        }
        tag.m_128379_("Paid", paid);
        tag.m_128356_("SetMillis", setMillis);
        tag.m_128356_("SetStart", setStart);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Cleared first so keys from before the load do not survive it.
        stored.clear();
        CompoundTag metals = tag.m_128469_("Metals");
        for (String k : metals.m_128431_()) stored.put(k, metals.m_128451_(k));
        ListTag pieces = tag.m_128437_("MouldItems", 10);
        for (int i = 0; i < PLACES; i++)
            mouldStacks[i] = i < pieces.size() ? ItemStack.m_41712_(pieces.m_128728_(i)) : ItemStack.f_41583_;
        mould = tag.m_128451_("Mould");
        metal = tag.m_128457_("Metal");
        pour = tag.m_128457_("Pour");
        set = tag.m_128457_("Set");
        pourer = tag.m_128403_("Pourer") ? tag.m_128342_("Pourer") : null;
        pourerName = tag.m_128461_("PourerName");
        paid = tag.m_128471_("Paid");
        setMillis = tag.m_128454_("SetMillis");
        setStart = tag.m_128454_("SetStart");
    }

    @Override
    protected boolean hidesParts() {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82377_(3, 4, 3);
    }

    @Override
    protected String[][] pattern() {
        return PATTERN;
    }

    @Override
    @Nullable
    protected Block blockFor(char c) {
        return switch (c) {
            case 'H' -> ModBlocks.FORGE_HEARTH.get();
            case 'I' -> ModBlocks.METAL_INTAKE.get();
            case 'C' -> ModBlocks.FORGE_CAP.get();
            case 'P' -> ModBlocks.POUR_HEAD.get();
            case 'T' -> ModBlocks.MELT_TANK.get();
            case '.' -> Blocks.f_50016_;
            default -> null;
        };
    }

    @Override
    protected boolean isItemPort(Block block) {
        return block == ModBlocks.METAL_INTAKE.get();
    }

    @Override
    public String itemPortKey(int i) {
        return "block.bsp_core.metal_intake";
    }

    @Override
    public String fluidPortKey() {
        return "block.bsp_core.forge_hearth";
    }

    @Override
    protected boolean portTakesFluid(BlockPos port) {
        return f_58857_ != null && f_58857_.m_8055_(port).m_60713_(ModBlocks.FORGE_HEARTH.get());
    }

    @Override
    protected boolean portTakesEnergy(BlockPos port) {
        // Energy comes in through the same hearth blocks as fluid.
        return portTakesFluid(port);
    }

    @Override
    protected int tankCapacity() {
        return BSPConfig.TFORGE_LAVA_TANK.get();
    }

    @Override
    protected net.minecraft.world.level.material.Fluid fluid() {
        return Fluids.f_76195_;
    }

    @Override
    public int fluidColor() {
        return 0xFFFF7A1A; // lava orange
    }

    /**
     * Fills the tank from a lava bucket in the lava slot, leaving an empty bucket.
     */
    @Override
    protected void refill() {
        // One bucket adds 1000 mB and leaves the empty bucket in the slot.
        fillFrom(LAVA, new ItemStack(Items.f_42448_), bucket(), 1000);
    }

    @Override
    public List<MachineBlockEntity.Need> missing(int fluidMb, boolean burning) {
        List<MachineBlockEntity.Need> out = new ArrayList<>();
        if (!isFormed())
            out.add(need(ModBlocks.FORGE_HEARTH.get(), "need.bsp_core.structure"));
        if (!metalComplete() && items.getStackInSlot(INPUT).m_41619_())
            // the tetrium ingot stands in for whichever metal the bill still wants
            out.add(need(ModItems.TETRIUM_INGOT.get(), "need.bsp_core.totem_forge_metal"));
        if (fluidMb < BSPConfig.TFORGE_LAVA_PER_INGOT.get())
            out.add(need(Items.f_42448_, "need.bsp_core.lava"));
        ItemStack next = nextMouldPiece();
        if (!next.m_41619_())
            out.add(new MachineBlockEntity.Need(next,
                    Component.m_237110_("need.bsp_core.totem_forge_mould", next.m_41786_())));
        return out;
    }

    /**
     * The icon shown in an empty slot.
     */
    @Override
    public ItemStack slotIcon(int slot) {
        if (isRfSlot(slot)) return new ItemStack(ModItems.RF_UPGRADES.get(0).get());
        return slot == LAVA
                ? new ItemStack(Items.f_42448_)
                : new ItemStack(ModItems.TETRIUM_INGOT.get());
    }

    @Override
    public Component slotHint(int slot) {
        if (isRfSlot(slot)) return Component.m_237115_("hint.bsp_core.rf");
        return Component.m_237115_(slot == LAVA
                ? "hint.bsp_core.lava" : "hint.bsp_core.totem_forge_input");
    }

    @Override
    public String titleKey() {
        return "block.bsp_core.totem_forge";
    }
}
