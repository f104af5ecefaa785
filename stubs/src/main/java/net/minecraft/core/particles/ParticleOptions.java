// Stand-in for Minecraft's particle type.
package net.minecraft.core.particles;

public record ParticleOptions(String id) {}
