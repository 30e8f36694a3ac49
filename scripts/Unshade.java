/*
 * Rewrites a jar so that class references under org/jetbrains/kotlin/com/intellij/ point to
 * com/intellij/ instead. main copies the jar named by the first argument into the one named by the
 * second, one entry at a time. Each .class entry is read by ASM, passed through a ClassRemapper
 * that swaps the prefix, and written back. Every other entry is copied unchanged.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Kotlin's Gradle-oriented compiler plugins (kotlin-android-extensions, kotlin-parcelize-compiler) are built
 * against kotlin-compiler-embeddable, where IntelliJ classes live under org.jetbrains.kotlin.com.intellij.
 * kotlin-maven-plugin runs the plain kotlin-compiler (com.intellij). Rewrite the references.
 * Usage: java -cp asm.jar:asm-commons.jar Unshade.java in.jar out.jar
 */
public class Unshade {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/", TO = "com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // Internal names use slashes, so org/jetbrains/kotlin/com/intellij/psi/PsiFile
                // becomes com/intellij/psi/PsiFile; any other name is returned as is.
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader reader = new ClassReader(bytes);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
