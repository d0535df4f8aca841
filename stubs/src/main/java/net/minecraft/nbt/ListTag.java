package net.minecraft.nbt;

import java.util.ArrayList;

/** Stand-in for net.minecraft.nbt.ListTag: an ordered list of tags. */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public ListTag copy() {
        ListTag l = new ListTag();
        forEach(t -> l.add(t.copy()));
        return l;
    }
}
