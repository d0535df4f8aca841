package net.neoforged.fml.startup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Stand-in for Mixin as NeoForge's loader runs it, for the accessor and invoker mixins only: a java agent (the stubs
 * jar's Premain-Class) that reads the mixin configs named by META-INF/neoforge.mods.toml ([[mixins]] config) and, as
 * each target class loads, makes it implement the config's @Mixin interfaces, each @Accessor method reading or writing
 * the target's field and each @Invoker calling its method (static ones through a static method added to the target).
 * Mixin classes (injectors: @Inject, @Redirect, @ModifyVariable … on the game's own code) are not applied. Start runs
 * itself again with the agent when started without it (as exec:java does).
 */
public final class Mixins implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;", ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;",
            INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final Pattern CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\""),
            INVOKER_NAME = Pattern.compile("^(call|invoke|new|create)([A-Z].*)$"), ACCESSOR_NAME = Pattern.compile("^(get|is|set)([A-Z].*)$");
    /** True once the agent runs; Start runs itself again with the agent while it is false. */
    public static volatile boolean installed;
    /** Target class → the interface mixins it takes; interface with static accessors → its (first) target. */
    private final Map<String, List<ClassNode>> byTarget = new HashMap<>();
    private final Map<String, String> staticOwner = new HashMap<>();

    private Mixins() {}

    public static void premain(String args, Instrumentation inst) throws IOException {
        Mixins mixins = new Mixins();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Matcher m = CONFIG.matcher(new String(read(toml.openStream()), StandardCharsets.UTF_8));
            while (m.find()) mixins.config(loader, m.group(1));
        }
        inst.addTransformer(mixins);
        installed = true;
    }

    /**
     * Without the agent (exec:java runs the host inside Maven's own java), runs the main class again in a java that has
     * it, on the same class path and standard streams; false when the agent is there.
     */
    static boolean relaunch(String main, String[] args) throws Exception {
        if (installed) return false;
        ClassLoader loader = Mixins.class.getClassLoader();
        List<String> path = new ArrayList<>();
        if (loader instanceof URLClassLoader urls) {
            for (URL u : urls.getURLs()) path.add(Path.of(u.toURI()).toString());
        } else {
            path.add(System.getProperty("java.class.path"));
        }
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + Path.of(Mixins.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "-cp", String.join(File.pathSeparator, path), main));
        cmd.addAll(List.of(args));
        int exit = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (exit != 0) throw new IllegalStateException(main + " exited with " + exit);
        return true;
    }

    /** Reads one mixins config: the interfaces among its mixins (all sides: the host is client and server at once). */
    private void config(ClassLoader loader, String name) throws IOException {
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) { System.err.println("[mixins] config " + name + " is not on the class path"); return; }
        JsonObject json = JsonParser.parseString(new String(read(in), StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = json.has("package") ? json.get("package").getAsString() + "." : "";
        for (String side : List.of("mixins", "client", "server")) {
            if (!json.has(side)) continue;
            for (JsonElement e : json.getAsJsonArray(side)) {
                InputStream bytes = loader.getResourceAsStream((pkg + e.getAsString()).replace('.', '/') + ".class");
                if (bytes == null) { System.err.println("[mixins] " + pkg + e.getAsString() + " is not on the class path"); continue; }
                ClassNode mixin = new ClassNode();
                new ClassReader(read(bytes)).accept(mixin, 0);
                AnnotationNode at = annotation(mixin.invisibleAnnotations, MIXIN);
                if ((mixin.access & Opcodes.ACC_INTERFACE) == 0 || at == null) continue;
                List<String> targets = new ArrayList<>();
                for (int i = 0; at.values != null && i < at.values.size(); i += 2) {
                    for (Object t : (List<?>) at.values.get(i + 1)) targets.add(t instanceof Type type ? type.getInternalName() : ((String) t).replace('.', '/'));
                }
                for (String t : targets) byTarget.computeIfAbsent(t, k -> new ArrayList<>()).add(mixin);
                if (!targets.isEmpty() && mixin.methods.stream().anyMatch(m -> (m.access & Opcodes.ACC_STATIC) != 0 && member(m) != null)) staticOwner.put(mixin.name, targets.get(0));
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || !byTarget.containsKey(name) && !staticOwner.containsKey(name)) return null;
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            for (ClassNode mixin : byTarget.getOrDefault(name, List.of())) {
                if (!node.interfaces.contains(mixin.name)) node.interfaces.add(mixin.name);
                for (MethodNode m : mixin.methods) {
                    String member = member(m);
                    boolean taken = node.methods.stream().anyMatch(t -> t.name.equals(m.name) && t.desc.equals(m.desc));
                    MethodNode body = member == null || taken ? null : body(m, member, node, mixin.name);
                    if (body != null) node.methods.add(body);
                }
            }
            if (staticOwner.containsKey(name)) {
                for (MethodNode m : node.methods) {
                    if ((m.access & Opcodes.ACC_STATIC) != 0 && member(m) != null) redirect(m, staticOwner.get(name));
                }
            }
            ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(out);
            return out.toByteArray();
        } catch (RuntimeException | LinkageError e) {
            System.err.println("[mixins] cannot apply the mixins of " + name + ": " + e);
            return null;
        }
    }

    /** The target's implementation of one accessor or invoker method, for its member name (null, with a warning, if the member is missing). */
    private static MethodNode body(MethodNode m, String name, ClassNode target, String mixin) {
        boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0, invoker = annotation(m.visibleAnnotations, INVOKER) != null;
        Type[] args = Type.getArgumentTypes(m.desc);
        Type ret = Type.getReturnType(m.desc);
        MethodNode out = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC | (isStatic ? Opcodes.ACC_STATIC : 0), m.name, m.desc, null, null);
        InsnList code = out.instructions;
        if (invoker && name.equals("<init>")) {
            code.add(new TypeInsnNode(Opcodes.NEW, target.name));
            code.add(new InsnNode(Opcodes.DUP));
            load(code, args, isStatic);
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, name, Type.getMethodDescriptor(Type.VOID_TYPE, args), false));
        } else if (invoker) {
            MethodNode t = target.methods.stream().filter(c -> c.name.equals(name) && c.desc.equals(m.desc)).findFirst().orElse(null);
            if (t == null) return missing(mixin, m, target, "method " + name + m.desc);
            boolean staticMember = (t.access & Opcodes.ACC_STATIC) != 0;
            if (!staticMember) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            load(code, args, isStatic);
            boolean itf = (target.access & Opcodes.ACC_INTERFACE) != 0;
            int op = staticMember ? Opcodes.INVOKESTATIC : (t.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : itf ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL;
            code.add(new MethodInsnNode(op, target.name, name, t.desc, itf));
        } else {
            boolean getter = ret.getSort() != Type.VOID;
            if (args.length != (getter ? 0 : 1)) return missing(mixin, m, target, "accessor of this shape");
            Type type = getter ? ret : args[0];
            FieldNode f = target.fields.stream().filter(c -> c.name.equals(name) && c.desc.equals(type.getDescriptor())).findFirst().orElse(null);
            if (f == null) return missing(mixin, m, target, "field " + type.getClassName() + " " + name);
            boolean staticMember = (f.access & Opcodes.ACC_STATIC) != 0;
            if (!staticMember) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (getter) {
                code.add(new FieldInsnNode(staticMember ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, name, f.desc));
            } else {
                load(code, args, isStatic);
                code.add(new FieldInsnNode(staticMember ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, name, f.desc));
            }
        }
        code.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
        return out;
    }

    /** A static accessor or invoker of the interface: it calls the static method added to the target under its name. */
    private static void redirect(MethodNode m, String target) {
        m.instructions.clear();
        m.tryCatchBlocks.clear();
        m.localVariables = null;
        load(m.instructions, Type.getArgumentTypes(m.desc), true);
        m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, target, m.name, m.desc, false));
        m.instructions.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN)));
    }

    private static MethodNode missing(String mixin, MethodNode m, ClassNode target, String what) {
        System.err.println("[mixins] " + mixin + "." + m.name + ": " + target.name + " has no " + what);
        return null;
    }

    private static void load(InsnList code, Type[] args, boolean isStatic) {
        int slot = isStatic ? 0 : 1;
        for (Type a : args) {
            code.add(new VarInsnNode(a.getOpcode(Opcodes.ILOAD), slot));
            slot += a.getSize();
        }
    }

    /**
     * The member an @Accessor or @Invoker method stands for: the name given, else inferred as Mixin does (getX/isX/setX →
     * x, callX/invokeX → x, newX/createX returning the target → its constructor); null for any other method.
     */
    private static String member(MethodNode m) {
        AnnotationNode at = annotation(m.visibleAnnotations, ACCESSOR);
        boolean invoker = at == null;
        if (invoker && (at = annotation(m.visibleAnnotations, INVOKER)) == null) return null;
        for (int i = 0; at.values != null && i < at.values.size(); i += 2) {
            if (at.values.get(i).equals("value") && !at.values.get(i + 1).toString().isEmpty()) return at.values.get(i + 1).toString();
        }
        Matcher n = (invoker ? INVOKER_NAME : ACCESSOR_NAME).matcher(m.name);
        if (!n.find()) return m.name;
        if (n.group(1).equals("new") || n.group(1).equals("create")) return "<init>";
        String rest = n.group(2);
        return rest.equals(rest.toUpperCase(Locale.ROOT)) ? rest : Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        return list == null ? null : list.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (in) { return in.readAllBytes(); }
    }
}
