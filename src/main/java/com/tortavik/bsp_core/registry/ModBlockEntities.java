/*
 * Declares every block entity type of the mod in one deferred register under the bsp_core
 * namespace, each built lazily by the private type helper from a constructor reference and the
 * blocks it may sit on. The fields are only handles: nothing is built until the register is
 * attached to an event bus and the block entity type registry event fires, and at that point each
 * supplier resolves its blocks. Blocks and their entities look up these handles, for example
 * TotemProjectorBlock matches its tickers against TOTEM_PROJECTOR and PROJECTOR_BASE.
 */
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.bank.BankAtmBlockEntity;
import com.tortavik.bsp_core.bank.SafetyDepositBoxBlockEntity;
import com.tortavik.bsp_core.bounty.BountyBoardBlockEntity;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.coin.FactoryPortBlockEntity;
import com.tortavik.bsp_core.compass.CompassTunerBlockEntity;
import com.tortavik.bsp_core.decoy.DecoyTotemBlockEntity;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.land.LandOfficeBlockEntity;
import com.tortavik.bsp_core.link.AcceleratorBlockEntity;
import com.tortavik.bsp_core.link.DeceleratorBlockEntity;
import com.tortavik.bsp_core.link.DeceleratorPortBlockEntity;
import com.tortavik.bsp_core.link.LinkPartBlockEntity;
import com.tortavik.bsp_core.machine.CombinationForgeBlockEntity;
import com.tortavik.bsp_core.machine.IllyriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.MachinePortBlockEntity;
import com.tortavik.bsp_core.machine.MagneticCentrifugeBlockEntity;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.plasma.PlasmaBatteryBlockEntity;
import com.tortavik.bsp_core.plasma.PlasmaInjectorBlockEntity;
import com.tortavik.bsp_core.plasma.PlasmaInterfaceBlockEntity;
import com.tortavik.bsp_core.plasma.PlasmaRepeaterBlockEntity;
import com.tortavik.bsp_core.plasma.PlasmaValveBlockEntity;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;
import com.tortavik.bsp_core.shield.LeadLinedChestBlockEntity;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;
import com.tortavik.bsp_core.tank.TankExtractorBlockEntity;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.trade.TradePostBlockEntity;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlockEntity;
import com.tortavik.bsp_core.vault.CoinVaultBlockEntity;
import com.tortavik.bsp_core.zone.AntiTotemBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Block entity types, each valid on the block that creates it. */
public final class ModBlockEntities {

