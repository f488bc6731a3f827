package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Chamber mobs drop nothing into the world: their XP is cancelled and their drops (after
 * conversion) are stored in the chamber's loot slots. Each power present among the drops tags
 * a little of the tank's plain pool.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChamberLoot {

    private ChamberLoot() {}

    /** Plain mB tagged per power present in a chamber mob's drops. */
    public static final long TAG_MB = 10;

    /** The live chamber this mob was spawned in, if any. */
    @Nullable
    public static TankPartBlockEntity chamberOf(LivingEntity mob) {
        if (!ChamberSpawner.isChamberMob(mob)) return null;
        // The chamber position is read back as a packed long stored under "bsp_core:chamber" in
        // the mob's persistent data.
        BlockPos origin = BlockPos.m_122022_(mob.getPersistentData().m_128454_("bsp_core:chamber"));
        // Null when the block there is gone, is not the master, or is no longer a chamber. The
        // drops then fall into the world as usual.
        return mob.m_9236_().m_7702_(origin) instanceof TankPartBlockEntity t
                && t.isMaster() && t.chamber() ? t : null;
    }

    /** Drop conversions: bones from wither skeletons become wither bones. */
    public static ItemStack convert(LivingEntity mob, ItemStack drop) {
        // The converted stack keeps the original count.
        if (mob instanceof WitherSkeleton
                && drop.m_150930_(Items.f_42500_)) {
            return new ItemStack(ModItems.WITHER_BONE.get(),
                    drop.m_41613_());
        }
        return drop;
    }

    /** Chamber mobs drop no XP. */
    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        // Only the server side decides. The client event is left alone.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (ChamberSpawner.isChamberMob(event.getEntity())) event.setCanceled(true);
    }

    /**
     * LOW priority lets higher-priority handlers change the drop list before it is stored and
     * cleared here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity mob = event.getEntity();
        if (mob.m_9236_().m_5776_()) return;
        TankPartBlockEntity tank = chamberOf(mob);
        if (tank == null) return;
        // the power is read from the converted drop
        Set<TotemUpgrades.Buff> powers = EnumSet.noneOf(TotemUpgrades.Buff.class);
        for (ItemEntity ie : event.getDrops()) {
            ItemStack drop = convert(mob, ie.m_32055_());
            var e = MobPowers.of(drop);
            if (e != null) powers.add(e.power());
            tank.storeLoot(drop.m_41777_());
        }
        // Cleared after storing so each drop ends up in the chamber and never also in the world.
        event.getDrops().clear();
        // tag once per power present among the drops
        for (var b : powers) tank.tagFromPlain(b, 1, TAG_MB);
    }
}
