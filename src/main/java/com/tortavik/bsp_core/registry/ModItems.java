package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.bank.PortableBankerItem;
import com.tortavik.bsp_core.coin.CoinFactoryBlockItem;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.ShatterCoinItem;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.material.RfUpgradeItem;
import com.tortavik.bsp_core.totem.ShatterTotemItem;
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

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_core");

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

    /** One coin item a tier, e.g. "bsp_core:gold_coin". */
    public static final Map<CoinTier, RegistryObject<Item>> COINS = new EnumMap<>(CoinTier.class);

    static {
        for (CoinTier tier : CoinTier.values()) COINS.put(tier, ITEMS.register(tier.key + "_coin", () -> new ShatterCoinItem(tier)));
    }

    /** One coin blank a tier, pressed into that tier's coin by the Coin Factory, e.g. "bsp_core:gold_blank". */
    public static final Map<CoinTier, RegistryObject<Item>> BLANKS = new EnumMap<>(CoinTier.class);

    static {
        for (CoinTier tier : CoinTier.values()) BLANKS.put(tier, ITEMS.register(tier.key + "_blank", () -> new Item(new Item.Properties())));
    }

    /** The RF upgrades, marks 1 to 3 at indexes 0 to 2. */
    public static final List<RegistryObject<Item>> RF_UPGRADES = IntStream.rangeClosed(1, 3)
            .mapToObj(mark -> ITEMS.<Item>register("rf_upgrade_" + mark, () -> new RfUpgradeItem(mark))).toList();

    private static RegistryObject<Item> block(String id, RegistryObject<Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    private ModItems() {}
}
