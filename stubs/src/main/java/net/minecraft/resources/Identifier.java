/*
 * parse and fromNamespaceAndPath accept any characters here, while the game's throw on characters
 * it disallows; only tryParse checks them.
 */
package net.minecraft.resources;

/** Stand-in for net.minecraft.resources.Identifier: a namespace and a path ("ns:path"). */
public final class Identifier implements Comparable<Identifier> {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        return i < 0 ? withDefaultNamespace(id) : new Identifier(i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
    }

    public static Identifier tryParse(String id) {
        if (id == null || !id.matches("([a-z0-9_.-]*:)?[a-z0-9_./-]+")) return null;
        return parse(id);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
}
