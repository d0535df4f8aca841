package net.neoforged.fml.startup;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The host's mouse and keyboard on the open screen, as the game's mouse and keyboard handlers pass them on: the cursor
 * (the client's mouse handler, moved in GUI coordinates), clicks, drags, the wheel and keys. After the cursor moves the
 * screen is drawn with the mouse there, as the next frame would.
 */
final class Mouse {
    private final Minecraft mc = Minecraft.getInstance();
    /** Draws the open screen with the mouse at a GUI position. */
    private final BiConsumer<Float, Float> draw;

    Mouse(BiConsumer<Float, Float> draw) { this.draw = draw; }

    float x() { return (float) mc.mouseHandler.getScaledXPos(mc.getWindow()); }
    float y() { return (float) mc.mouseHandler.getScaledYPos(mc.getWindow()); }

    /** point <x> <y>: the cursor moves there. */
    void point(String arg) {
        double[] at = numbers(arg, 2);
        if (at == null) System.out.println("[host] point <x> <y> (GUI coordinates; the screen is " + mc.guiWidth() + " x " + mc.guiHeight() + ")");
        else moveTo(at[0], at[1]);
    }

    /** click <x> <y>: a left click there; false when the argument is no position (a label, then). */
    boolean click(String arg) {
        double[] at = numbers(arg, 2);
        if (at == null) return false;
        clickAt(at[0], at[1], 0, modifiers());
        return true;
    }

    /** The cursor moves to (x, y) and a button goes down and up there. */
    void clickAt(double x, double y, int button, int modifiers) {
        if (screen() == null) return;
        moveTo(x, y);
        MouseButtonEvent click = new MouseButtonEvent(x, y, button, modifiers);
        mc.screen.mouseClicked(click, false);
        if (mc.screen != null) mc.screen.mouseReleased(click);
    }

    /** drag <x> <y> <x2> <y2>: the left button goes down at the first point, moves in steps of at most 4 to the second and comes up there. */
    void drag(String arg) {
        double[] p = numbers(arg, 4);
        if (p == null) {
            System.out.println("[host] drag <x> <y> <x2> <y2>");
            return;
        }
        if (screen() == null) return;
        moveTo(p[0], p[1]);
        mc.screen.mouseClicked(new MouseButtonEvent(p[0], p[1], 0, modifiers()), false);
        int steps = (int) Math.ceil(Math.max(Math.abs(p[2] - p[0]), Math.abs(p[3] - p[1])) / 4);
        double x = p[0], y = p[1];
        for (int i = 1; i <= steps && mc.screen != null; i++) {
            double nx = p[0] + (p[2] - p[0]) * i / steps, ny = p[1] + (p[3] - p[1]) * i / steps;
            mc.screen.mouseDragged(new MouseButtonEvent(nx, ny, 0, modifiers()), nx - x, ny - y);
            x = nx;
            y = ny;
        }
        moveTo(p[2], p[3]);
        if (mc.screen != null) mc.screen.mouseReleased(new MouseButtonEvent(p[2], p[3], 0, modifiers()));
    }

    /**
     * scroll <n>: the wheel turns n notches (up when positive). The open screen takes it at the cursor; in the world
     * the mod hears MouseScrollingEvent first and, unless it cancels it, the hotbar selection moves.
     */
    void scroll(String arg) {
        double[] n = numbers(arg, 1);
        if (n == null) {
            System.out.println("[host] scroll <n>");
            return;
        }
        if (mc.screen != null) {
            mc.screen.mouseScrolled(x(), y(), 0, n[0]);
            draw.accept(x(), y());
        } else if (mc.player != null && !NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(n[0])).isCanceled()) {
            int slot = Math.floorMod(mc.player.getInventory().getSelectedSlot() - (int) n[0], 9);
            mc.player.getInventory().setSelectedSlot(slot);
            // The selected slot goes to the server, as the game's carried-item packet.
            Player sender = PacketDistributor.serverSender.get();
            if (sender != null) sender.getInventory().setSelectedSlot(slot);
        }
    }

    /** press <key>: a keyboard key, by its name (left, enter, escape, a…, or key.keyboard.<name>), goes to the open screen; a letter, digit or space is typed too. */
    void press(String arg) {
        String name = arg.toLowerCase(java.util.Locale.ROOT);
        InputConstants.Key key = InputConstants.getKey(name.startsWith("key.") ? name : "key.keyboard." + name);
        if (key == InputConstants.UNKNOWN) {
            System.out.println("[host] no key " + arg + " (a letter or digit, space, escape, enter, tab, backspace, insert, delete, left, right, up, down)");
            return;
        }
        if (screen() == null) return;
        mc.screen.keyPressed(new KeyEvent(key.getValue(), 0, modifiers()));
        int c = key.getValue();
        if (mc.screen != null && (c == 32 || c >= 48 && c <= 90)) mc.screen.charTyped(new CharacterEvent((modifiers() & 1) != 0 ? c : Character.toLowerCase(c), modifiers()));
    }

    private void moveTo(double x, double y) {
        mc.mouseHandler.onMove(x * mc.getWindow().getWidth() / mc.guiWidth(), y * mc.getWindow().getHeight() / mc.guiHeight());
        if (mc.screen != null) draw.accept(x(), y());
    }

    private Screen screen() {
        if (mc.screen == null) System.out.println("[host] no screen is open");
        return mc.screen;
    }

    /** The modifier bits of the keys held: shift. */
    private static int modifiers() {
        return InputConstants.HELD.contains(InputConstants.KEY_LSHIFT) || InputConstants.HELD.contains(InputConstants.KEY_RSHIFT) ? 1 : 0;
    }

    /** The argument's n numbers, or null when it holds anything else. */
    static double[] numbers(String arg, int n) {
        String[] w = arg.isBlank() ? new String[0] : arg.trim().split("\\s+");
        if (w.length != n) return null;
        double[] out = new double[n];
        try {
            for (int i = 0; i < n; i++) out[i] = Double.parseDouble(w[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }
}
