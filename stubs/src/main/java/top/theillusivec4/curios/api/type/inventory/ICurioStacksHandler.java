package top.theillusivec4.curios.api.type.inventory;

/** Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler, the host's class of that name: only what the mod calls. */
public class ICurioStacksHandler {
}
