// Stand-in for Minecraft's Camera (where the client looks from): a plain no-op camera at the origin.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.phys.Vec3;

/** The view point. */
public class Camera {

    /** getPosition. */
    public Vec3 m_90583_() {
        return new Vec3(0, 0, 0);
    }

    /** rotation. */
    public Quaternionf m_253121_() {
        return new Quaternionf();
    }
}
