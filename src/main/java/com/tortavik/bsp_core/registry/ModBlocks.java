/*
 * Declares blocks as deferred Forge registrations under the bsp_core namespace. Each field hands
 * BLOCKS.register a name and a supplier, and the supplier runs only when Forge fires the block
 * registry event, not when this class loads. The returned RegistryObject handles are how other
 * code, ModItems above all, reaches a block once it exists. Static fields and the static block run
 * in textual order, so BLOCKS must come first, and the cable loop adds its entries between the
 * plasma injector and the projector. Several ids share one block class and differ only in the
 * argument their supplier passes: a block entity factory, a tier, a kind or a flag.
 */
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.admin.AdminControlBlock;
import com.tortavik.bsp_core.bank.BankAtmBlock;
import com.tortavik.bsp_core.bank.SafetyDepositBoxBlock;
import com.tortavik.bsp_core.bounty.BountyBoardBlock;
import com.tortavik.bsp_core.coin.CoinFactoryBlock;
import com.tortavik.bsp_core.coin.FactoryPortBlock;
import com.tortavik.bsp_core.compass.CompassTunerBlock;
import com.tortavik.bsp_core.decoy.DecoyTotemBlock;
import com.tortavik.bsp_core.demo.DemoTotemBlock;
import com.tortavik.bsp_core.land.LandOfficeBlock;
import com.tortavik.bsp_core.link.AcceleratorFrameBlock;
import com.tortavik.bsp_core.link.AcceleratorIntakeBlock;
import com.tortavik.bsp_core.link.DeceleratorCoreBlock;
import com.tortavik.bsp_core.link.DeceleratorPortBlock;
import com.tortavik.bsp_core.machine.CombinationForgeBlockEntity;
import com.tortavik.bsp_core.machine.IllyriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.MachineBlock;
import com.tortavik.bsp_core.machine.MachinePortBlock;
import com.tortavik.bsp_core.machine.MagneticCentrifugeBlockEntity;
import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.plasma.PlasmaExtractorBlock;
import com.tortavik.bsp_core.plasma.PlasmaInjectorBlock;
import com.tortavik.bsp_core.plasma.PlasmaInterfaceBlock;
import com.tortavik.bsp_core.plasma.PlasmaRepeaterBlock;
import com.tortavik.bsp_core.plasma.PlasmaValveBlock;
import com.tortavik.bsp_core.projector.TotemCableBlock;
import com.tortavik.bsp_core.projector.TotemProjectorBlock;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.score.ScoreScreenBlock;
import com.tortavik.bsp_core.shield.LeadLinedChestBlock;
import com.tortavik.bsp_core.shield.ShieldingBlocks;
import com.tortavik.bsp_core.shop.MarketStallBlock;
import com.tortavik.bsp_core.shop.StallDisplayBlock;
import com.tortavik.bsp_core.shop.VendorPostBlock;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankExtractorBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.trade.TradePostBlock;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlock;
import com.tortavik.bsp_core.vault.CoinVaultBlock;
import com.tortavik.bsp_core.xray.GhostBlock;
import com.tortavik.bsp_core.zone.AntiTotemBlock;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's blocks; ids match the block.bsp_core.* lang keys. */
public final class ModBlocks {

