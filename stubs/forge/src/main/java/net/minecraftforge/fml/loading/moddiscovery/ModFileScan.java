// Part of the stand-in for Forge's mod loading: the annotation scan of a mod file (the host reads class files with ASM).
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** The class-level annotations of every class in a mod file that the host acts on. */
public final class ModFileScan {
    public static final String FORGE_MOD = "Lnet/minecraftforge/fml/common/Mod;";
    public static final String FORGE_SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    public static final String NEOFORGE_MOD = "Lnet/neoforged/fml/common/Mod;";

    /** One annotation on one class: the class name (dotted), the annotation descriptor and its values. */
    public record AnnotationData(String className, String descriptor, Map<String, Object> values) {
    }

    private final List<AnnotationData> annotations;

    private ModFileScan(List<AnnotationData> annotations) {
        this.annotations = annotations;
    }

    public List<AnnotationData> annotations() {
        return annotations;
    }

    public List<AnnotationData> annotations(String descriptor) {
        List<AnnotationData> found = new ArrayList<>();
        for (AnnotationData data : annotations) {
            if (data.descriptor().equals(descriptor)) {
                found.add(data);
            }
        }
        return found;
    }

    /** Reads every class file under the root. */
    public static ModFileScan of(Path root) {
        List<AnnotationData> found = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return new ModFileScan(found);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    scan(new ClassReader(in), found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ModFileScan(found);
    }

    private static void scan(ClassReader reader, List<AnnotationData> found) {
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Only class-level annotations of these three kinds are kept, unlike Forge's
                // ModFileScanData, which records every annotation on classes, fields and methods.
                if (!descriptor.equals(FORGE_MOD) && !descriptor.equals(FORGE_SUBSCRIBER)
                        && !descriptor.equals(NEOFORGE_MOD)) {
                    return null;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                found.add(new AnnotationData(className, descriptor, values));
                return new ValueCollector(values::put);
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Collects annotation values: plain values as is, enum constants by name, arrays as lists. */
    private static final class ValueCollector extends AnnotationVisitor {
        private final java.util.function.BiConsumer<String, Object> sink;

        ValueCollector(java.util.function.BiConsumer<String, Object> sink) {
            super(Opcodes.ASM9);
            this.sink = sink;
        }

        @Override
        public void visit(String name, Object value) {
            sink.accept(name, value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            // An enum value is kept as its constant name alone, unlike Forge, which keeps an
            // EnumHolder that also holds the enum's descriptor.
            sink.accept(name, value);
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            List<Object> list = new ArrayList<>();
            sink.accept(name, list);
            return new ValueCollector((ignored, value) -> list.add(value));
        }
    }
}
