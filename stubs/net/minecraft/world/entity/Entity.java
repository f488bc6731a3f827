// Stand-in for Minecraft's Entity: only the members bsp_core calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private boolean shiftKeyDown;
    private Direction facing = Direction.NORTH;
    private CompoundTag persistentData = new CompoundTag();

    private final RandomSource random = RandomSource.m_216327_();

    /** getRandom. */
    public RandomSource m_217043_() { return random; }

    /** tickCount: ticks this entity has lived. */
    public int f_19797_;
    /** hurtMarked: the motion changed and is to be sent to the client. */
    public boolean f_19864_;
    /** fallDistance. */
    public float f_19789_;
    /** yRotO, xRotO: the turn and pitch the tick before, as a client draws it. */
    public float f_19859_, f_19860_;
    private Vec3 motion = new Vec3(0, 0, 0);

    private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = IDS.incrementAndGet();
    @Nullable
    private final EntityType<?> type;
    private boolean addedToWorld;
    private int fireTicks;

    protected Entity(Level level, UUID uuid) {
        this(null, level, uuid);
    }

    protected Entity(@Nullable EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    /** getType ({@link EntityType#UNTYPED} for an entity the stand-in makes without one: a player). */
    public EntityType<?> m_6095_() { return type == null ? EntityType.UNTYPED : type; }

    /** getId: the number the server and clients name it by. */
    public int m_19879_() { return id; }

    /** Forge's isAddedToWorld. */
    public boolean isAddedToWorld() { return addedToWorld; }

    /** Stand-in-only: the level took it in (true) or let it go. */
    public void setAddedToWorld(boolean added) { addedToWorld = added; }

    /** Why an entity leaves its level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** discard: the entity is removed from its level. */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** remove: the entity leaves its level for that reason. */
    public void m_142687_(RemovalReason reason) {
        if (level != null && addedToWorld) level.removeEntity(this);
        setRemoved();
    }

    /** moveTo: to the point, turned to the angles. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_6034_(x, y, z); }

    /** getPassengers: nothing rides here. */
    public java.util.List<Entity> m_146897_() { return java.util.List.of(); }

    /** getRemainingFireTicks. */
    public int m_20094_() { return fireTicks; }

    /** setRemainingFireTicks. */
    public void m_7311_(int ticks) { fireTicks = ticks; }

    /** saveWithoutId: what the entity keeps, into {@code tag}. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        tag.m_128405_("Fire", fireTicks);
        return tag;
    }

    /** load: reads back {@link #m_20240_}. */
    public void m_20258_(CompoundTag tag) {
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        fireTicks = tag.m_128451_("Fire");
    }

    /** getUUID. */
    public UUID m_20148_() { return uuid; }

    /** level. */
    public Level m_9236_() { return level; }

    /** Stand-in-only: moves the entity to another level. */
    public void setLevel(Level level) { this.level = level; }

    /** getServer: null for an entity in a client level. */
    @Nullable
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getName. */
    public abstract Component m_7755_();

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** setPos: to the point. */
    public void m_20219_(Vec3 at) { m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); }

    /** teleportTo: moves straight to the point. */
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }

    /** getX, getY, getZ. */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** getBlockY. */
    public int m_146904_() { return (int) Math.floor(y); }

    /** getYRot: the way it faces (nothing turns between ticks here, so also getViewYRot). */
    public float m_146908_() { return facing.m_122435_(); }

    /** setYRot: the entity faces the horizontal direction nearest the yaw (the stand-in keeps a facing). */
    public void m_146922_(float yaw) {
        facing = switch (Math.floorMod(Math.round(yaw / 90F), 4)) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
    }
    public float m_5675_(float partialTick) { return m_146908_(); }

    /** getPosition: where it is at a moment between ticks (nothing moves between ticks here). */
    public Vec3 m_20318_(float partialTick) { return m_20182_(); }

    /** position. */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** distanceToSqr from this entity's position. */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr from a point. */
    public double m_20238_(Vec3 at) { return m_20275_(at.f_82479_, at.f_82480_, at.f_82481_); }

    /**
     * pick: the first block within {@code range} of the eyes along the way the entity faces (level, as
     * the stand-in has no pitch), or a miss.
     */
    public net.minecraft.world.phys.HitResult m_19907_(double range, float partialTick, boolean fluids) {
        double ex = x, ey = y + 1.62, ez = z;
        for (double d = 0; d <= range; d += 0.1) {
            double px = ex + facing.m_122429_() * d, pz = ez + facing.m_122431_() * d;
            BlockPos at = new BlockPos((int) Math.floor(px), (int) Math.floor(ey), (int) Math.floor(pz));
            if (!level.m_8055_(at).m_60795_()) {
                return new net.minecraft.world.phys.BlockHitResult(new Vec3(px, ey, pz), facing.m_122424_(), at, false);
            }
        }
        return new net.minecraft.world.phys.HitResult(new Vec3(ex + facing.m_122429_() * range, ey,
                ez + facing.m_122431_() * range)) {
            @Override
            public Type m_6662_() { return Type.MISS; }
        };
    }

    /** setSecondsOnFire (fire is not simulated). */
    public void m_20254_(int seconds) {}

    /** fireImmune. */
    public boolean m_5825_() { return false; }

    /** hurt: health is not simulated; whether the hit took. */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /** getDeltaMovement: the motion (nothing moves entities here). */
    public Vec3 m_20184_() { return motion; }

    /** setDeltaMovement. */
    public void m_20334_(double x, double y, double z) { motion = new Vec3(x, y, z); }

    /** blockPosition: the block the entity stands in. */
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), (int) Math.floor(y), m_146907_()); }

    /** getBlockX. */
    public int m_146903_() { return (int) Math.floor(x); }

    /** getBlockZ. */
    public int m_146907_() { return (int) Math.floor(z); }

    /** isRemoved. */
    public boolean m_213877_() { return removed; }

    /** Stand-in-only: marks the entity removed from its level. */
    public void setRemoved() { removed = true; }

    /** isAlive. */
    public boolean m_6084_() { return !removed; }

    /** Stand-in-only: the horizontal direction the entity looks. */
    public Direction facing() { return facing; }

    /** Stand-in-only: turns the entity to look {@code facing}. */
    public void setFacing(Direction facing) { this.facing = facing; }

    /** isShiftKeyDown (sneaking). */
    public boolean m_6144_() { return shiftKeyDown; }

    /** setShiftKeyDown: starts or stops sneaking. */
    public void m_20260_(boolean down) { shiftKeyDown = down; }


    /** tick: one tick of the entity's life. */
    public void m_8119_() { f_19797_++; }

    /** Forge's persistent data: a compound kept with the entity (and saved with a player). */
    public CompoundTag getPersistentData() { return persistentData; }

    /** clearFire: nothing burns here. */
    public void m_20095_() {}

    /** Stand-in-only: replaces the persistent data (loading a saved player). */
    protected void setPersistentData(CompoundTag tag) { persistentData = tag; }
}
