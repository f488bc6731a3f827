package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonRewardsMenu;
import com.tortavik.bsp_core.bank.BankMenu;
import com.tortavik.bsp_core.bank.DepositBoxMenu;
import com.tortavik.bsp_core.coin.CoinFactoryMenu;
import com.tortavik.bsp_core.compass.CompassTunerMenu;
import com.tortavik.bsp_core.compass.TotemCompassMenu;
import com.tortavik.bsp_core.land.LandOfficeMenu;
import com.tortavik.bsp_core.machine.MachineMenu;
import com.tortavik.bsp_core.machine.TotemForgeMenu;
import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.menu.TotemUpgradeMenu;
import com.tortavik.bsp_core.shield.LeadLinedChestMenu;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.SellHereMenu;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;
import com.tortavik.bsp_core.shop.ShopListMenu;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.StallDisplayMenu;
import com.tortavik.bsp_core.shop.VendorMenu;
import com.tortavik.bsp_core.trade.TradeMenu;
import com.tortavik.bsp_core.trade.TradePostMenu;
import com.tortavik.bsp_core.tracking.TransmitterMenu;
import com.tortavik.bsp_core.vault.CoinVaultMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu types. Each client factory reads the extra data its opener writes with
 * NetworkHooks.openScreen, in the same order.
 */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "bsp_core");

    /** BankAtmBlock.open: a flag, then the ATM's position when there is one. */
    public static final RegistryObject<MenuType<BankMenu>> BANK = menu("bank",
            (id, inv, buf) -> new BankMenu(id, inv, buf.readBoolean() ? buf.m_130135_() : null));
    /** DepositBox.open: position, open flag, slot count, then the prize drawer. */
    public static final RegistryObject<MenuType<DepositBoxMenu>> DEPOSIT_BOX = menu("deposit_box",
            (id, inv, buf) -> new DepositBoxMenu(id, inv, buf.m_130135_(), buf.readBoolean(), buf.m_130242_(),
                    DepositBoxMenu.Prizes.read(buf)));
    /** ShopListMenu.open: a count, then id, name, kind, item count and open flag per shop. */
    public static final RegistryObject<MenuType<ShopListMenu>> SHOP_LIST = menu("shop_list", (id, inv, buf) -> {
        List<ShopListMenu.Entry> shops = new ArrayList<>();
        for (int i = buf.m_130242_(); i > 0; i--) shops.add(new ShopListMenu.Entry(buf.m_130136_(32),
                buf.m_130136_(64), buf.m_130066_(Shop.Kind.class), buf.m_130242_(), buf.readBoolean()));
        return new ShopListMenu(id, inv, shops);
    });
    /** ShopOpener.open: id, optional position, remote flag, hours tag, test flag. */
    public static final RegistryObject<MenuType<ShopMenu>> SHOP = menu("shop",
            (id, inv, buf) -> new ShopMenu(id, inv, buf.m_130136_(32), buf.readBoolean() ? buf.m_130135_() : null,
                    buf.readBoolean(), hours(buf), buf.readBoolean()));
    /** ShopActionPacket.SellHereOpener: as the shop, without the test flag. */
    public static final RegistryObject<MenuType<SellHereMenu>> SELL_HERE = menu("sell_here",
            (id, inv, buf) -> new SellHereMenu(id, inv, buf.m_130136_(32), buf.readBoolean() ? buf.m_130135_() : null,
                    buf.readBoolean(), hours(buf)));
    /** ShopActionPacket.ShopConfigOpener: the editable flag. */
    public static final RegistryObject<MenuType<ShopConfigMenu>> SHOP_CONFIG = menu("shop_config",
            (id, inv, buf) -> new ShopConfigMenu(id, inv, buf.readBoolean()));
    public static final RegistryObject<MenuType<StallDisplayMenu>> STALL_DISPLAY = menu("stall_display",
            StallDisplayMenu::read);
    /** VendorMenu.open: position, editable, shop id, hours, mob, mob NBT, skin, then the shop list. */
    public static final RegistryObject<MenuType<VendorMenu>> VENDOR = menu("vendor", (id, inv, buf) -> {
        var pos = buf.m_130135_();
        boolean editable = buf.readBoolean();
        String shopId = buf.m_130136_(32);
        OpenHours hours = OpenHours.load(buf.m_130260_());
        String mob = buf.m_130136_(64);
        String mobNbt = buf.m_130136_(255);
        int skin = buf.readInt();
        List<String[]> shops = new ArrayList<>();
        for (int i = buf.m_130242_(); i > 0; i--) shops.add(new String[]{buf.m_130136_(32), buf.m_130136_(64)});
        return new VendorMenu(id, inv, pos, editable, shopId, hours, mob, mobNbt, skin, shops);
    });
    public static final RegistryObject<MenuType<TradeMenu>> TRADE = menu("trade", TradeMenu::new);
    public static final RegistryObject<MenuType<TradePostMenu>> TRADE_POST = menu("trade_post", TradePostMenu::new);
    /** ShatterTotemBlock.open: the totem's position. */
    public static final RegistryObject<MenuType<ShatterTotemMenu>> SHATTER_TOTEM = menu("shatter_totem",
            (id, inv, buf) -> new ShatterTotemMenu(id, inv, buf.m_130135_()));
    /** ShatterTotemItem's use: the hand that holds the totem. */
    public static final RegistryObject<MenuType<TotemUpgradeMenu>> TOTEM_UPGRADES = menu("totem_upgrades",
            (id, inv, buf) -> new TotemUpgradeMenu(id, inv, buf.m_130066_(InteractionHand.class)));
    /** LandOfficeMenu.open writes nothing. */
    public static final RegistryObject<MenuType<LandOfficeMenu>> LAND_OFFICE = menu("land_office",
            (id, inv, buf) -> new LandOfficeMenu(id, inv));

    /** CoinFactoryBlock's use: the position, then the slice count. */
    public static final RegistryObject<MenuType<CoinFactoryMenu>> COIN_FACTORY = menu("shatter_coin_factory",
            (id, inv, buf) -> new CoinFactoryMenu(id, inv, buf.m_130135_(), buf.m_130242_()));
    /** CoinVaultBlock's use: the position, the locked flag, the group's size and this vault's index in it. */
    public static final RegistryObject<MenuType<CoinVaultMenu>> COIN_VAULT = menu("coin_vault",
            (id, inv, buf) -> new CoinVaultMenu(id, inv, buf.m_130135_(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_()));
    /** LeadLinedChestBlock's use: the position, then the rows. */
    public static final RegistryObject<MenuType<LeadLinedChestMenu>> LEAD_LINED_CHEST = menu("lead_lined_chest",
            LeadLinedChestMenu::new);
    /** CompassTunerBlock's use: the tuner's position. */
    public static final RegistryObject<MenuType<CompassTunerMenu>> COMPASS_TUNER = menu("compass_tuner",
            (id, inv, buf) -> new CompassTunerMenu(id, inv, buf.m_130135_()));
    /** TotemCompassItem's use: the hand that holds the compass. */
    public static final RegistryObject<MenuType<TotemCompassMenu>> TOTEM_COMPASS = menu("totem_compass",
            (id, inv, buf) -> new TotemCompassMenu(id, inv, buf.m_130066_(InteractionHand.class)));
    /** MachineBlock's use on a Totem Forge: its position. */
    public static final RegistryObject<MenuType<TotemForgeMenu>> TOTEM_FORGE = menu("totem_forge", TotemForgeMenu::new);
    /** MachineBlock's use: the machine's position. */
    public static final RegistryObject<MenuType<MachineMenu>> MACHINE = menu("machine", MachineMenu::read);
    /** TransmitterMenu.open: the transmitter's position, then its roster. */
    public static final RegistryObject<MenuType<TransmitterMenu>> REMOTE_TRANSMITTER = menu("remote_transmitter",
            TransmitterMenu::new);
    /**
     * The season's prize rows: the editable flag, then the three places' groups (the prizes come
     * with the menu's slots).
     */
    public static final RegistryObject<MenuType<SeasonRewardsMenu>> SEASON_REWARDS = menu("season_rewards",
            (id, inv, buf) -> new SeasonRewardsMenu(id, inv,
                    new ItemStackHandler(SeasonRewardsMenu.PLACES * SeasonRewardsMenu.PER_PLACE), buf.readBoolean(),
                    new String[] {buf.m_130136_(SeasonData.GROUP_MAX), buf.m_130136_(SeasonData.GROUP_MAX),
                            buf.m_130136_(SeasonData.GROUP_MAX)}));

    /** An empty tag stands for "no hours". */
    private static OpenHours hours(FriendlyByteBuf buf) {
        CompoundTag t = buf.m_130260_();
        return t.m_128456_() ? null : OpenHours.load(t);
    }

    private static <T extends AbstractContainerMenu> RegistryObject<MenuType<T>> menu(String id, IContainerFactory<T> factory) {
        return MENUS.register(id, () -> IForgeMenuType.create(factory));
    }

    private ModMenus() {}
}
