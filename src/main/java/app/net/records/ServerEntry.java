/*
 * Describes a server by id, name and description, with optional primary and secondary addresses
 * and a parent link.
 */
package app.net.records;

public final class ServerEntry {
    public ServerEntry parent = null;
    public String id = null;
    public String name = null;
    public String description = null;
    public AddressEntry primary = null;
    public AddressEntry secondary = null;

    public ServerEntry(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;

        secondary = primary = null;
    }

    private ServerEntry(String id, String name, String description, AddressEntry primary, AddressEntry secondary) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * The copy shares the same AddressEntry objects and leaves parent null, so changing an
     * address's fields through either entry shows in both.
     */
    @Override
    public final Object clone() {
        return new ServerEntry(id, name, description, primary, secondary);
    }

    @Override
    public final String toString() {
        return "Server ID = " + id + " Name = " + name + " Description = " + description;
    }
}
