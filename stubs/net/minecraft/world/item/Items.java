// Stand-in for Minecraft's Items (the vanilla items the code names): only the members bsp_core calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Each item is registered in the item registry under "minecraft:...". Where the callers do not
 * tell which item a field is, the id is the field's own name.
 */
public final class Items {

    private Items() {}

    /** Air: the item of an empty stack. */
    public static final Item f_41852_ = register("air");
    /** The default icon of a new shop card. */
    public static final Item f_42009_ = register("f_42009_");
    // The operator-only items the market refuses to order.
    public static final Item f_42116_ = register("f_42116_");
    public static final Item f_42257_ = register("f_42257_");
    public static final Item f_42256_ = register("f_42256_");
    public static final Item f_42657_ = register("f_42657_");
    public static final Item f_42352_ = register("f_42352_");
    public static final Item f_42263_ = register("f_42263_");
    public static final Item f_42353_ = register("f_42353_");
    public static final Item f_42127_ = register("f_42127_");
    public static final Item f_151033_ = register("f_151033_");
    public static final Item f_42751_ = register("f_42751_");
    public static final Item f_42750_ = register("f_42750_");
    /** The player head, drawn with a SkullOwner. */
    public static final Item f_42680_ = register("player_head");

    /** Bucket. */
    public static final Item f_42446_ = register("bucket");
    /** Water bucket. */
    public static final Item f_42447_ = register("water_bucket",
            new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    /** Lava bucket. */
    public static final Item f_42448_ = register("lava_bucket",
            new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1)));
    /** Magma block. */
    public static final Item f_42258_ = register("magma_block");
    /** The Compass Tuner's default materials: lapis lazuli, quartz and redstone. */
    public static final Item f_42534_ = register("lapis_lazuli");
    public static final Item f_42692_ = register("quartz");
    public static final Item f_42451_ = register("redstone");
    /** Coal. */
    public static final Item f_42413_ = register("coal");

    /** Diamond, netherite ingot and totem of undying, by their own ids. */
    public static final Item f_42415_ = register("diamond");
    public static final Item f_42616_ = register("netherite_ingot");
    public static final Item f_42686_ = register("totem_of_undying");
    /** The enchanted book. */
    public static final Item f_42690_ = register("enchanted_book");

    /** Bone and rotten flesh, mob drops the chamber names. */
    public static final Item f_42500_ = register("bone");
    public static final Item f_42583_ = register("rotten_flesh");

    /** The elytra, one of the vault's default prizes. */
    public static final Item f_42741_ = register("elytra");
    /** Items the GameTests hand out, by their field names. */
    public static final Item f_41905_ = register("f_41905_");
    public static final Item f_41912_ = register("f_41912_");
    public static final Item f_41959_ = register("f_41959_");
    public static final Item f_42265_ = register("f_42265_");
    public static final Item f_42329_ = register("f_42329_");
    public static final Item f_42388_ = register("f_42388_");
    public static final Item f_42406_ = register("f_42406_");
    public static final Item f_42410_ = register("f_42410_");
    public static final Item f_42411_ = register("f_42411_");
    public static final Item f_42412_ = register("f_42412_");
    public static final Item f_42417_ = register("f_42417_");
    public static final Item f_42468_ = register("f_42468_");
    public static final Item f_42740_ = register("f_42740_");
    /** Ender pearl and string, by id. */
    public static final Item f_42584_ = register("ender_pearl");
    public static final Item f_42401_ = register("string");
    /** Other items the market, shop and bounty GameTests trade, by their field names. */
    public static final Item f_41830_ = register("f_41830_");
    public static final Item f_41832_ = register("f_41832_");
    public static final Item f_41837_ = register("f_41837_");
    public static final Item f_41838_ = register("f_41838_");
    public static final Item f_41839_ = register("f_41839_");
    public static final Item f_41919_ = register("f_41919_");
    public static final Item f_41982_ = register("f_41982_");
    public static final Item f_42018_ = register("f_42018_");
    public static final Item f_42390_ = register("f_42390_");
    public static final Item f_42398_ = register("f_42398_");
    public static final Item f_42416_ = register("f_42416_");
    public static final Item f_42418_ = register("f_42418_");
    public static final Item f_42484_ = register("f_42484_");
    public static final Item f_42589_ = register("f_42589_");
    public static final Item f_42615_ = register("f_42615_");
    public static final Item f_42768_ = register("f_42768_");
    public static final Item f_42792_ = register("f_42792_");
    /** Mob drops the chamber's tests name: gunpowder, feather, raw and cooked chicken. */
    public static final Item f_42403_ = register("gunpowder");
    public static final Item f_42402_ = register("feather");
    public static final Item f_42581_ = register("chicken");
    public static final Item f_42582_ = register("cooked_chicken");
    /** Spider eye, blaze rod, glowstone dust and prismarine shard. */
    public static final Item f_42591_ = register("spider_eye");
    public static final Item f_42585_ = register("blaze_rod");
    public static final Item f_42525_ = register("glowstone_dust");
    public static final Item f_42695_ = register("prismarine_shard");
    /** The zombie's spawn egg. */
    public static final Item f_42608_ = register("zombie_spawn_egg",
            new SpawnEggItem(net.minecraft.world.entity.EntityType.f_20501_, 0x00AFAF, 0x799C65, new Item.Properties()));
    /** A pickaxe: it wears (a stand-in durability). */
    public static final Item f_42385_ = register("f_42385_", new PickaxeItem(new Item.Properties().m_41503_(250)));
    /** Other vanilla items the machine GameTests store and move, by their field names. */
    public static final Item f_41834_ = register("f_41834_");
    public static final Item f_41904_ = register("f_41904_");
    public static final Item f_42516_ = register("f_42516_");
    public static final Item f_42594_ = register("f_42594_");
    public static final Item f_151052_ = register("f_151052_");

    /** The other drops of the stand-in's mobs, and the drops the default chamber settings name, by id. */
    static {
        for (String id : new String[] {"arrow", "slime_ball", "leather", "beef",
                "sugar", "phantom_membrane", "magma_cream",
                "ghast_tear", "prismarine_crystals"}) register(id);
    }

    /** Items the code names only by id (the vault's default prizes). */
    static {
        for (String id : new String[] {"enchanted_golden_apple", "nether_star"}) register(id);
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
    }

    private static Item register(String path) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), new Item(new Item.Properties()));
    }
}
