package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.bank.BankAtmBlock;
import com.tortavik.bsp_core.bank.SafetyDepositBoxBlock;
import com.tortavik.bsp_core.shop.MarketStallBlock;
import com.tortavik.bsp_core.shop.StallDisplayBlock;
import com.tortavik.bsp_core.shop.VendorPostBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.trade.TradePostBlock;
import com.tortavik.bsp_core.zone.AntiTotemBlock;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's blocks; ids match the block.bsp_core.* lang keys. */
public final class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_core");

    public static final RegistryObject<Block> BANK_ATM = BLOCKS.register("bank_atm", BankAtmBlock::new);
    public static final RegistryObject<Block> SAFETY_DEPOSIT_BOX =
            BLOCKS.register("safety_deposit_box", SafetyDepositBoxBlock::new);
    public static final RegistryObject<Block> MARKET_STALL = BLOCKS.register("market_stall", MarketStallBlock::new);
    public static final RegistryObject<Block> STALL_DISPLAY = BLOCKS.register("stall_display", StallDisplayBlock::new);
    public static final RegistryObject<Block> VENDOR_POST = BLOCKS.register("vendor_post", VendorPostBlock::new);
    public static final RegistryObject<Block> TRADE_POST = BLOCKS.register("trade_post", TradePostBlock::new);
    public static final RegistryObject<Block> SHATTER_TOTEM = BLOCKS.register("shatter_totem", ShatterTotemBlock::new);
    public static final RegistryObject<Block> ANTI_TOTEM = BLOCKS.register("anti_totem", AntiTotemBlock::new);

    private ModBlocks() {}
}
