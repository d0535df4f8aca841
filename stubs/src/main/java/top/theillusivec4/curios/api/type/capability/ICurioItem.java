package top.theillusivec4.curios.api.type.capability;

/** Stand-in for top.theillusivec4.curios.api.type.capability.ICurioItem, the host's class of that name: only what the mod calls. */
public interface ICurioItem {
}