    /**
     * Static fields start in declaration order, so this register has to stay above every field
     * that calls type(); moved below them, type() would hit a null register while the class
     * initialises.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "bsp_core");

    /**
     * The id string, not the field name, is what saved worlds record for each block entity, so
     * renaming an id leaves block entities already saved under the old id unloadable, while
     * renaming a field changes nothing on disk.
     */
    public static final RegistryObject<BlockEntityType<BankAtmBlockEntity>> BANK_ATM =
            type("bank_atm", BankAtmBlockEntity::new, ModBlocks.BANK_ATM);
    public static final RegistryObject<BlockEntityType<SafetyDepositBoxBlockEntity>> SAFETY_DEPOSIT_BOX =
            type("safety_deposit_box", SafetyDepositBoxBlockEntity::new, ModBlocks.SAFETY_DEPOSIT_BOX);
    public static final RegistryObject<BlockEntityType<MarketStallBlockEntity>> MARKET_STALL =
            type("market_stall", MarketStallBlockEntity::new, ModBlocks.MARKET_STALL);
    public static final RegistryObject<BlockEntityType<StallDisplayBlockEntity>> STALL_DISPLAY =
            type("stall_display", StallDisplayBlockEntity::new, ModBlocks.STALL_DISPLAY);
    public static final RegistryObject<BlockEntityType<VendorPostBlockEntity>> VENDOR_POST =
            type("vendor_post", VendorPostBlockEntity::new, ModBlocks.VENDOR_POST);
    public static final RegistryObject<BlockEntityType<TradePostBlockEntity>> TRADE_POST =
            type("trade_post", TradePostBlockEntity::new, ModBlocks.TRADE_POST);
    public static final RegistryObject<BlockEntityType<BountyBoardBlockEntity>> BOUNTY_BOARD =
            type("bounty_board", BountyBoardBlockEntity::new, ModBlocks.BOUNTY_BOARD);
    public static final RegistryObject<BlockEntityType<LandOfficeBlockEntity>> LAND_OFFICE =
            type("land_office", LandOfficeBlockEntity::new, ModBlocks.LAND_OFFICE);
    /**
     * Here the id and the field name differ; code refers to COIN_FACTORY, while saves record
     * shatter_coin_factory.
     */
    public static final RegistryObject<BlockEntityType<CoinFactoryBlockEntity>> COIN_FACTORY =
            type("shatter_coin_factory", CoinFactoryBlockEntity::new, ModBlocks.COIN_FACTORY);
    /** The blank hatch and the power port of the Coin Factory. */
    public static final RegistryObject<BlockEntityType<FactoryPortBlockEntity>> FACTORY_PORT =
            type("factory_port", FactoryPortBlockEntity::new, ModBlocks.FACTORY_BLANK_HATCH, ModBlocks.FACTORY_POWER_PORT);
    public static final RegistryObject<BlockEntityType<CoinVaultBlockEntity>> COIN_VAULT =
            type("coin_vault", CoinVaultBlockEntity::new, ModBlocks.COIN_VAULT);
    public static final RegistryObject<BlockEntityType<LeadLinedChestBlockEntity>> LEAD_LINED_CHEST =
            type("lead_lined_chest", LeadLinedChestBlockEntity::new, ModBlocks.LEAD_LINED_CHEST);
    public static final RegistryObject<BlockEntityType<CompassTunerBlockEntity>> COMPASS_TUNER =
            type("compass_tuner", CompassTunerBlockEntity::new, ModBlocks.COMPASS_TUNER);
    public static final RegistryObject<BlockEntityType<TotemForgeBlockEntity>> TOTEM_FORGE =
            type("totem_forge", TotemForgeBlockEntity::new, ModBlocks.TOTEM_FORGE);
    /** The ports of the multiblock machines: hearths, intakes, hatches and pylons. */
    public static final RegistryObject<BlockEntityType<MachinePortBlockEntity>> MACHINE_PORT =
            type("machine_port", MachinePortBlockEntity::new, ModBlocks.FORGE_HEARTH, ModBlocks.METAL_INTAKE,
                    ModBlocks.ITEM_HATCH, ModBlocks.LAVA_PYLON);
    /**
     * A type is valid only on the blocks passed after its constructor, so a block that creates one
     * of these entities must be listed here or the entity is rejected for that block.
     */
    public static final RegistryObject<BlockEntityType<TetriumCrucibleBlockEntity>> TETRIUM_CRUCIBLE =
            type("tetrium_crucible", TetriumCrucibleBlockEntity::new, ModBlocks.TETRIUM_CRUCIBLE);
    public static final RegistryObject<BlockEntityType<CombinationForgeBlockEntity>> COMBINATION_FORGE =
            type("combination_forge", CombinationForgeBlockEntity::new, ModBlocks.COMBINATION_FORGE);
    public static final RegistryObject<BlockEntityType<IllyriumCrucibleBlockEntity>> ILLYRIUM_CRUCIBLE =
            type("illyrium_crucible", IllyriumCrucibleBlockEntity::new, ModBlocks.ILLYRIUM_CRUCIBLE);
    public static final RegistryObject<BlockEntityType<MagneticCentrifugeBlockEntity>> MAGNETIC_CENTRIFUGE =
            type("magnetic_centrifuge", MagneticCentrifugeBlockEntity::new, ModBlocks.MAGNETIC_CENTRIFUGE);
    public static final RegistryObject<BlockEntityType<ScoreScreenBlockEntity>> SCORE_SCREEN =
            type("score_screen", ScoreScreenBlockEntity::new, ModBlocks.SCORE_SCREEN);

