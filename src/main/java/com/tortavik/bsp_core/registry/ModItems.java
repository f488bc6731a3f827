/*
 * Declares item registrations under bsp_core, giving each block in ModBlocks an item under the
 * same name and adding items that have no block. Suppliers run only during Forge's item registry
 * event, which follows the block event, so block item suppliers can call get() on ModBlocks
 * handles then; calling get() while this class initialises would fail. Most block items go through
 * block(). The coin factory, shatter totem, anti totem, admin block, decoy, transmitter and
 * compass tuner instead get a dedicated item class built from the block. Tiered groups are lists
 * indexed tier - 1: plasma_battery_3's item, for example, takes ModBlocks.PLASMA_BATTERIES.get(2).
 */
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.admin.AdminBlockItem;
import com.tortavik.bsp_core.bank.PortableBankerItem;
import com.tortavik.bsp_core.coin.CoinFactoryBlockItem;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.ShatterCoinItem;
import com.tortavik.bsp_core.compass.CompassTunerBlockItem;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.link.LinkCardItem;
import com.tortavik.bsp_core.link.LinkExpanderItem;
import com.tortavik.bsp_core.decoy.DecoyTotemBlockItem;
import com.tortavik.bsp_core.material.RfUpgradeItem;
import com.tortavik.bsp_core.plasma.PowerCellItem;
import com.tortavik.bsp_core.plasma.WrenchItem;
import com.tortavik.bsp_core.projector.TotemCableBlock;
import com.tortavik.bsp_core.material.TotemMouldItem;
import com.tortavik.bsp_core.shield.ShieldItems;
import com.tortavik.bsp_core.shield.TotemCoatingItem;
import com.tortavik.bsp_core.totem.ShatterTotemItem;
import com.tortavik.bsp_core.tracking.MachineTaggerItem;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlockItem;
import com.tortavik.bsp_core.zone.AntiTotemBlockItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's items: the block items of {@link ModBlocks} under the same ids, then the plain items. */
public final class ModItems {

    /**
     * Uses the same namespace as ModBlocks.BLOCKS. Items and blocks live in separate registries,
     * so reusing a block's name here causes no clash, but a name used twice within this register
     * makes DeferredRegister throw. It must stay above every field that registers, since static
     * fields initialise in textual order.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_core");

    /**
     * block() takes the name separately from the block handle, so keeping the item's name equal to
     * the block's id is up to each call.
     */
    public static final RegistryObject<Item> BANK_ATM = block("bank_atm", ModBlocks.BANK_ATM);
    public static final RegistryObject<Item> SAFETY_DEPOSIT_BOX = block("safety_deposit_box", ModBlocks.SAFETY_DEPOSIT_BOX);
    public static final RegistryObject<Item> MARKET_STALL = block("market_stall", ModBlocks.MARKET_STALL);
    public static final RegistryObject<Item> STALL_DISPLAY = block("stall_display", ModBlocks.STALL_DISPLAY);
    public static final RegistryObject<Item> VENDOR_POST = block("vendor_post", ModBlocks.VENDOR_POST);
    public static final RegistryObject<Item> TRADE_POST = block("trade_post", ModBlocks.TRADE_POST);
    public static final RegistryObject<Item> BOUNTY_BOARD = block("bounty_board", ModBlocks.BOUNTY_BOARD);
    /** The factory's item checks the owner's factory cap before it places. */
    public static final RegistryObject<Item> COIN_FACTORY = ITEMS.register("shatter_coin_factory",
            () -> new CoinFactoryBlockItem(ModBlocks.COIN_FACTORY.get()));
    public static final RegistryObject<Item> FACTORY_FRAME = block("factory_frame", ModBlocks.FACTORY_FRAME);
    public static final RegistryObject<Item> FACTORY_PRESS = block("factory_press", ModBlocks.FACTORY_PRESS);
    public static final RegistryObject<Item> FACTORY_BLANK_HATCH = block("factory_blank_hatch", ModBlocks.FACTORY_BLANK_HATCH);
    public static final RegistryObject<Item> FACTORY_POWER_PORT = block("factory_power_port", ModBlocks.FACTORY_POWER_PORT);
    public static final RegistryObject<Item> COIN_VAULT = block("coin_vault", ModBlocks.COIN_VAULT);
    public static final RegistryObject<Item> LAND_OFFICE = block("land_office", ModBlocks.LAND_OFFICE);
    /**
     * The score screen's block is declared further down in ModBlocks than its neighbours here.
     * Field order only sets registration order; every block exists before any item supplier runs,
     * so the order does not affect which block a handle resolves to.
     */
    public static final RegistryObject<Item> SCORE_SCREEN = block("score_screen", ModBlocks.SCORE_SCREEN);

