package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Stand-in for net.minecraft.server.packs.resources.Resource: a readable resource file. */
public class Resource {
    private final IoSupplier<InputStream> streams;

    /**
     * Unlike the game's Resource, this one carries no source pack and no metadata, only the stream
     * supplier.
     */
    public Resource(IoSupplier<InputStream> streams) { this.streams = streams; }

    public InputStream open() throws IOException { return streams.get(); }
    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }

    /** Opens a fresh stream on each call. */
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
