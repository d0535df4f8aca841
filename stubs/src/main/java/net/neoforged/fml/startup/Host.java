/*
 * Drives a client and its integrated server from lines of standard input, all on one thread. Each
 * line goes through handle, then the ticks it asks for run, client side first and server side
 * second, and print reports what the players were told. Unlike the game, whose integrated server
 * ticks on a thread of its own and reaches the client only through packets, here the client reads
 * the server's player, inventory and sent packets directly after each tick.
 */
package net.neoforged.fml.startup;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ConfigWatcher;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.common.event.CuriosEventHandler;

/**
 * Stand-in for the game the mod runs in: a client whose integrated singleplayer server has the overworld, a level for each
 * dimension the data declares (see Levels), and one local operator player ("Dev", cheats on). Lines on standard input drive
 * it (see HELP); after each line it runs one tick, 20 a second at most, and prints what each player is told, prefixed with
 * the player's name.
 */
final class Host {
    private static final String HELP = "[host] lines: /<command>, key|hold|release <key mapping>, tick <n>, screen, click <label>, close, hud, mods, "
            + "join <name>, leave <name>, as <name> /<command>, keys, quit; "
            + "point <x> <y>, click <x> <y>, drag <x> <y> <x2> <y2>, scroll <n>, press <key>, slot <n> [shift|right]";
    private final List<Start.Loaded> mods;
    private final Minecraft mc = Minecraft.getInstance();
    private final MinecraftServer server = new MinecraftServer() {
        @Override public Path getWorldPath(LevelResource resource) { return FMLPaths.GAMEDIR.get().resolve("world").resolve(resource.id()); }
    };
    private final World level = new World(server);
    private final ClientWorld clientLevel = new ClientWorld();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Map<Player, Shown> actionBar = new HashMap<>();
    private final Map<String, KeyMapping> keys;
    private final Frame frame;
    private final Mouse mouse = new Mouse(this::draw);
    private final Containers containers = new Containers(mouse);
    private ServerPlayer player;
    private AbstractContainerMenu menu;
    private long nextTick;
    /**
     * Hands differs from the game's client in three ways. Its whole-stack drop reads only left
     * control, where the game takes either control key. Holding attack only carries on a break
     * already started; the game starts a new break on each block the crosshair meets while the key
     * is held. Its crosshair also counts any living entity as pickable, where the game asks only
     * isPickable.
     */
    private final Hands hands = new Hands(() -> player, this::use);

    Host(List<Start.Loaded> mods) throws IllegalAccessException {
        this.mods = mods;
        keys = Start.keyMappings(mods, mc.options);
        frame = new Frame(mods);
    }