    public static final RegistryObject<Item> PORTABLE_BANKER = ITEMS.register("portable_banker", PortableBankerItem::new);
    public static final RegistryObject<Item> STORE_CREDIT = ITEMS.register("store_credit", StoreCreditItem::new);
    /** The Totem Forge's core piece. */
    public static final RegistryObject<Item> TOTEM_CORE = ITEMS.register("totem_core", () -> new Item(new Item.Properties()));
    /** The totem as an item: the totem block's item. */
    public static final RegistryObject<Item> SHATTER_TOTEM = ITEMS.register("shatter_totem",
            () -> new ShatterTotemItem(ModBlocks.SHATTER_TOTEM.get()));
    /** Only admins place it. */
    public static final RegistryObject<Item> ANTI_TOTEM = ITEMS.register("anti_totem",
            () -> new AntiTotemBlockItem(ModBlocks.ANTI_TOTEM.get()));
    /** Only admins place it. */
    public static final RegistryObject<Item> ADMIN_CONTROL_BLOCK = ITEMS.register("admin_control_block",
            () -> new AdminBlockItem(ModBlocks.ADMIN_CONTROL_BLOCK.get()));
    /**
     * Uses a plain BlockItem, unlike the shatter, anti and decoy totems, which each have an item
     * class of their own.
     */
    public static final RegistryObject<Item> DEMO_TOTEM = block("demo_totem", ModBlocks.DEMO_TOTEM);
    /** Its item keeps to the per-player decoy cap. */
    public static final RegistryObject<Item> DECOY_TOTEM = ITEMS.register("decoy_totem",
            () -> new DecoyTotemBlockItem(ModBlocks.DECOY_TOTEM.get()));
    /**
     * The plasma blocks take plain BlockItems. The battery items that follow instead read their
     * block by index from ModBlocks.PLASMA_BATTERIES, so that list's order must stay tier 1 first.
     */
    public static final RegistryObject<Item> PLASMA_INTERFACE = block("plasma_interface", ModBlocks.PLASMA_INTERFACE);
    public static final RegistryObject<Item> PLASMA_VALVE = block("plasma_valve", ModBlocks.PLASMA_VALVE);
    public static final RegistryObject<Item> PLASMA_REPEATER = block("plasma_repeater", ModBlocks.PLASMA_REPEATER);
    public static final RegistryObject<Item> PLASMA_INJECTOR = block("plasma_injector", ModBlocks.PLASMA_INJECTOR);
    /** Plasma Batteries, tiers 1 to 4 at indexes 0 to 3; each carries its plasma. */
    public static final List<RegistryObject<Item>> PLASMA_BATTERIES = IntStream.rangeClosed(1, 4)
            .mapToObj(tier -> ITEMS.<Item>register("plasma_battery_" + tier,
                    () -> new BlockItem(ModBlocks.PLASMA_BATTERIES.get(tier - 1).get(), new Item.Properties().m_41487_(1))))
            .toList();
    /**
     * Filled by the static block below in the iteration order of ModBlocks.TOTEM_CABLES, which as
     * an EnumMap follows Kind declaration order.
     */
    public static final Map<TotemCableBlock.Kind, RegistryObject<Item>> TOTEM_CABLES = new EnumMap<>(TotemCableBlock.Kind.class);

    static {
        // Reading ModBlocks.TOTEM_CABLES here initialises ModBlocks first if it has not been
        // already, so the map is full at this point. Each item's name is taken from its cable
        // block's registry id. A RegistryObject knows that id from creation, before the block
        // exists, so renaming a cable block renames its item too.
        ModBlocks.TOTEM_CABLES.forEach((kind, block) -> TOTEM_CABLES.put(kind, block(block.getId().m_135815_(), block)));
    }