    /**
     * Built on Forge's block registry with namespace bsp_core, so the name "bank_atm" becomes the
     * id bsp_core:bank_atm. It must stay above every field that calls register, because static
     * fields initialise in textual order and an earlier use would find it null. Nothing reaches
     * the game until this register is attached to the mod event bus, and registering one name
     * twice makes DeferredRegister throw.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_core");

    /**
     * Most entries pass a constructor reference as the supplier, so each registry event builds a
     * fresh instance and the block's own class sets its behaviour and properties.
     */
    public static final RegistryObject<Block> BANK_ATM = BLOCKS.register("bank_atm", BankAtmBlock::new);
    public static final RegistryObject<Block> SAFETY_DEPOSIT_BOX =
            BLOCKS.register("safety_deposit_box", SafetyDepositBoxBlock::new);
    public static final RegistryObject<Block> MARKET_STALL = BLOCKS.register("market_stall", MarketStallBlock::new);
    public static final RegistryObject<Block> STALL_DISPLAY = BLOCKS.register("stall_display", StallDisplayBlock::new);
    public static final RegistryObject<Block> VENDOR_POST = BLOCKS.register("vendor_post", VendorPostBlock::new);
    public static final RegistryObject<Block> TRADE_POST = BLOCKS.register("trade_post", TradePostBlock::new);
    public static final RegistryObject<Block> BOUNTY_BOARD = BLOCKS.register("bounty_board", BountyBoardBlock::new);
    /** The Coin Factory's controller and the parts of its structure. */
    public static final RegistryObject<Block> COIN_FACTORY = BLOCKS.register("shatter_coin_factory", CoinFactoryBlock::new);
    /**
     * The frame and the press both come from factoryPart, so they differ only by id; the helper
     * builds a new object on each call, giving each id its own instance.
     */
    public static final RegistryObject<Block> FACTORY_FRAME = BLOCKS.register("factory_frame", ModBlocks::factoryPart);
    public static final RegistryObject<Block> FACTORY_PRESS = BLOCKS.register("factory_press", ModBlocks::factoryPart);
    /**
     * The blank hatch and the power port share FactoryPortBlock and are told apart only by their
     * ids.
     */
    public static final RegistryObject<Block> FACTORY_BLANK_HATCH = BLOCKS.register("factory_blank_hatch", FactoryPortBlock::new);
    public static final RegistryObject<Block> FACTORY_POWER_PORT = BLOCKS.register("factory_power_port", FactoryPortBlock::new);
    public static final RegistryObject<Block> COIN_VAULT = BLOCKS.register("coin_vault", CoinVaultBlock::new);
    public static final RegistryObject<Block> LAND_OFFICE = BLOCKS.register("land_office", LandOfficeBlock::new);
    /** Radiation shielding: coated, each counts as a layer between a totem and its seekers. */
    public static final RegistryObject<Block> RADIATION_SHIELDING_PANEL =
            BLOCKS.register("radiation_shielding_panel", ShieldingBlocks::panel);
    /**
     * The window and the door come from different ShieldingBlocks factory methods than the panel;
     * ModItems builds the door's item through ShieldItems.door and the panel's and window's
     * through ShieldItems.block.
     */
    public static final RegistryObject<Block> RADIATION_SHIELDING_WINDOW =
            BLOCKS.register("radiation_shielding_window", ShieldingBlocks::window);
    public static final RegistryObject<Block> RADIATION_SHIELDING_DOOR =
            BLOCKS.register("radiation_shielding_door", ShieldingBlocks::door);
    public static final RegistryObject<Block> LEAD_LINED_CHEST = BLOCKS.register("lead_lined_chest", LeadLinedChestBlock::new);
    public static final RegistryObject<Block> GHOST_BLOCK = BLOCKS.register("ghost_block", GhostBlock::new);
    public static final RegistryObject<Block> COMPASS_TUNER = BLOCKS.register("compass_tuner", CompassTunerBlock::new);
    /** The Totem Forge's controller and the parts of its structure; the hearths and the intake are its ports. */
    public static final RegistryObject<Block> TOTEM_FORGE = BLOCKS.register("totem_forge",
            () -> new MachineBlock(TotemForgeBlockEntity::new));
    /**
     * The hearth, the intake and, further down, the item hatch and lava pylon all share
     * MachinePortBlock; nothing in these registrations ties a port to one machine.
     */
    public static final RegistryObject<Block> FORGE_HEARTH = BLOCKS.register("forge_hearth", MachinePortBlock::new);
    public static final RegistryObject<Block> METAL_INTAKE = BLOCKS.register("metal_intake", MachinePortBlock::new);
    /**
     * The cap, pour head and melt tank reuse factoryPart, the same builder as the Coin Factory's
     * frame and press, so all five get identical properties.
     */
    public static final RegistryObject<Block> FORGE_CAP = BLOCKS.register("forge_cap", ModBlocks::factoryPart);
    public static final RegistryObject<Block> POUR_HEAD = BLOCKS.register("pour_head", ModBlocks::factoryPart);
    public static final RegistryObject<Block> MELT_TANK = BLOCKS.register("melt_tank", ModBlocks::factoryPart);
    /** The machines and the parts of the multiblock ones. */
    public static final RegistryObject<Block> TETRIUM_CRUCIBLE = BLOCKS.register("tetrium_crucible",
            () -> new MachineBlock(TetriumCrucibleBlockEntity::new));
    /**
     * MachineBlock takes a block entity constructor reference, so the Totem Forge, both crucibles,
     * this forge and the centrifuge share one block class and differ only in which block entity
     * the reference creates.
     */
    public static final RegistryObject<Block> COMBINATION_FORGE = BLOCKS.register("combination_forge",
            () -> new MachineBlock(CombinationForgeBlockEntity::new));
    public static final RegistryObject<Block> ILLYRIUM_CRUCIBLE = BLOCKS.register("illyrium_crucible",
            () -> new MachineBlock(IllyriumCrucibleBlockEntity::new));
    public static final RegistryObject<Block> MAGNETIC_CENTRIFUGE = BLOCKS.register("magnetic_centrifuge",
            () -> new MachineBlock(MagneticCentrifugeBlockEntity::new));
    /**
     * The casing is also built by factoryPart, like the forge and factory structure parts above.
     */
    public static final RegistryObject<Block> ILLYRIUM_CASING = BLOCKS.register("illyrium_casing", ModBlocks::factoryPart);
    public static final RegistryObject<Block> ITEM_HATCH = BLOCKS.register("item_hatch", MachinePortBlock::new);
    public static final RegistryObject<Block> LAVA_PYLON = BLOCKS.register("lava_pylon", MachinePortBlock::new);
    /**
     * A plain Block with only properties set, so the ore has no behaviour beyond the base class.
     */
    public static final RegistryObject<Block> ILLYRIUM_ORE = BLOCKS.register("illyrium_ore",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(3f, 3f)));
    public static final RegistryObject<Block> SHATTER_TOTEM = BLOCKS.register("shatter_totem", ShatterTotemBlock::new);
    public static final RegistryObject<Block> ANTI_TOTEM = BLOCKS.register("anti_totem", AntiTotemBlock::new);
    /** Opens the admin panel to staff. */
    public static final RegistryObject<Block> ADMIN_CONTROL_BLOCK = BLOCKS.register("admin_control_block", AdminControlBlock::new);
    public static final RegistryObject<Block> SCORE_SCREEN = BLOCKS.register("score_screen", ScoreScreenBlock::new);
    public static final RegistryObject<Block> DEMO_TOTEM = BLOCKS.register("demo_totem", DemoTotemBlock::new);
    public static final RegistryObject<Block> DECOY_TOTEM = BLOCKS.register("decoy_totem", DecoyTotemBlock::new);
    /** Machine tracking: serves remote operation of the tagged machines in its range. */
    public static final RegistryObject<Block> REMOTE_TRANSMITTER = BLOCKS.register("remote_transmitter", RemoteTransmitterBlock::new);

    /**
     * Each plasma block has its own class. The batteries that follow are one constructor called
     * with tiers 1 to 4, so plasma_battery_1 sits at index 0, and ModItems reads index tier - 1 to
     * find each battery's block.
     */
    public static final RegistryObject<Block> PLASMA_INTERFACE = BLOCKS.register("plasma_interface", PlasmaInterfaceBlock::new);
    public static final RegistryObject<Block> PLASMA_VALVE = BLOCKS.register("plasma_valve", PlasmaValveBlock::new);
    public static final RegistryObject<Block> PLASMA_REPEATER = BLOCKS.register("plasma_repeater", PlasmaRepeaterBlock::new);
    public static final RegistryObject<Block> PLASMA_INJECTOR = BLOCKS.register("plasma_injector", PlasmaInjectorBlock::new);
    /** The Plasma Batteries, tiers 1 to 4 at indexes 0 to 3. */
    public static final List<RegistryObject<Block>> PLASMA_BATTERIES = IntStream.rangeClosed(1, 4)
            .mapToObj(tier -> BLOCKS.<Block>register("plasma_battery_" + tier, () -> new PlasmaExtractorBlock(tier))).toList();
    /** One Totem Cable a kind, e.g. "bsp_core:illyrium_totem_cable". */
    public static final Map<TotemCableBlock.Kind, RegistryObject<Block>> TOTEM_CABLES = new EnumMap<>(TotemCableBlock.Kind.class);

    static {
        for (TotemCableBlock.Kind kind : TotemCableBlock.Kind.values())
            TOTEM_CABLES.put(kind, BLOCKS.register(kind.name().toLowerCase(Locale.ROOT) + "_totem_cable", () -> new TotemCableBlock(kind)));
    }

    /**
     * The projector and its base share TotemProjectorBlock; the boolean is the only thing that
     * tells them apart.
     */
    public static final RegistryObject<Block> TOTEM_PROJECTOR = BLOCKS.register("totem_projector", () -> new TotemProjectorBlock(false));
    public static final RegistryObject<Block> PROJECTOR_BASE = BLOCKS.register("projector_base", () -> new TotemProjectorBlock(true));
    /**
     * The casing, glass, port and spawn grate are all one TankBlock class, and the Kind constant
     * decides which tank part each id is.
     */
    public static final RegistryObject<Block> TANK_CASING = BLOCKS.register("tank_casing", () -> new TankBlock(TankBlock.Kind.CASING));
    public static final RegistryObject<Block> TANK_GLASS = BLOCKS.register("tank_glass", () -> new TankBlock(TankBlock.Kind.GLASS));
    public static final RegistryObject<Block> TANK_PORT = BLOCKS.register("tank_port", () -> new TankBlock(TankBlock.Kind.PORT));
    public static final RegistryObject<Block> SPAWN_GRATE = BLOCKS.register("spawn_grate", () -> new TankBlock(TankBlock.Kind.GRATE));
    public static final RegistryObject<Block> TANK_EXTRACTOR = BLOCKS.register("tank_extractor", TankExtractorBlock::new);
    /**
     * The accelerator and decelerator parts each have a class of their own, unlike the tank parts
     * above, which share one.
     */
    public static final RegistryObject<Block> ACCELERATOR_INTAKE = BLOCKS.register("accelerator_intake", AcceleratorIntakeBlock::new);
    public static final RegistryObject<Block> ACCELERATOR_FRAME = BLOCKS.register("accelerator_frame", AcceleratorFrameBlock::new);
    public static final RegistryObject<Block> DECELERATOR_CORE = BLOCKS.register("decelerator_core", DeceleratorCoreBlock::new);
    public static final RegistryObject<Block> DECELERATOR_PORT = BLOCKS.register("decelerator_port", DeceleratorPortBlock::new);

    /** A frame or press of the Coin Factory: metal, hidden while the factory is formed. */
    private static Block factoryPart() {
        // Returns a new StructurePartBlock on every call. Every id that uses it (factory frame and
        // press, forge cap, pour head, melt tank, illyrium casing) gets its own instance with
        // these same properties. It is a method rather than a shared instance so that each
        // registration receives a separate object.
        return new StructurePartBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60999_().m_60913_(3.5f, 6f).m_60918_(SoundType.f_56743_).m_60955_());
    }

    /**
     * Private, so the class only holds static registrations and is never instantiated.
     */
    private ModBlocks() {}
}
