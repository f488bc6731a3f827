// Stand-in for Minecraft's DamageSource (what dealt a blow): its type, the entity that hit and the one that caused it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {

    private final ResourceKey<DamageType> type;
    @Nullable private final Entity direct;
    @Nullable private final Entity causing;

    /** A blow of {@code type}, dealt by {@code direct} (a player, a projectile...) on behalf of {@code causing}. */
    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    /** A blow of a registered type, caused by no entity. */
    public DamageSource(net.minecraft.core.Holder<DamageType> type) {
        this(type.m_203543_().orElse(null), null, null);
    }

    /** getEntity: who caused the damage. */
    @Nullable
    public Entity m_7639_() { return causing; }

    /** getDirectEntity: what hit. */
    @Nullable
    public Entity m_7640_() { return direct; }

    /** getMsgId: the type's name. */
    public String m_19385_() { return type == null ? "generic" : type.m_135782_().m_135815_(); }

    /** is: whether the damage is of that type. */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type == key; }
}