    /**
     * Each totem kind has its own type and entity class, one block apiece.
     */
    public static final RegistryObject<BlockEntityType<ShatterTotemBlockEntity>> SHATTER_TOTEM =
            type("shatter_totem", ShatterTotemBlockEntity::new, ModBlocks.SHATTER_TOTEM);
    public static final RegistryObject<BlockEntityType<AntiTotemBlockEntity>> ANTI_TOTEM =
            type("anti_totem", AntiTotemBlockEntity::new, ModBlocks.ANTI_TOTEM);
    public static final RegistryObject<BlockEntityType<DemoTotemBlockEntity>> DEMO_TOTEM =
            type("demo_totem", DemoTotemBlockEntity::new, ModBlocks.DEMO_TOTEM);
    public static final RegistryObject<BlockEntityType<DecoyTotemBlockEntity>> DECOY_TOTEM =
            type("decoy_totem", DecoyTotemBlockEntity::new, ModBlocks.DECOY_TOTEM);
    /**
     * The plasma blocks; PLASMA_VALVE is the type PlasmaValveBlockEntity hands to its super
     * constructor, so the two must name the same class.
     */
    public static final RegistryObject<BlockEntityType<PlasmaInterfaceBlockEntity>> PLASMA_INTERFACE =
            type("plasma_interface", PlasmaInterfaceBlockEntity::new, ModBlocks.PLASMA_INTERFACE);
    public static final RegistryObject<BlockEntityType<PlasmaValveBlockEntity>> PLASMA_VALVE =
            type("plasma_valve", PlasmaValveBlockEntity::new, ModBlocks.PLASMA_VALVE);
    public static final RegistryObject<BlockEntityType<PlasmaRepeaterBlockEntity>> PLASMA_REPEATER =
            type("plasma_repeater", PlasmaRepeaterBlockEntity::new, ModBlocks.PLASMA_REPEATER);
    public static final RegistryObject<BlockEntityType<PlasmaInjectorBlockEntity>> PLASMA_INJECTOR =
            type("plasma_injector", PlasmaInjectorBlockEntity::new, ModBlocks.PLASMA_INJECTOR);
    /**
     * The batteries form a collection of block handles turned into an array for the varargs
     * parameter; creating a generic array that way needs a raw RegistryObject array, hence the
     * unchecked suppression, and every block in the collection shares this single type.
     */
    @SuppressWarnings("unchecked")
    public static final RegistryObject<BlockEntityType<PlasmaBatteryBlockEntity>> PLASMA_BATTERY =
            type("plasma_battery", PlasmaBatteryBlockEntity::new, ModBlocks.PLASMA_BATTERIES.toArray(RegistryObject[]::new));
    /**
     * TotemProjectorBlock builds both of the next two entities from one class and matches its
     * tickers against these two types, so the block listed for each must be the instance that
     * creates that entity, or it gets no ticker.
     */
    public static final RegistryObject<BlockEntityType<TotemProjectorBlockEntity>> TOTEM_PROJECTOR =
            type("totem_projector", TotemProjectorBlockEntity::new, ModBlocks.TOTEM_PROJECTOR);
    public static final RegistryObject<BlockEntityType<ProjectorBaseBlockEntity>> PROJECTOR_BASE =
            type("projector_base", ProjectorBaseBlockEntity::new, ModBlocks.PROJECTOR_BASE);
    /**
     * Casing, glass and spawn grate share one type and one entity class, so code that finds a
     * TankPartBlockEntity cannot tell these three blocks apart by type alone.
     */
    public static final RegistryObject<BlockEntityType<TankPartBlockEntity>> TANK_PART =
            type("tank_part", TankPartBlockEntity::new, ModBlocks.TANK_CASING, ModBlocks.TANK_GLASS, ModBlocks.SPAWN_GRATE);
    public static final RegistryObject<BlockEntityType<TankPortBlockEntity>> TANK_PORT =
            type("tank_port", TankPortBlockEntity::new, ModBlocks.TANK_PORT);
    public static final RegistryObject<BlockEntityType<TankExtractorBlockEntity>> TANK_EXTRACTOR =
            type("tank_extractor", TankExtractorBlockEntity::new, ModBlocks.TANK_EXTRACTOR);
    public static final RegistryObject<BlockEntityType<AcceleratorBlockEntity>> ACCELERATOR =
            type("accelerator", AcceleratorBlockEntity::new, ModBlocks.ACCELERATOR_INTAKE);
    /**
     * The frame's id is accelerator_frame but its entity class is the general LinkPartBlockEntity,
     * so an instanceof check on that class cannot tell the frame from other users of the class.
     */
    public static final RegistryObject<BlockEntityType<LinkPartBlockEntity>> ACCELERATOR_FRAME =
            type("accelerator_frame", LinkPartBlockEntity::new, ModBlocks.ACCELERATOR_FRAME);
    public static final RegistryObject<BlockEntityType<DeceleratorBlockEntity>> DECELERATOR_CORE =
            type("decelerator_core", DeceleratorBlockEntity::new, ModBlocks.DECELERATOR_CORE);
    public static final RegistryObject<BlockEntityType<DeceleratorPortBlockEntity>> DECELERATOR_PORT =
            type("decelerator_port", DeceleratorPortBlockEntity::new, ModBlocks.DECELERATOR_PORT);
    public static final RegistryObject<BlockEntityType<RemoteTransmitterBlockEntity>> REMOTE_TRANSMITTER =
            type("remote_transmitter", RemoteTransmitterBlockEntity::new, ModBlocks.REMOTE_TRANSMITTER);

    /**
     * The varargs parameter is generic, which draws a heap pollution warning; the helper only
     * reads the array, and the annotation is allowed because the method is private and static.
     */
    @SafeVarargs
    private static <T extends BlockEntity> RegistryObject<BlockEntityType<T>> type(
            String id, BlockEntityType.BlockEntitySupplier<T> factory, RegistryObject<Block>... blocks) {
        // Each block handle's get() is called inside the supplier, so blocks resolve only when the
        // type itself is built, which needs the block registry to be filled first; the type is
        // built without a data-fixer type.
        return BLOCK_ENTITIES.register(id, () -> BlockEntityType.Builder.m_155273_(factory,
                java.util.Arrays.stream(blocks).map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));
    }

    /**
     * Only static handles live here, so the class is never instantiated.
     */
    private ModBlockEntities() {}
}