    /**
     * The projector, base and tank parts use plain BlockItems through block(), even where their
     * blocks share one class with a flag or Kind.
     */
    public static final RegistryObject<Item> TOTEM_PROJECTOR = block("totem_projector", ModBlocks.TOTEM_PROJECTOR);
    public static final RegistryObject<Item> PROJECTOR_BASE = block("projector_base", ModBlocks.PROJECTOR_BASE);
    public static final RegistryObject<Item> TANK_CASING = block("tank_casing", ModBlocks.TANK_CASING);
    public static final RegistryObject<Item> TANK_GLASS = block("tank_glass", ModBlocks.TANK_GLASS);
    public static final RegistryObject<Item> TANK_PORT = block("tank_port", ModBlocks.TANK_PORT);
    public static final RegistryObject<Item> SPAWN_GRATE = block("spawn_grate", ModBlocks.SPAWN_GRATE);
    public static final RegistryObject<Item> TANK_EXTRACTOR = block("tank_extractor", ModBlocks.TANK_EXTRACTOR);
    public static final RegistryObject<Item> ACCELERATOR_INTAKE = block("accelerator_intake", ModBlocks.ACCELERATOR_INTAKE);
    public static final RegistryObject<Item> ACCELERATOR_FRAME = block("accelerator_frame", ModBlocks.ACCELERATOR_FRAME);
    public static final RegistryObject<Item> DECELERATOR_CORE = block("decelerator_core", ModBlocks.DECELERATOR_CORE);
    public static final RegistryObject<Item> DECELERATOR_PORT = block("decelerator_port", ModBlocks.DECELERATOR_PORT);

    /** Plasma power cells, tiers 1 to 4 at indexes 0 to 3. */
    public static final List<RegistryObject<Item>> POWER_CELLS = IntStream.rangeClosed(1, 4)
            .mapToObj(tier -> ITEMS.<Item>register("power_cell_" + tier, () -> new PowerCellItem(tier))).toList();
    public static final RegistryObject<Item> WRENCH = ITEMS.register("wrench", WrenchItem::new);
    public static final RegistryObject<Item> LINK_CARD = ITEMS.register("link_card", LinkCardItem::new);
    public static final RegistryObject<Item> LINK_EXPANDER = ITEMS.register("link_expander", LinkExpanderItem::new);
    /** What a wither skeleton's bone becomes in a mob chamber. */
    public static final RegistryObject<Item> WITHER_BONE = ITEMS.register("wither_bone", () -> new Item(new Item.Properties()));
    /** Machine tracking: the tagger, the transmitter (its item counts the placer's transmitters) and its range card. */
    public static final RegistryObject<Item> MACHINE_TAGGER = ITEMS.register("machine_tagger", MachineTaggerItem::new);
    public static final RegistryObject<Item> REMOTE_TRANSMITTER = ITEMS.register("remote_transmitter",
            () -> new RemoteTransmitterBlockItem(ModBlocks.REMOTE_TRANSMITTER.get()));
    /**
     * A bare Item from plain(); the range card has no class of its own, so these registrations
     * give it only its id and default properties.
     */
    public static final RegistryObject<Item> RANGE_CARD = plain("range_card");

    /** One coin item a tier, e.g. "bsp_core:gold_coin". */
    public static final Map<CoinTier, RegistryObject<Item>> COINS = new EnumMap<>(CoinTier.class);

    static {
        // Registers one coin per CoinTier constant, in declaration order, and each pass's tier is
        // captured by its own supplier. The name is the tier's key plus "_coin", so two tiers with
        // the same key would register one name twice and make DeferredRegister throw.
        for (CoinTier tier : CoinTier.values()) COINS.put(tier, ITEMS.register(tier.key + "_coin", () -> new ShatterCoinItem(tier)));
    }

    /** One coin blank a tier, pressed into that tier's coin by the Coin Factory, e.g. "bsp_core:gold_blank". */
    public static final Map<CoinTier, RegistryObject<Item>> BLANKS = new EnumMap<>(CoinTier.class);

    static {
        // Blanks are plain Items named from the same tier.key as the coins, so a tier's blank and
        // coin share a prefix and the two maps share their keys.
        for (CoinTier tier : CoinTier.values()) BLANKS.put(tier, ITEMS.register(tier.key + "_blank", () -> new Item(new Item.Properties())));
    }

