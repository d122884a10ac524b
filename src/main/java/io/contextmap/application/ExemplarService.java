/*
 * Builds Exemplar entries for classes annotated with ContextExemplar, each pointing to the class's
 * source file under version control. scan gets the annotated classes from ReflectionService, and
 * toExemplar copies title, description and tags from the annotation. getRemoteLocationForClass
 * locates the source file in the package folder, trying the main source directory first and then
 * the test source directory. It combines the file's path with the remote URL, branch and
 * root-relative path from VersionControlService. An exemplar lacking a title or a remote location
 * is left out, and any exception logs a warning and returns an empty list.
 */
package io.contextmap.application;

import io.contextmap.annotations.ContextExemplar;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.Exemplar;
import io.contextmap.model.VersionControlledRemoteLocation;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.maven.project.MavenProject;

public class ExemplarService {

    private final ReflectionService reflectionService;
    private final VersionControlService versionControlService;

    public ExemplarService(ReflectionService reflectionService, VersionControlService versionControlService) {
        this.reflectionService = reflectionService;
        this.versionControlService = versionControlService;
    }

    public List<Exemplar> scan(MavenProject mavenProject) {
        try {
            String[] classesUsedByExemplars = new String[]{ContextExemplar.class.getName()};

            Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(classesUsedByExemplars);
            return scanClasses(classes, mavenProject);
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for exemplars");
            MojoLogger.logger.debug("Exception", e);
            return Collections.emptyList();
        }
    }

    private List<Exemplar> scanClasses(Collection<Class<?>> classes, MavenProject mavenProject) {
        return classes
                .stream()
                .map(type -> toExemplar(type, mavenProject))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

    }

    /**
     * Compares the part of each file name before its first dot with the class's simple name, and
     * an exact match returns at once. Otherwise the shortest file name containing the class name
     * wins, with ties going to the earlier listed file. For class Order, a folder holding
     * Order.java and OrderTest.java returns Order.java. With only OrderTest.java and
     * OrderService.java, it returns OrderTest.java.
     */
    private Optional<File> findSourceInFolder(Class<?> type, File folder) {
        if (!folder.exists()) {
            return Optional.empty();
        }
        File bestMatch = null;
        String className = type.getSimpleName();
        for (File file : folder.listFiles()) {
            if (!file.isFile()) {
                continue;
            }
            String filename = file.getName();
            if (filename.contains(".")) {
                filename = filename.substring(0, filename.indexOf('.'));
            }
            if (className.equals(filename)) {
                return Optional.of(file);
            } else if (filename.contains(className)) {
                if (bestMatch == null || bestMatch.getName().length() > file.getName().length()) {
                    bestMatch = file;
                }
            }
        }
        return Optional.ofNullable(bestMatch);
    }

    private File resolvePotentialRelativePathAsFile(File currentDir, String dir) {
        // A directory string that contains the base directory's absolute path is used as is; any
        // other string is resolved under the base, so base app with src/main/java gives
        // app/src/main/java.
        if (dir.contains(currentDir.getAbsolutePath())) {
            return new File(dir);
        } else {
            return new File(currentDir, dir);
        }
    }

    /**
     * The source path is made relative to the project base directory and stays null when no file
     * matches in either folder. Branch and root-relative path may also be null, but a missing
     * remote origin URL returns no location at all, which later drops the exemplar.
     */
    private Optional<VersionControlledRemoteLocation> getRemoteLocationForClass(Class<?> type, MavenProject project) {
        String packageFQN = type.getPackage().getName();
        File currentDir = project.getBasedir();
        String srcDir = project.getBuild().getSourceDirectory();
        String testDir = project.getBuild().getTestSourceDirectory();
        String pathToPackage = packageFQN.replace('.', '/');

        File packageInSrcDir = new File(resolvePotentialRelativePathAsFile(currentDir, srcDir), pathToPackage);
        File sourceFile = findSourceInFolder(type, packageInSrcDir).orElse(null);

        if (sourceFile == null) {
            File packageInTestDir = new File(resolvePotentialRelativePathAsFile(currentDir, testDir), pathToPackage);
            sourceFile = findSourceInFolder(type, packageInTestDir).orElse(null);
        }

        String relativePathToSourceFile = null;
        if (sourceFile != null) {
            relativePathToSourceFile = currentDir.toPath().relativize(sourceFile.toPath()).toString();
        }

        // The file search above has already run by this point, even when there is no remote and
        // its result is discarded.
        String remoteOriginUrl = versionControlService.getRemoteOriginUrl().orElse(null);
        if (remoteOriginUrl == null) {
            return Optional.empty();
        }
        String relativePathToVersionRoot = versionControlService.getRelativePathToVersionRoot(currentDir).orElse(null);
        String branch = versionControlService.getBranch().orElse(null);

        VersionControlledRemoteLocation remoteLocation = new VersionControlledRemoteLocation();
        remoteLocation.branch = branch;
        remoteLocation.relativePathToFile = relativePathToSourceFile;
        remoteLocation.remoteOriginUrl = remoteOriginUrl;
        remoteLocation.relativePathToVersionRoot = relativePathToVersionRoot;

        return Optional.of(remoteLocation);
    }

    /**
     * If ReflectionService finds no annotation, title stays unset and the title check below
     * returns empty.
     */
    private Optional<Exemplar> toExemplar(Class<?> type, MavenProject mavenProject) {
        Exemplar exemplar = new Exemplar();

        reflectionService.getAnnotation(type, ContextExemplar.class.getName()).ifPresent(annotation -> {
            ContextExemplar contextExemplar = (ContextExemplar) annotation;
            exemplar.title = contextExemplar.title();
            exemplar.description = contextExemplar.description();
            exemplar.tags = Arrays.asList(contextExemplar.tags());
            exemplar.remoteLocation = getRemoteLocationForClass(type, mavenProject).orElse(null);
        });

        if (exemplar.title == null || exemplar.title.isEmpty()) {
            return Optional.empty();
        }
        if (exemplar.remoteLocation == null) {
            return Optional.empty();
        }
        return Optional.of(exemplar);
    }
}
