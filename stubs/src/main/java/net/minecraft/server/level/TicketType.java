package net.minecraft.server.level;

/** Stand-in for net.minecraft.server.level.TicketType, the host's kind of chunk-loading ticket. */
public record TicketType(long timeout) {
    public static final TicketType PORTAL = new TicketType(300);
}