    void run(InputStream in) throws Exception {
        start();
        System.out.println(HELP);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean echo = System.console() == null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                int ticks = handle(line);
                for (int i = 0; i < ticks; i++) tick();
            } catch (RuntimeException e) {
                System.out.println("[host] " + line + " failed: " + e);
                e.printStackTrace(System.out);
            }
            print();
        }
        stop();
    }

    /** Runs one line; returns how many ticks follow it. */
    private int handle(String line) {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].strip() : "";
        switch (w[0]) {
            case "key", "hold", "release" -> {
                KeyMapping k = keys.get(arg);
                if (k == null) {
                    System.out.println("[host] no key mapping " + arg + " (keys lists them)");
                    return 1;
                }
                press(k, !w[0].equals("release"));
                if (w[0].equals("key")) {
                    tick();
                    press(k, false);
                    return 0;
                }
            }
            case "tick" -> {
                return Math.max(0, Integer.parseInt(arg));
            }
            case "keys" -> System.out.println("[host] key mappings: " + String.join(", ", keys.keySet()));
            case "screen" -> printScreen();
            case "mods" -> mc.setScreen(new ModListScreen(mc.screen));
            case "hud" -> frame.hud().forEach(l -> System.out.println("[" + player.getGameProfile().name() + "] hud " + l));
            case "click" -> {
                if (!mouse.click(arg)) click(arg);
            }
            case "point" -> mouse.point(arg);
            case "scroll" -> mouse.scroll(arg);
            case "press" -> mouse.press(arg);
            case "drag" -> mouse.drag(arg);
            case "slot" -> containers.slot(arg);
            case "close" -> {
                if (mc.screen != null) mc.screen.onClose();
            }
            case "join" -> {
                if (server.getPlayerList().getPlayerByName(arg) != null) System.out.println("[host] " + arg + " is already here");
                else login(arg, false);
            }
            case "leave" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(arg);
                if (p == null || p == player) System.out.println("[host] leave <a player who joined>");
                else logout(p);
            }
            case "as" -> {
                String[] a = arg.split(" ", 2);
                ServerPlayer p = server.getPlayerList().getPlayerByName(a[0]);
                if (p == null || a.length < 2 || !a[1].startsWith("/")) System.out.println("[host] as <player on the server> /<command>");
                else command(p, a[1].substring(1));
            }
            default -> {
                if (line.startsWith("/")) command(player, line.substring(1));
                else System.out.println(HELP);
            }
        }
        return 1;
    }

    /** A key goes down or up: an open screen gets the press, else the mapping counts it. */
    private void press(KeyMapping k, boolean down) {
        int code = k.getKey().getValue();
        if (down) InputConstants.HELD.add(code);
        else InputConstants.HELD.remove(code);
        // The game's keyboard handler also passes a release to an open screen as keyReleased; here
        // a release with a screen open only clears the mapping.
        if (down && mc.screen != null) mc.screen.keyPressed(new KeyEvent(code, 0, 0));
        else k.setDown(down);
    }

    private void start() {
        for (ModConfig c : configs()) {
            if (c.getType() == ModConfig.Type.SERVER) ConfigTracker.openConfig(c, FMLPaths.CONFIGDIR.get(), server.getWorldPath(new LevelResource("serverconfig")));
        }
        server.addLevel(Level.OVERWORLD, level);
        Levels.load(server, (key, type) -> new World(server, key, type));
        ServerLifecycleHooks.setCurrentServer(server);
        mc.level = clientLevel;
        mc.gameMode = new MultiPlayerGameMode();
        mc.setConnection(new ClientPacketListener());
        PacketDistributor.serverSender = () -> player;
        PacketDistributor.clientReceiver = () -> mc.player;
        PacketDistributor.beforeClient = () -> { if (player != null) frame.spawned((ServerLevel) player.level(), clientLevel, player); };
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        vanillaCommands(server.getCommands().getDispatcher());
        Kill.register(server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        Saves.load(server);
        for (ServerLevel l : server.getAllLevels()) l.gatherCustomSpawners();
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(l));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        login("Dev", true);
        nextTick = System.nanoTime();
        print();
    }

    private void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) logout(p);
        Saves.save(server);
        for (ServerLevel l : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        for (ModConfig c : configs()) {
            if (c.getLoadedConfig() != null) c.getLoadedConfig().save();
        }
        print();
        System.out.println("[host] stopped; configs saved in " + FMLPaths.CONFIGDIR.get());
    }

    private List<ModConfig> configs() {
        return mods.stream().flatMap(m -> ModConfigs.getModConfigs(m.container().getModId()).stream()).toList();
    }

    /** A player at the world spawn; the local one is an operator. */
    private ServerPlayer spawn(GameProfile profile, PermissionSet permissions) {
        ServerPlayer p = new ServerPlayer(server, level, profile);
        p.setPermissions(permissions);
        // Every player starts at this fixed point in the overworld, whereas the game places a new
        // player at the level's shared spawn point, spread by the spawn radius.
        p.setPos(0.5, 64, 0.5);
        return p;
    }

    private void login(String name, boolean local) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = spawn(profile, local ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS);
        Saves.loadPlayer(p);
        if (local) {
            player = p;
            LocalPlayer lp = new LocalPlayer(clientLevel, profile);
            // One player on both sides: payloads that name it by entity id find it on the client too.
            lp.setId(p.getId());
            lp.setPermissions(p.permissions());
            lp.input = new KeyboardInput(mc.options);
            lp.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            mc.player = lp;
            clientLevel.addFreshEntity(lp);
        }
        mc.getConnection().players.put(profile.id(), new PlayerInfo(profile, DefaultPlayerSkin.get(profile.id())));
        server.getPlayerList().placeNewPlayer(p);
        level.addFreshEntity(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        System.out.println("[host] " + name + " joined the game");
    }

    private void logout(ServerPlayer p) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        Saves.savePlayer(p);
        if (p == player) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().remove(p);
        mc.getConnection().players.remove(p.getUUID());
        p.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        System.out.println("[host] " + p.getGameProfile().name() + " left the game");
    }

    /** A dead player comes back at once: a new player object keeping the attachments kept on death, Clone then PlayerRespawnEvent. */
    private void respawn(ServerPlayer old) {
        // The game leaves a dead player on the death screen until its client asks to respawn (at
        // once only under the immediate respawn rule), then places it at its respawn point. Here
        // the player respawns in the same tick it is found dead, at spawn's fixed point in the
        // overworld.
        System.out.println("[host] " + old.getGameProfile().name() + " died");
        ServerPlayer p = spawn(old.getGameProfile(), old.permissions());
        p.setGameMode(old.gameMode.getGameModeForPlayer());
        AttachmentType.copyOnDeath(old, p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, true));
        old.remove(Entity.RemovalReason.KILLED);
        server.getPlayerList().remove(old);
        server.getPlayerList().placeNewPlayer(p);
        if (old == player) {
            player = p;
            p.connection.awaitingTeleport = true;
            mc.player.setHealth(mc.player.getMaxHealth());
            // The client's player starts with the new player's abilities, as the game's new one does.
            p.onUpdateAbilities();
        }
        level.addFreshEntity(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
    }

    /** A typed command: the client's commands first (for the local player), then the server's. */
    private void command(ServerPlayer p, String line) {
        if (p == player) {
            LocalPlayer lp = mc.player;
            ParseResults<CommandSourceStack> parse = clientCommands.parse(line, new CommandSourceStack(null, null, lp, lp.position(), lp.permissions()));
            if (parse.isComplete() && parse.getContext().getCommand() != null) {
                execute(clientCommands, parse, lp);
                return;
            }
        }
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(dispatcher.parse(line, new CommandSourceStack(server, p.level(), p, p.position(), p.permissions()))));
        if (!event.isCanceled()) execute(dispatcher, event.getParseResults(), p);
    }

    /**
     * The game's own commands a player with cheats uses here, before the mod's: /give <player> <item> [count],
     * /setblock <x> <y> <z> <block>, /tp <player> <x> <y> <z> [yaw pitch], /summon <entity> [x y z], /time set <day|noon|night|midnight|ticks>; items, blocks and
     * entity types by registry id.
     */
    private void vanillaCommands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("give").requires(OP).then(Commands.argument("targets", EntityArgument.player())
                .then(Commands.argument("item", ID).executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("setblock").requires(OP).then(Commands.argument("x", IntegerArgumentType.integer())
                .then(Commands.argument("y", IntegerArgumentType.integer()).then(Commands.argument("z", IntegerArgumentType.integer())
                        .then(Commands.argument("block", ID).executes(Host::setblock))))));
        // Only absolute coordinates are taken. The game's /tp also accepts relative and local
        // coordinates, or an entity to teleport to.
        d.register(Commands.literal("tp").requires(OP).then(Commands.argument("targets", EntityArgument.player())
                .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(c -> tp(c, null))
                                .then(Commands.argument("yaw", DoubleArgumentType.doubleArg()).then(Commands.argument("pitch", DoubleArgumentType.doubleArg())
                                        .executes(c -> tp(c, new float[] {(float) DoubleArgumentType.getDouble(c, "yaw"), (float) DoubleArgumentType.getDouble(c, "pitch")})))))))));
        // Only an id and absolute x y z are taken. The game's /summon also reads relative
        // coordinates and entity data.
        d.register(Commands.literal("summon").requires(OP).then(Commands.argument("entity", ID).executes(c -> summon(c, c.getSource().getPosition()))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(c -> summon(c, xyz(c))))))));
        var set = Commands.literal("set").then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c, IntegerArgumentType.getInteger(c, "time"))));
        for (var named : Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).entrySet()) set.then(Commands.literal(named.getKey()).executes(c -> time(c, named.getValue())));
        d.register(Commands.literal("time").requires(OP).then(set));
    }

    /** The game's /time set: every level's time of day. */
    private int time(CommandContext<CommandSourceStack> c, int time) {
        for (ServerLevel l : server.getAllLevels()) l.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time), true);
        return time;
    }

    /** The game's own commands need cheats: permission level 2. */
    private static final Predicate<CommandSourceStack> OP = s -> s.hasPermission(2);

    /** The position given by a command's x, y and z arguments. */
    private static Vec3 xyz(CommandContext<CommandSourceStack> c) {
        return new Vec3(DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"), DoubleArgumentType.getDouble(c, "z"));
    }

    /** A registry id (namespace:path, minecraft when no namespace), read up to the next space. */
    private static final ArgumentType<Identifier> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return Identifier.parse(reader.getString().substring(start, reader.getCursor()));
    };

    private static CommandSyntaxException error(String text) { return new SimpleCommandExceptionType(Component.literal(text)).create(); }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "targets");
        Identifier id = c.getArgument("item", Identifier.class);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) throw error("Unknown item '" + id + "'");
        ItemStack one = new ItemStack(item);
        // Items go in full stacks and then the rest: count 100 of an item that stacks to 64 adds
        // 64, then 36. The game's /give refuses more than 100 stacks' worth and drops what does
        // not fit as item entities. Here there is no cap, and the result of add is not looked at.
        for (int left = count; left > 0; left -= one.getMaxStackSize()) target.getInventory().add(one.copyWithCount(Math.min(left, one.getMaxStackSize())));
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.give.success.single", "Gave %s %s to %s",
                count, "[" + one.getHoverName().getString() + "]", target.getDisplayName()), true);
        return count;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        Identifier id = c.getArgument("block", Identifier.class);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw error("Unknown block type '" + id + "'");
        // Only the block's default state is set. The game's /setblock also reads block states and
        // data, and takes relative (~) coordinates, which the integer arguments here do not
        // accept.
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        ServerLevel level = c.getSource().getLevel();
        if (level.getBlockState(pos).equals(state) || !level.setBlock(pos, state, 2)) throw error("Could not set the block");
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.setblock.success", "Changed the block at %s, %s, %s",
                pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    private static int tp(CommandContext<CommandSourceStack> c, float[] rotation) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "targets");
        Vec3 to = xyz(c);
        float yaw = rotation == null ? target.getYRot() : rotation[0], pitch = rotation == null ? target.getXRot() : rotation[1];
        target.teleportTo(c.getSource().getLevel(), to.x, to.y, to.z, Set.of(), yaw, pitch, true);
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.single", "Teleported %s to %s, %s, %s",
                target.getDisplayName(), f(to.x), f(to.y), f(to.z)), true);
        return 1;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        Identifier id = c.getArgument("entity", Identifier.class);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw error("Unknown entity '" + id + "'");
        ServerLevel level = c.getSource().getLevel();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(id).create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw error("Unable to summon entity");
        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(entity.blockPosition()), EntitySpawnReason.COMMAND, null);
        level.addFreshEntity(entity);
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.summon.success", "Summoned new %s", entity.getDisplayName()), true);
        return 1;
    }

    private static String f(double d) { return String.format(Locale.ROOT, "%f", d); }

    /**
     * The use key, as the game's client and server run it, for each hand in turn: a ray from the eyes along the look
     * within block reach; on an entity nearer than any block, EntityInteract; on a block, RightClickBlock, then the block's useItemOn with the held stack, its
     * useWithoutItem (main hand) when that answered TRY_WITH_EMPTY_HAND, then the stack's useOn (a block item places); when nothing acted,
     * RightClickItem and the item's use; an entity first gets the held item's interactLivingEntity, and an item whose use passed
     * is worn in a curio slot that takes it.
     */
    private void use(ServerPlayer p) {
        ServerLevel level = p.level();
        // Blocks and entities share a fixed reach of 4.5. Hands.pick and the game use the player's
        // block and entity interaction ranges (3 for entities by default), so an entity 4 blocks
        // away takes the use here but not in the game.
        Vec3 eye = p.getEyePosition(), reach = eye.add(p.getLookAngle().scale(4.5));
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        // An entity nearer than the block (or within reach when no block is hit) takes the use instead.
        Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : reach;
        // The game's crosshair ranks entities by where the ray enters their box and picks one
        // whose box holds the eyes. Hands.nearestAlong ranks them by the distance from the eyes to
        // the entity, and never finds a box the eyes are inside, since the line from a point
        // inside a box does not clip it.
        Entity target = Hands.nearestAlong(p, eye, end, Hands.PICKABLE);
        // The game's client posts InteractionKeyMappingTriggered for the use key once for each
        // hand inside this loop. Here Hands posts it once, for the main hand, before use runs.
        // Also, a held use key repeats every 4 ticks in the game, but only acts on each click
        // here.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = p.getItemInHand(hand);
            if (target != null) {
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, level, hand, stack, target)).isCanceled()) return;
                // Only interactOn is tried. The game first tries interactAt with the hit point and
                // falls back to interactOn when that does not succeed.
                if (p.interactOn(target, hand) instanceof InteractionResult.Success) {
                    p.swing(hand);
                    return;
                }
            } else if (hit.getType() == HitResult.Type.BLOCK) {
                if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, level, hand, stack, hit.getBlockPos(), hit.getDirection())).isCanceled()) return;
                BlockState state = level.getBlockState(hit.getBlockPos());
                // The block's own use is tried even while the player sneaks holding an item. In
                // that case the game's server skips useItemOn and useWithoutItem and goes straight
                // to the item.
                InteractionResult r = state.useItemOn(stack, level, p, hand, hit);
                if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) r = state.useWithoutItem(level, p, hit);
                if (!(r instanceof InteractionResult.Success) && !stack.isEmpty()) r = stack.getItem().useOn(new UseOnContext(level, p, hand, stack, hit));
                if (r instanceof InteractionResult.Success) {
                    p.swing(hand);
                    return;
                }
                if (r == InteractionResult.FAIL) return;
            }
            if (stack.isEmpty() || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, level, hand, stack)).isCanceled()) continue;
            if (stack.getItem().use(level, p, hand) instanceof InteractionResult.Success s) {
                if (s.heldItemTransformedTo() != null) p.setItemInHand(hand, s.heldItemTransformedTo());
                p.swing(hand);
                return;
            }
            if (CuriosEventHandler.equipFromUse(p, stack)) {
                p.swing(hand);
                return;
            }
        }
    }

    /** Runs a parsed command; an error reads as the game shows it: the message, then the line up to the error and <--[HERE]. */
    private static void execute(CommandDispatcher<CommandSourceStack> dispatcher, ParseResults<CommandSourceStack> parse, Player to) {
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            String message = e.getRawMessage().getString();
            if (message.startsWith("Unknown command") || message.startsWith("Unknown or incomplete")) message = "Unknown or incomplete command, see below for error";
            to.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
            if (e.getInput() != null && e.getCursor() >= 0) {
                String in = e.getInput();
                int c = Math.min(in.length(), e.getCursor());
                to.sendSystemMessage(Component.literal((c > 10 ? "..." : "") + in.substring(Math.max(0, c - 10), c) + in.substring(c) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            to.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
            e.printStackTrace(System.out);
        }
    }

    /** One game tick: the client (its screen, level and local player, its particles), then the server, whose player's inventory the client's then holds; paced to 20 a second. */
    private void tick() {
        long wait = nextTick - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(nextTick, System.nanoTime() - 50_000_000L) + 50_000_000L;
        BooleanSupplier hasTime = () -> System.nanoTime() < nextTick;
        ConfigWatcher.poll();
        LocalPlayer lp = mc.player;
        if (menu != null && !(mc.screen instanceof AbstractContainerScreen<?> s && s.getMenu() == menu)) {
            menu.removed(player);
            player.containerMenu = menu = null;
        }
        received(lp);
        // The sneak key crouches the player on both sides, as the client's input does.
        lp.setShiftKeyDown(mc.options.keyShift.isDown());
        player.setShiftKeyDown(lp.isShiftKeyDown());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        else hands.tick();
        clientLevel.tick(level);
        // The client sends its movement keys (the server's player keeps them as its last client input).
        player.setLastClientInput(lp.input.keyPresses);
        mc.particleEngine.tick();
        frame.clientTick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Then where its player went, as the movement packet does, and whether it sprints.
        player.setSprinting(lp.isSprinting());
        player.handleMovePlayer(lp.position(), lp.getYRot(), lp.getXRot(), lp.getDeltaMovement(), lp.onGround(), lp.horizontalCollision);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, server));
        server.tickServer(hasTime);
        for (ServerLevel l : server.getAllLevels()) l.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, server));
        if (server.getTickCount() % 6000 == 0) Saves.save(server);
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (p.isDeadOrDying()) respawn(p);
        }
        Inventory from = player.getInventory(), to = lp.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i).copy());
        to.setSelectedSlot(from.getSelectedSlot());
        frame.mirror((ServerLevel) player.level(), clientLevel, player);
        frame.render();
        // The open screen is drawn last in the frame, with the mouse where it points.
        if (mc.screen != null) draw(mouse.x(), mouse.y());
        print();
    }

    /**
     * What the server sent of its player, as the client handles it before its tick: a teleport puts the local player where the
     * server's is (a rider sits where the server seats him); motion the server gave a player marked hurt replaces its own.
     */
    private void received(LocalPlayer lp) {
        if (player.connection.awaitingTeleport || lp.isPassenger()) {
            lp.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            player.connection.awaitingTeleport = false;
        } else if (!player.hurtMarked) return;
        lp.setDeltaMovement(player.getDeltaMovement());
        player.hurtMarked = false;
    }

    /** The local player takes the abilities the server sent (flight, its speeds, invulnerability, building), as the game's client does. */
    private static void abilities(Abilities to, ClientboundPlayerAbilitiesPacket a) {
        to.invulnerable = a.invulnerable();
        to.flying = a.flying();
        to.mayfly = a.mayfly();
        to.instabuild = a.instabuild();
        to.mayBuild = a.mayBuild();
        to.setFlyingSpeed(a.flyingSpeed());
        to.setWalkingSpeed(a.walkingSpeed());
    }

    /** Prints and forgets what the players were told: chat, titles, the action bar (unless it repeats what it shows, for 3 s). */
    private void print() {
        List<Player> told = new ArrayList<>(server.getPlayerList().getPlayers());
        if (mc.player != null) told.add(mc.player);
        for (Player p : told) {
            String name = "[" + p.getGameProfile().name() + "] ";
            for (Component c : p.chatMessages) System.out.println(name + c.getString());
            p.chatMessages.clear();
            for (Component c : p.actionBarMessages) {
                Shown last = actionBar.put(p, new Shown(c.getString(), server.getTickCount()));
                if (last == null || !last.text().equals(c.getString()) || server.getTickCount() - last.at() > 60) System.out.println(name + "(action bar) " + c.getString());
            }
            p.actionBarMessages.clear();
            if (p instanceof ServerPlayer sp) {
                List<Packet> sent = List.copyOf(sp.connection.sent);
                sp.connection.sent.clear();
                for (Packet packet : sent) {
                    if (packet instanceof ClientboundSetTitleTextPacket t) System.out.println(name + "(title) " + t.text().getString());
                    if (packet instanceof ClientboundSetSubtitleTextPacket t) System.out.println(name + "(subtitle) " + t.text().getString());
                    if (packet instanceof ClientboundSoundPacket s && sp == player) frame.sound(s);
                    if (packet instanceof ClientboundOpenScreenPacket o && sp == player && sp.containerMenu != null) openMenu(menu = sp.containerMenu, o.title());
                    if (packet instanceof ClientboundPlayerAbilitiesPacket a && sp == player) abilities(mc.player.getAbilities(), a);
                }
            }
        }
    }

    /** The client opens the screen registered for the menu the server opened (sharing the server's menu), with the menu's title; a game menu shows as a plain container screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openMenu(AbstractContainerMenu m, Component title) {
        for (Start.Loaded mod : mods) {
            if (mod.events().get(RegisterMenuScreensEvent.class) instanceof RegisterMenuScreensEvent e && e.screens.get(m.getType()) != null) {
                mc.setScreen(((MenuScreens.ScreenConstructor) e.screens.get(m.getType())).create(m, player.getInventory(), title));
                return;
            }
        }
        // The game registers screens of their own for its menus, such as the furnace, in
        // MenuScreens, and opens nothing for a type with no screen. Here both cases open a
        // ContainerScreen.
        mc.setScreen(new ContainerScreen(m, player.getInventory(), title));
    }

    /** Prints the open screen: its title, its buttons and the text it draws, each with the tooltip it shows under the mouse. */
    private void printScreen() {
        String name = "[" + player.getGameProfile().name() + "] ";
        Screen screen = mc.screen;
        if (screen == null) {
            System.out.println(name + "no screen is open");
            return;
        }
        System.out.println(name + "screen: " + screen.getTitle().getString());
        List<String> seen = new ArrayList<>(List.of(screen.getTitle().getString()));
        for (Object o : screen.children()) {
            if (o instanceof AbstractWidget w && w.visible) {
                seen.add(w.getMessage().getString().strip());
                System.out.println(name + "  [" + w.getMessage().getString() + "]" + (w.active ? "" : " (inactive)")
                        + tooltip(w.getX() + w.getWidth() / 2f, w.getY() + w.getHeight() / 2f));
            }
        }
        for (Label l : draw(mouse.x(), mouse.y()).labels()) {
            if (!seen.contains(l.text())) System.out.println(name + "  " + l.text() + tooltip(l.x(), l.y()));
            seen.add(l.text());
        }
        if (screen instanceof AbstractContainerScreen<?> s) Containers.print(name, s.getMenu());
    }

    private String tooltip(float x, float y) {
        String t = draw(x, y).tooltip;
        return t == null ? "" : "  -- " + t;
    }

    /** Draws the open screen with the mouse at (x, y) on a Canvas. */
    private Canvas draw(float x, float y) {
        Canvas c = new Canvas(mc.guiWidth(), mc.guiHeight());
        try {
            mc.screen.render(c, (int) x, (int) y, 0f);
        } catch (RuntimeException e) {
            System.out.println("[host] the screen fails to draw: " + e);
        }
        return c;
    }

    /** Presses the button with that label, or clicks where the screen draws that text. */
    private void click(String label) {
        Screen screen = mc.screen;
        if (screen == null) {
            System.out.println("[host] no screen is open");
            return;
        }
        for (Object o : screen.children()) {
            if (o instanceof AbstractWidget w && w.visible && w.getMessage().getString().strip().equalsIgnoreCase(label)) {
                if (o instanceof Button b) {
                    if (b.active) b.onPress();
                } else {
                    screen.mouseClicked(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0), false);
                }
                return;
            }
        }
        List<Label> labels = draw(-1, -1).labels();
        Label hit = labels.stream().filter(l -> l.text().equalsIgnoreCase(label)).findFirst()
                .orElse(labels.stream().filter(l -> l.text().toLowerCase().contains(label.toLowerCase())).findFirst().orElse(null));
        if (hit == null) {
            System.out.println("[host] the screen shows no " + label);
            return;
        }
        draw(hit.x(), hit.y());
        MouseButtonEvent click = new MouseButtonEvent(hit.x(), hit.y(), 0);
        screen.mouseClicked(click, false);
        screen.mouseReleased(click);
    }

    /** Ticks an entity between EntityTickEvent (and, for players, PlayerTickEvent) Pre and Post. */
    private static void tickWithEvents(Entity e) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) return;
        if (e instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
        if (e.isPassenger()) e.rideTick();
        else e.tick();
        if (e instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
    }

    /** The server's level: its tick ticks each entity with the tick events. */
    private static final class World extends ServerLevel {
        World(MinecraftServer server) { super(server); }
        World(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) { super(server, dimension, type); }

        @Override protected void tickEntity(Entity e) { tickWithEvents(e); }
    }

    /** The client's level: follows the server's clock and ticks the local player (each live entity that rides nothing). */
    private static final class ClientWorld extends ClientLevel {
        void tick(ServerLevel server) {
            gameTime = server.getGameTime();
            dayTime = server.getDayTime();
            for (Entity e : getEntities((Entity) null, null)) if (!e.isPassenger() && !e.isRemoved()) tickWithEvents(e);
        }
    }

    record Label(String text, float x, float y) {}

    /** The action bar text a player was last told, and the server tick it was told at. */
    private record Shown(String text, int at) {}

    /** The screen's drawing: the text drawn (centred, in screen coordinates) and the tooltip set for the frame. */
    private static final class Canvas extends GuiGraphics {
        String tooltip;

        Canvas(int width, int height) { super(width, height); }

        /** The text drawn, each once, at the centre of its box on screen. */
        List<Label> labels() {
            List<Label> labels = new ArrayList<>();
            for (Drawn d : drawn) {
                Label l = new Label(d.what().strip(), (d.x1() + d.x2()) / 2, (d.y1() + d.y2()) / 2);
                if (d.kind().equals("text") && !l.text().isEmpty() && !labels.contains(l)) labels.add(l);
            }
            return labels;
        }
        /**
         * These keep only the tooltip's text and draw nothing, whereas the game's GuiGraphics
         * draws the tooltip after the screen.
         */
        @Override public void setTooltipForNextFrame(Font f, Component t, int x, int y) { tooltip = t.getString(); }
        @Override public void setTooltipForNextFrame(Font f, ItemStack s, int x, int y) { tooltip = s.getHoverName().getString(); }
        @Override public void setTooltipForNextFrame(Font f, List<FormattedCharSequence> t, int x, int y) {
            tooltip = String.join(" / ", t.stream().map(FormattedCharSequence::text).toList());
        }
    }
}
