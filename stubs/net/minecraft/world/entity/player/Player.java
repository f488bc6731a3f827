// Stand-in for Minecraft's Player: only the members bsp_core calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChest = new SimpleContainer(27);

    /** inventoryMenu: the menu of the player's own inventory, always there. */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu, or {@link #f_36095_} when none is open. */
    public AbstractContainerMenu f_36096_;

    /** experienceLevel. */
    public int f_36078_;

    /** Stand-in-only: every stack this player dropped into the world, in order. */
    public final List<ItemStack> dropped = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    /** getAbilities: instabuild follows the game mode. */
    public Abilities m_150110_() {
        Abilities a = new Abilities();
        a.f_35937_ = m_7500_();
        return a;
    }

    // How a client draws the player (nothing is drawn here): walk.
    /** walkAnimation. */
    public final net.minecraft.world.entity.WalkAnimationState f_267362_ = new net.minecraft.world.entity.WalkAnimationState();

    /** getXRot. */
    public float m_146909_() { return 0F; }

    /** getBbHeight: a standing player's height. */
    public float m_20206_() { return 1.8F; }

    /** distanceToSqr from another entity. */
    public double m_20280_(net.minecraft.world.entity.Entity other) {
        return m_20275_(other.m_20182_().f_82479_, other.m_20182_().f_82480_, other.m_20182_().f_82481_);
    }

    /** getPosition between the last tick and this one (the same here). */
    public net.minecraft.world.phys.Vec3 m_20318_(float partialTick) { return m_20182_(); }

    /** getGameProfile. */
    public GameProfile m_36316_() { return profile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    /** getInventory. */
    public Inventory m_150109_() { return inventory; }

    /** getEnderChestInventory. */
    public SimpleContainer m_36327_() { return enderChest; }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.f_35974_.get(inventory.f_35977_) : inventory.f_35976_.get(0);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    /** getItemBySlot: armour from the inventory's armour slots. */
    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot.armorIndex() >= 0 ? inventory.f_35975_.get(slot.armorIndex()) : super.m_6844_(slot);
    }

    /** setItemSlot: armour into the inventory's armour slots. */
    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (slot.armorIndex() >= 0) inventory.f_35975_.set(slot.armorIndex(), stack);
        else super.m_8061_(slot, stack);
    }

    /** remove: a removed player's open menu closes too. */
    @Override
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (f_36096_ != f_36095_) m_6915_();
    }

    /** giveExperienceLevels: adds (or, negative, takes) XP levels, never below 0. */
    public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); }

    /** isSpectator: no player is one here. */
    public boolean m_5833_() { return false; }

    /** isSecondaryUseActive: sneaking. */
    public boolean m_36341_() { return m_6144_(); }

    /** isCreative. */
    public abstract boolean m_7500_();

    /** hasPermissions: whether the player's permission level is at least {@code level}. */
    public boolean m_20310_(int level) { return false; }

    /** displayClientMessage: to chat, or to the action bar when {@code actionBar}. */
    public void m_5661_(Component message, boolean actionBar) {}

    /** playNotifySound: a sound only this player hears (nothing is played here). */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** totalExperience. */
    public int f_36079_;

    /** experienceProgress: the share of the current level made. */
    public float f_36080_;

    private final FoodData foodData = new FoodData();

    /** getFoodData. */
    public FoodData m_36324_() { return foodData; }

    /** giveExperiencePoints. */
    public void m_6756_(int points) { f_36079_ += points; }

    /** drop: throws {@code stack} into the world (kept in {@link #dropped}). */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (!stack.m_41619_()) dropped.add(stack);
    }

    /** drop, optionally scattered around the player. */
    public void m_7197_(ItemStack stack, boolean dropAround, boolean includeThrowerName) { m_36176_(stack, includeThrowerName); }

    /** awardStat: the statistic goes up by one (counted by a server player). */
    public void m_36246_(net.minecraft.stats.Stat<?> stat) {}

    /** awardStat: adds {@code amount} to a custom statistic (counted on a server player only). */
    public void m_36222_(net.minecraft.resources.ResourceLocation stat, int amount) {}

    /** Forge's getDigSpeed: mining speed by hand (tools are not simulated). */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) { return 1f; }

    /** closeContainer: closes the open menu, back to the inventory menu. */
    public void m_6915_() {
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }
}
