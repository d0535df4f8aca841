package net.neoforged.neoforge.attachment;

/** Stand-in for net.neoforged.neoforge.attachment.AttachmentType, the host's class of that name: only what the mod calls. */
public class AttachmentType<T> {
}
