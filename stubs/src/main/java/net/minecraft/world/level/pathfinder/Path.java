package net.minecraft.world.level.pathfinder;

/** Stand-in for net.minecraft.world.level.pathfinder.Path, the host's class of that name: a node count and whether it reaches. */
public class Path {
    private final int nodeCount;
    private final boolean reached;

    public Path(int nodeCount, boolean reached) { this.nodeCount = nodeCount; this.reached = reached; }

    public int getNodeCount() { return nodeCount; }
    public boolean canReach() { return reached; }
}
