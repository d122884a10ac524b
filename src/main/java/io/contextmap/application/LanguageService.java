/*
 * Totals the on-disk size of a Maven project's files for each recognised language. A static table
 * maps file extensions and exact file names to languages, and the constructor flattens it into two
 * lowercase lookup maps. getBytesOfCodePerLanguage walks the project base directory and skips
 * build output, dot folders and node_modules. It resolves each remaining file by full name first
 * and by extension second, then adds the file's length in bytes to that language's running total.
 * Totals stop just below Integer.MAX_VALUE, and the result has one BytesOfCode entry per language
 * that matched at least one file.
 */
package io.contextmap.application;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.BytesOfCode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.project.MavenProject;

public class LanguageService {

    /**
     * Static table shared by every instance; a language can be found by extension, by exact file
     * name, or both, and an empty list turns that route off, as with Maven POM, which is found
     * only through the name pom.xml.
     */
    private static List<Language> languages = Arrays.asList(
        new Language("Java", listOf(".java"), listOf()),
        new Language("Kotlin", listOf(".kt", ".ktm", ".kts"), listOf()),
        new Language("Scala", listOf(".scala", ".sc"), listOf()),
        new Language("Clojure", listOf(".clj", ".cljc", ".cljs", ".cljx"), listOf()),
        new Language("Scaml", listOf(".scaml"), listOf()),
        new Language("Jasper Report", listOf(".jrxml", ".jrtx"), listOf()),
        new Language("Javascript", listOf(".js"), listOf()),
        new Language("Typescript", listOf(".ts", ".tsx"), listOf()),
        new Language("Java Server Pages", listOf(".jsp"), listOf()),
        new Language("Java Server Faces", listOf(".jsf", ".faces"), listOf()),
        new Language("Groovy", listOf(".groovy"), listOf("Jenkinsfile")),
        new Language("Dockerfile", listOf(".dockerfile"), listOf("Dockerfile")),
        new Language("Yaml", listOf(".yml", ".yaml"), listOf()),
        new Language("Text", listOf(".txt"), listOf()),
        new Language("Gherkin", listOf(".feature", ".story"), listOf()),
        new Language("AsciiDoc", listOf(".asciidoc", ".adoc"), listOf()),
        new Language("Markdown", listOf(".md", ".markdown", ".adr"), listOf()),
        new Language("PlantUML", listOf(".puml", ".iuml", ".plantuml"), listOf()),
        new Language("HTML", listOf(".html", ".htm", ".xhtml"), listOf()),
        new Language("SQL", listOf(".sql", ".mysql"), listOf()),
        new Language("PLSQL", listOf(".plsql", ".pkb", ".pks"), listOf()),
        new Language("XML", listOf(".xml", ".wsdl"), listOf(".project", ".classpath")),
        new Language("XSLT", listOf(".xslt", ".xsl"), listOf()),
        new Language("SVG", listOf(".svg"), listOf()),
        new Language("CSS", listOf(".css"), listOf()),
        new Language("SCSS", listOf(".scss"), listOf()),
        new Language("Less", listOf(".less"), listOf()),
        new Language("CSV", listOf(".csv"), listOf()),
        new Language("Sass", listOf(".sass"), listOf()),
        new Language("Batchfile", listOf(".bat", ".cmd"), listOf()),
        new Language("Shell", listOf(".sh", ".bash", ".ksh", ".zsh"), listOf()),
        new Language("Properties", listOf(".properties"), listOf()),
        new Language("Maven POM", listOf(), listOf("pom.xml")),
        new Language("JAR Manifest", listOf(), listOf("MANIFEST.MF")),
        new Language("Gradle", listOf(".gradle"), listOf()),
        new Language("Apache Conf", listOf(), listOf(".htaccess", "apache2.conf", "httpd.conf")),
        new Language("NPM Config", listOf(), listOf(".npmrc"))
    );

    private final MavenProject project;
    /**
     * Keys are lowercased full file names such as "pom.xml" or "jenkinsfile"; this map is checked
     * before the extension map, so pom.xml counts as Maven POM rather than XML.
     */
    private final Map<String, Language> filenameToLanguage = new HashMap<>();
    /**
     * Keys are lowercased extensions including the leading dot, such as ".kts".
     */
    private final Map<String, Language> extensionToLanguage = new HashMap<>();

    public LanguageService(MavenProject project) {
        this.project = project;

        // Lowercasing with Locale.US on both these keys and the looked-up names makes matching
        // case-insensitive, so "MANIFEST.MF" and "Manifest.mf" hit the same entry; if two entries
        // share a key, the later one in the table wins.
        for (Language language : languages) {
            language.extensions.forEach(ext -> extensionToLanguage.put(ext.toLowerCase(Locale.US), language));
            language.filenames.forEach(filename -> filenameToLanguage.put(filename.toLowerCase(Locale.US), language));
        }
    }

