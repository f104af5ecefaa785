// Stand-in for Minecraft's entity types.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public final class EntityType {
    public static final EntityType PLAYER = BuiltInRegistries.ENTITY_TYPE.register("minecraft:player", new EntityType());
    public static final EntityType ITEM = BuiltInRegistries.ENTITY_TYPE.register("minecraft:item", new EntityType());

    /** Touching this class registers its types. */
    public static void bootstrap() {}
}
