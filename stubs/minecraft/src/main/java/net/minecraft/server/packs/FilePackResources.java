// Stand-in for net.minecraft.server.packs.FilePackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack that is a zip file. */
public class FilePackResources implements PackResources {
    private final String name;
    private final boolean isBuiltin;
    /** file */
    private final File f_243750_;
    private ZipFile zipFile;
    private boolean failedToLoad;

    public FilePackResources(String name, File file, boolean isBuiltin) {
        this.name = name;
        this.f_243750_ = file;
        this.isBuiltin = isBuiltin;
    }

    /** getOrCreateZipFile: null when the file cannot be opened */
    private ZipFile m_10247_() {
        if (failedToLoad) {
            return null;
        }
        if (zipFile == null) {
            try {
                zipFile = new ZipFile(f_243750_);
            } catch (IOException e) {
                // The failure is silent here; Minecraft logs an error when the zip will not open.
                failedToLoad = true;
                return null;
            }
        }
        return zipFile;
    }

    private IoSupplier<InputStream> entry(String path) {
        ZipFile zip = m_10247_();
        if (zip == null) {
            return null;
        }
        ZipEntry entry = zip.getEntry(path);
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public String m_5542_() {
        return name;
    }

    @Override
    public boolean m_246538_() {
        return isBuiltin;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        return entry(String.join("/", path));
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return entry(type.m_10305_() + "/" + location.m_135827_() + "/" + location.m_135815_());
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = m_10247_();
        if (zip == null) {
            return;
        }
        String namespacePrefix = type.m_10305_() + "/" + namespace + "/";
        String prefix = namespacePrefix + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                ResourceLocation id = ResourceLocation.m_214293_(namespace,
                        entry.getName().substring(namespacePrefix.length()));
                // Invalid paths are skipped silently here; Minecraft logs a warning for each.
                if (id != null) {
                    output.accept(id, () -> zip.getInputStream(entry));
                }
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        ZipFile zip = m_10247_();
        if (zip == null) {
            return namespaces;
        }
        String prefix = type.m_10305_() + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String entryName = entries.nextElement().getName();
            if (entryName.startsWith(prefix)) {
                String rest = entryName.substring(prefix.length());
                int slash = rest.indexOf('/');
                // Any name after the type folder becomes a namespace here, even from a directory
                // entry alone; Minecraft needs a file below the namespace and skips, with a
                // warning, names that are not lower case.
                if (slash > 0) {
                    namespaces.add(rest.substring(0, slash));
                }
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
                // closing a read-only zip
            }
            zipFile = null;
        }
    }
}