    /**
     * Shielding items come from ShieldItems factory methods rather than block(): the panel and the
     * window through ShieldItems.block, the door through ShieldItems.door.
     */
    public static final RegistryObject<Item> RADIATION_SHIELDING_PANEL = ITEMS.register("radiation_shielding_panel",
            () -> ShieldItems.block(ModBlocks.RADIATION_SHIELDING_PANEL.get()));
    public static final RegistryObject<Item> RADIATION_SHIELDING_WINDOW = ITEMS.register("radiation_shielding_window",
            () -> ShieldItems.block(ModBlocks.RADIATION_SHIELDING_WINDOW.get()));
    public static final RegistryObject<Item> RADIATION_SHIELDING_DOOR = ITEMS.register("radiation_shielding_door",
            () -> ShieldItems.door(ModBlocks.RADIATION_SHIELDING_DOOR.get()));
    /**
     * The remaining block items use block(), including the Totem Forge with its ports and parts.
     * Their blocks sit earlier in ModBlocks, but that order does not matter here, since all blocks
     * are registered before any item supplier runs.
     */
    public static final RegistryObject<Item> LEAD_LINED_CHEST = block("lead_lined_chest", ModBlocks.LEAD_LINED_CHEST);
    public static final RegistryObject<Item> GHOST_BLOCK = block("ghost_block", ModBlocks.GHOST_BLOCK);
    public static final RegistryObject<Item> TOTEM_FORGE = block("totem_forge", ModBlocks.TOTEM_FORGE);
    public static final RegistryObject<Item> FORGE_HEARTH = block("forge_hearth", ModBlocks.FORGE_HEARTH);
    public static final RegistryObject<Item> METAL_INTAKE = block("metal_intake", ModBlocks.METAL_INTAKE);
    public static final RegistryObject<Item> FORGE_CAP = block("forge_cap", ModBlocks.FORGE_CAP);
    public static final RegistryObject<Item> POUR_HEAD = block("pour_head", ModBlocks.POUR_HEAD);
    public static final RegistryObject<Item> MELT_TANK = block("melt_tank", ModBlocks.MELT_TANK);
    public static final RegistryObject<Item> TETRIUM_CRUCIBLE = block("tetrium_crucible", ModBlocks.TETRIUM_CRUCIBLE);
    public static final RegistryObject<Item> COMBINATION_FORGE = block("combination_forge", ModBlocks.COMBINATION_FORGE);
    public static final RegistryObject<Item> ILLYRIUM_CRUCIBLE = block("illyrium_crucible", ModBlocks.ILLYRIUM_CRUCIBLE);
    public static final RegistryObject<Item> MAGNETIC_CENTRIFUGE = block("magnetic_centrifuge", ModBlocks.MAGNETIC_CENTRIFUGE);
    public static final RegistryObject<Item> ILLYRIUM_CASING = block("illyrium_casing", ModBlocks.ILLYRIUM_CASING);
    public static final RegistryObject<Item> ITEM_HATCH = block("item_hatch", ModBlocks.ITEM_HATCH);
    public static final RegistryObject<Item> LAVA_PYLON = block("lava_pylon", ModBlocks.LAVA_PYLON);
    /**
     * The ore's item is a plain BlockItem, matching the plain Block behind it.
     */
    public static final RegistryObject<Item> ILLYRIUM_ORE = block("illyrium_ore", ModBlocks.ILLYRIUM_ORE);
    /**
     * Built through its own item class from the tuner block rather than through block().
     */
    public static final RegistryObject<Item> COMPASS_TUNER = ITEMS.register("compass_tuner",
            () -> new CompassTunerBlockItem(ModBlocks.COMPASS_TUNER.get()));
    /**
     * The compass has no block; unlike most item classes here, its Item.Properties are built at
     * this line and passed into its constructor.
     */
    public static final RegistryObject<Item> TOTEM_COMPASS = ITEMS.register("totem_compass",
            () -> new TotemCompassItem(new Item.Properties().m_41487_(1)));
    /** Coats a shielding block. */
    public static final RegistryObject<Item> TOTEM_RADIATION_COATING = ITEMS.register("totem_radiation_coating",
            () -> new TotemCoatingItem(new Item.Properties()));

