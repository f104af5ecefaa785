// Stand-in for Minecraft's namespaced id ("namespace:path").
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        // Ids allow lower-case letters, digits and a few signs only, as in the game.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid id " + namespace + ":" + path);
    }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
