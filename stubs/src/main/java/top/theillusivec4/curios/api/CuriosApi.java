package top.theillusivec4.curios.api;

/** Stand-in for top.theillusivec4.curios.api.CuriosApi, the host's class of that name: only what the mod calls. */
public class CuriosApi {
}
