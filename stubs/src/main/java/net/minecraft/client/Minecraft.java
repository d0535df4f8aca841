package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** Stand-in for net.minecraft.client.Minecraft: the client singleton whose state the host sets. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public GameRenderer gameRenderer = new GameRenderer();
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ShaderManager shaderManager = new ShaderManager();
    public ResourceManager resourceManager = ResourceManager.CLASS_PATH;
    private final Window window = new Window(0L, 854, 480);
    private final int guiScale = 2;
    private ClientPacketListener connection;
    private Entity cameraEntity;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public int guiWidth() { return window.getWidth() / guiScale; }
    public int guiHeight() { return window.getHeight() / guiScale; }

    /**
     * Only swaps screens: keys stay held and closing a screen never grabs the mouse again, unlike
     * the client's setScreen.
     */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        if (screen == null && next != null) mouseHandler.releaseMouse();
        screen = next;
        if (next != null) next.init(this, guiWidth(), guiHeight());
    }

    public SoundManager getSoundManager() { return soundManager; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public ShaderManager getShaderManager() { return shaderManager; }
    /**
     * Gives whatever was set, even with no player, while the client takes the connection from the
     * local player and gives null when there is none.
     */
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }
    /** The singleplayer game never pauses here. */
    public boolean isPaused() { return false; }
    /**
     * Runs the task at once on whatever thread calls it, while the client queues a task that comes
     * from another thread to run later on its own thread.
     */
    public void execute(Runnable task) { task.run(); }
}
