// Stand-in for Forge's ModFileScanData: the annotations found on the classes of a mod file, read with ASM.
package net.minecraftforge.forgespi.language;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** What a scan of a mod file's classes found. */
public class ModFileScanData {

    /** One annotation: its type, what it sits on, the class, the member (a method's name and descriptor). */
    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
                                 Map<String, Object> annotationData) {}

    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    /** Scans the method annotations of every class under {@code dir}. */
    public static ModFileScanData scan(Path dir) {
        ModFileScanData data = new ModFileScanData();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(f)).accept(data.new Reader(), ClassReader.SKIP_CODE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    /** Records the annotations on each method of a class. */
    private final class Reader extends ClassVisitor {
        private Type clazz;

        Reader() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            clazz = Type.getObjectType(name);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                    annotations.add(new AnnotationData(Type.getType(annotation), ElementType.METHOD, clazz,
                            name + descriptor, new HashMap<>()));
                    return null;
                }
            };
        }
    }
}
