// Stand-in for Minecraft's ItemStack (an item, a count and an optional NBT tag): only the members bsp_core calls.
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public final class ItemStack {

    /** EMPTY: the shared empty stack. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty: no item, air, or a count below one. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** is: whether this stack holds {@code item}. */
    public boolean m_150930_(Item item) { return m_41720_() == item; }

    /** is: whether this stack's item is in {@code tag}. */
    public boolean m_204117_(TagKey<Item> tag) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        return id != null && tag.contains(id);
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount. */
    public void m_41764_(int count) { this.count = count; }

    /** grow. */
    public void m_41769_(int by) { m_41764_(count + by); }

    /** shrink. */
    public void m_41774_(int by) { m_41764_(count - by); }

    /** getMaxStackSize. */
    public int m_41741_() { return m_41720_().getMaxStackSize(this); }

    /** split: takes up to {@code n} off this stack into a new one. */
    public ItemStack m_41620_(int n) {
        int take = Math.min(n, m_41613_());
        ItemStack out = m_255036_(take);
        m_41774_(take);
        return out;
    }

    /** copy: the empty stack stays the empty stack. */
    public ItemStack m_41777_() { return m_255036_(m_41613_()); }

    /** copyWithCount. */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack out = new ItemStack(item, count);
        if (tag != null) out.tag = tag.m_6426_();
        return out;
    }

    /** getTag: null when the stack has none. */
    @Nullable
    public CompoundTag m_41783_() { return tag; }

    /** hasTag. */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag: null removes it. */
    public void m_41751_(@Nullable CompoundTag tag) { this.tag = tag; }

    /** isDamageableItem: the item wears out. */
    public boolean m_41763_() { return !m_41619_() && m_41776_() > 0; }

    /** getMaxDamage. */
    public int m_41776_() { return m_41720_().getMaxDamage(this); }

    /** getDamageValue: the "Damage" in the tag. */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    /** setDamageValue. */
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    /** isDamaged. */
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    /** getOrCreateTagElement: the compound under {@code key}, made when missing. */
    public CompoundTag m_41698_(String key) {
        if (!m_41784_().m_128425_(key, 10)) tag.m_128365_(key, new CompoundTag());
        return tag.m_128469_(key);
    }

    /** isEnchanted (shows the glint): a non-empty "Enchantments" list (NBT type 9 list of 10 compounds). */
    public boolean m_41790_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** enchant: adds the enchantment at {@code level} to the "Enchantments" list. */
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        net.minecraft.nbt.ListTag list = m_41784_().m_128437_("Enchantments", 10);
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", enchantment.id());
        e.m_128376_("lvl", (short) level);
        list.add(e);
        tag.m_128365_("Enchantments", list);
    }

    /** useOn: the item is used on a block. */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext ctx) {
        return m_41720_().m_6225_(ctx);
    }

    /** isEnchanted: a non-empty "Enchantments" list. */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** hasCustomHoverName: a display.Name in the tag. */
    public boolean m_41788_() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** setHoverName: the name as JSON in display.Name; null removes it. */
    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            if (tag != null && tag.m_128425_("display", 10)) tag.m_128469_("display").m_128473_("Name");
        } else {
            m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        }
        return this;
    }

    /** getTooltipImage: no picture in tooltips here. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> m_150921_() {
        return java.util.Optional.empty();
    }

    /** getHoverName: the custom name in display.Name (JSON), or the item's name. */
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("Name", 8)) {
                try {
                    Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                    if (name != null) return name;
                } catch (RuntimeException ignored) {
                    // an unreadable name falls back to the item's name
                }
            }
        }
        return m_41720_().m_7626_(this);
    }

    /** getTagElement: a compound in the stack's tag, or null. */
    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** Forge's getCraftingRemainingItem. */
    public ItemStack getCraftingRemainingItem() { return m_41720_().getCraftingRemainingItem(this); }

    /** Forge's capability lookup: items here carry no capabilities. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return LazyOptional.empty(); }

    /** save: id, Count and tag into {@code out}. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** of: a stack read back from {@link #m_41739_}; an unknown id reads as the empty stack. */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack out = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) out.tag = in.m_128469_("tag").m_6426_();
        return out;
    }

    /** isSameItem. */
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }

    /** isSameItemSameTags: same item and equal tags (count ignored). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return m_41656_(a, b) && Objects.equals(a.m_41619_() ? null : a.tag, b.m_41619_() ? null : b.tag);
    }

    /** matches: both empty, or same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