    /** The metals: the Totem Forge's bill reads the ingots by name. */
    public static final RegistryObject<Item> TETRIUM_INGOT = plain("tetrium_ingot");
    /**
     * Ingots, nuggets, dusts and crystals are bare Items from plain(). They carry only their ids,
     * so whatever reads them does so by id or by this handle.
     */
    public static final RegistryObject<Item> ILLYRIUM_INGOT = plain("illyrium_ingot");
    public static final RegistryObject<Item> MAGNATITE_INGOT = plain("magnatite_ingot");
    public static final RegistryObject<Item> DIRTY_ILLYRIUM_INGOT = plain("dirty_illyrium_ingot");
    /** What the machines make, take and are fitted with. */
    public static final RegistryObject<Item> RAW_TETRIUM = plain("raw_tetrium");
    /**
     * The raw, nugget, slag and dust forms below are also plain Items with no class of their own.
     */
    public static final RegistryObject<Item> TETRIUM_NUGGET = plain("tetrium_nugget");
    public static final RegistryObject<Item> TETRIUM_SLAG = plain("tetrium_slag");
    public static final RegistryObject<Item> TETRIUM_DUST = plain("tetrium_dust");
    public static final RegistryObject<Item> ILLYRIUM_NUGGET = plain("illyrium_nugget");
    public static final RegistryObject<Item> PURE_ILLYRIUM_DUST = plain("pure_illyrium_dust");
    public static final RegistryObject<Item> RAW_MAGNATITE = plain("raw_magnatite");
    public static final RegistryObject<Item> MAGNATITE_NUGGET = plain("magnatite_nugget");
    public static final RegistryObject<Item> RESONANCE_CRYSTAL = plain("resonance_crystal");
    /**
     * A separate id from the uncharged crystal above, so the two never stack together.
     */
    public static final RegistryObject<Item> CHARGED_RESONANCE_CRYSTAL = plain("charged_resonance_crystal");
    /** What the Crucible Yield Upgrade is crafted from, with Tetrium Ingots. */
    public static final RegistryObject<Item> TETRIUM_PLATE = plain("tetrium_plate");
    /** Crafting components by name, e.g. "bsp_core:basic_control_circuit". */
    public static final Map<String, RegistryObject<Item>> COMPONENTS = Map.of("basic_control_circuit", plain("basic_control_circuit"));
    /**
     * The upgrade items and the coil set their own Item.Properties, so they are registered
     * directly instead of through plain().
     */
    public static final RegistryObject<Item> CRUCIBLE_YIELD_UPGRADE = ITEMS.register("crucible_yield_upgrade",
            () -> new Item(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> ILLYRIUM_FORGE_UPGRADE = ITEMS.register("illyrium_forge_upgrade",
            () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> COPPER_TETRIUM_COIL = ITEMS.register("copper_tetrium_coil",
            () -> new Item(new Item.Properties().m_41487_(1)));
    /** What the pickaxe crushing recipe makes of them. */
    public static final RegistryObject<Item> CRUSHED_TETRIUM = plain("crushed_tetrium");
    /**
     * Crushed forms are plain Items as well, told apart from the ingots only by id.
     */
    public static final RegistryObject<Item> CRUSHED_DIRTY_ILLYRIUM = plain("crushed_dirty_illyrium");

    /** The Totem Forge's moulds, one a piece, e.g. "bsp_core:head_mould". */
    public static final Map<TotemMouldItem.Piece, RegistryObject<Item>> MOULDS = new EnumMap<>(TotemMouldItem.Piece.class);

    static {
        // Registers one mould item per Piece constant under the name its id() returns. The loop
        // captures p per pass, so each supplier builds the mould for its own piece.
        for (TotemMouldItem.Piece p : TotemMouldItem.Piece.values()) MOULDS.put(p, ITEMS.register(p.id(), () -> new TotemMouldItem(p)));
    }

    /** The RF upgrades, marks 1 to 3 at indexes 0 to 2. */
    public static final List<RegistryObject<Item>> RF_UPGRADES = IntStream.rangeClosed(1, 3)
            .mapToObj(mark -> ITEMS.<Item>register("rf_upgrade_" + mark, () -> new RfUpgradeItem(mark))).toList();

    /**
     * Registers a bare Item with default properties under bsp_core:id and returns the handle. The
     * ingots, dusts, crystals, crushed ores, range card and component entries all come through
     * here.
     */
    private static RegistryObject<Item> plain(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    /**
     * Registers a BlockItem for the given block handle under the given name. The block is read
     * with get() inside the supplier, not here, because it does not exist until Forge has run
     * block registration; the item event comes later, so by then get() returns it.
     */
    private static RegistryObject<Item> block(String id, RegistryObject<Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Private, so the class only holds static registrations and is never instantiated.
     */
    private ModItems() {}
}
