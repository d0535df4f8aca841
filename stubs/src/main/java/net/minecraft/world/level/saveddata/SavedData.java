package net.minecraft.world.level.saveddata;

/** Stand-in for net.minecraft.world.level.saveddata.SavedData, the host's class of that name: world data with a dirty flag. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