    public List<BytesOfCode> getBytesOfCodePerLanguage() {
        // Keyed by the shared Language instances; Language defines no equals or hashCode, so the
        // identity of those static objects groups the totals.
        Map<Language, Integer> bytesOfCodePerLanguage = new HashMap<>();
        File baseDir = project.getBasedir();

        MojoLogger.logger.info("Getting bytes of code in " + baseDir);
        // Holds the lowercased build, output and test-output directory strings; a null or empty
        // setting adds nothing.
        Set<String> dirsToExclude = new HashSet<>();
        String dir = project.getModel().getBuild().getDirectory();
        if (dir != null && !dir.isEmpty()) {
            MojoLogger.logger.info("Excluding bytes in " + dir);
            dirsToExclude.add(dir.toLowerCase(Locale.US));
        }
        dir = project.getModel().getBuild().getOutputDirectory();
        if (dir != null && !dir.isEmpty()) {
            MojoLogger.logger.info("Excluding bytes in " + dir);
            dirsToExclude.add(dir.toLowerCase(Locale.US));
        }
        dir = project.getModel().getBuild().getTestOutputDirectory();
        if (dir != null && !dir.isEmpty()) {
            MojoLogger.logger.info("Excluding bytes in " + dir);
            dirsToExclude.add(dir.toLowerCase(Locale.US));
        }

        // Files.walk recurses through every subdirectory and is closed by try-with-resources;
        // exclusion is a substring test on the lowercased absolute path, so a file is dropped when
        // its path contains an excluded string anywhere.
        try (Stream<Path> files = Files.walk(baseDir.toPath())) {
            files
                .filter(file -> Files.isRegularFile(file))
                .filter(filePath -> dirsToExclude.stream().noneMatch(d -> filePath.toFile().getAbsolutePath().toLowerCase(Locale.US).contains(d)))
                .filter(filePath -> !isPathContainingDotFolder(baseDir.toPath().relativize(filePath)))
                .filter(filePath -> !isPathContainingNodeModules(filePath))
                .forEach(filePath -> {
                    String filename = filePath.toFile().getName();
                    filename = filename.toLowerCase(Locale.US);
                    Language language = filenameToLanguage.get(filename);
                    // The extension fallback takes the text from the last dot: "app.min.js" gives
                    // ".js", and ".gradle" gives ".gradle"; a name with no dot and no exact-name
                    // entry is not counted.
                    if (language == null && filename.contains(".")) {
                        String extensionIncludingDot = filename.substring(filename.lastIndexOf("."));
                        language = extensionToLanguage.get(extensionIncludingDot);
                    }
                    if (language != null) {
                        MojoLogger.logger.debug("Adding bytes of " + filePath.toFile().getAbsolutePath() + " as " + language.name);
                        Integer count = bytesOfCodePerLanguage.get(language);
                        if (count == null) {
                            count = 0;
                        }
                        // File.length gives 0 for a file that does not exist, so such a file adds
                        // nothing but still records a zero total for its language.
                        long nrOfBytes = filePath.toFile().length();
                        // cap the count instead of overflowing the integer
                        if ((Integer.MAX_VALUE - nrOfBytes) > count) {
                            count = count + (int) nrOfBytes;
                        } else {
                            // A total landing exactly on MAX_VALUE is also capped: count
                            // MAX_VALUE - 10 plus a 10-byte file gives MAX_VALUE - 1. A single file
                            // larger than MAX_VALUE is capped at once.
                            count = Integer.MAX_VALUE - 1;
                        }
                        bytesOfCodePerLanguage.put(language, count);
                    }
                });

        } catch (Exception e) {
            MojoLogger.logger.warn("Error while getting bytes of code");
            MojoLogger.logger.debug("Error", e);
        }

        // One BytesOfCode per map entry, in HashMap iteration order, which is unspecified;
        // languages with no matching file are absent rather than zero.
        return bytesOfCodePerLanguage.entrySet().stream()
            .map(entry -> {
                BytesOfCode bytesOfCode = new BytesOfCode();
                bytesOfCode.language = entry.getKey().name;
                bytesOfCode.amount = entry.getValue();
                return bytesOfCode;
            })
            .collect(Collectors.toList());
    }

    /**
     * Substring test on the whole lowercased absolute path, so any path segment containing
     * "node_modules" matches; each excluded file is logged separately at info level.
     */
    private boolean isPathContainingNodeModules(Path path) {
        boolean isNodeModules = path.toFile().getAbsolutePath().toLowerCase(Locale.US).contains("node_modules");
        if (isNodeModules) {
            MojoLogger.logger.info("Excluding bytes in " + path.toFile().getAbsolutePath());
        }
        return isNodeModules;
    }

    /**
     * Takes the path relative to the base directory and returns true as soon as one of its folders
     * (every name element but the last, the file itself) starts with ".".
     */
    private boolean isPathContainingDotFolder(Path path) {
        Iterator<Path> iter = path.iterator();
        while (iter.hasNext()) {
            Path child = iter.next();
            // iter.hasNext() skips the last element, the file itself: ".git/config" returns true
            // at ".git", while "src/.env" returns false because ".env" is the final element.
            if (iter.hasNext() && child.toFile().getName().startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty list for no arguments, otherwise a new list of the given strings in order.
     */
    private static List<String> listOf(String... strings) {
        if (strings == null || strings.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(strings)
            .collect(Collectors.toList());
    }

    /**
     * Holder of a display name with its extension and file-name lists, all in final fields;
     * instances serve as map keys by identity.
     */
    private static class Language {
        private final String name;
        private final List<String> extensions;
        private final List<String> filenames;

        public Language(String name, List<String> extensions, List<String> filenames) {
            this.name = name;
            this.extensions = extensions;
            this.filenames = filenames;
        }
    }

}
