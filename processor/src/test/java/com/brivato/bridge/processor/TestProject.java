package com.brivato.bridge.processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * A user's project in a folder: its sources in package p and its headers, compiled by javac with
 * BridgeProcessor into root/target/classes, as Maven lays it out.
 */
final class TestProject {

    /**
     * The exact lines that section looks for; a header holding only these has an empty section.
     */
    static final String MARKERS = "// GENERATED_DEFINITIONS_START\n// GENERATED_DEFINITIONS_END\n";

    final Path root;
    private DiagnosticCollector<JavaFileObject> diagnostics;

    TestProject(Path root) {
        this.root = root;
    }

    TestProject source(String className, String code) throws IOException {
        // Each source gets package p and the annotations import, so the given code starts at its
        // type declaration.
        write("src/p/" + className + ".java", "package p;\nimport com.brivato.bridge.annotations.*;\n" + code);
        return this;
    }

    TestProject write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
        return this;
    }

    String read(String path) throws IOException {
        return Files.readString(root.resolve(path));
    }

    /** A generated class of package p.bridge, its white space folded to single spaces. */
    String generated(String simpleName) throws IOException {
        // Folding white space lets tests match generated code whatever its line breaks and
        // indentation.
        return read("target/generated-sources/p/bridge/" + simpleName + ".java").replaceAll("\\s+", " ");
    }

    /** The lines between the markers of a header, their spaces folded. */
    List<String> section(String path) throws IOException {
        // With no start marker the list is empty; with no end marker it runs to the end of the
        // file. Only spaces are folded, not tabs.
        return read(path).lines()
                .dropWhile(line -> !line.equals("// GENERATED_DEFINITIONS_START")).skip(1)
                .takeWhile(line -> !line.equals("// GENERATED_DEFINITIONS_END"))
                .map(line -> line.replaceAll(" +", " "))
                .toList();
    }

    /**
     * Whether javac succeeded. An exception that the processor throws comes out as a
     * RuntimeException whose cause it is.
     */
    boolean compile() throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        diagnostics = new DiagnosticCollector<>();
        // javac fails when the -d or -s directory does not exist.
        Files.createDirectories(root.resolve("target/classes"));
        Files.createDirectories(root.resolve("target/generated-sources"));
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
             Stream<Path> paths = Files.walk(root.resolve("src"))) {
            // Files.walk goes into subfolders, so sources outside src/p are compiled too; other
            // files are skipped.
            List<Path> sources = paths.filter(path -> path.toString().endsWith(".java")).toList();
            return javac.getTask(null, files, diagnostics, List.of(
                    "-classpath", System.getProperty("java.class.path"),
                    "-processor", BridgeProcessor.class.getName(),
                    "-d", root.resolve("target/classes").toString(),
                    "-s", root.resolve("target/generated-sources").toString()
            ), null, files.getJavaFileObjectsFromPaths(sources)).call();
        }
    }

    String messages(Diagnostic.Kind kind) {
        // Only valid after compile, which sets diagnostics.
        return diagnostics.getDiagnostics().stream()
                .filter(diagnostic -> diagnostic.getKind() == kind)
                .map(diagnostic -> diagnostic.getMessage(null))
                .collect(Collectors.joining("\n"));
    }
}
