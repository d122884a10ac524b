/*
 * Gives the endpoint scanners reflective access to the Maven project being built. A Reflections
 * index of subtypes, type annotations and method annotations is built on first use and then
 * cached. It covers the project's main and test output directories and uses a class loader over
 * the runtime and test classpaths, parented by the thread context loader. The scan methods load
 * annotation or interface types by name through the index's class loaders and query the index with
 * them, so a type the project cannot load simply yields no matches. Annotation lookups are passed
 * straight to ReflectionFunctions.
 */
package io.contextmap.application;

import io.contextmap.core.reflection.ObjectToJsonConverter;
import io.contextmap.core.reflection.ReflectionFunctions;
import io.contextmap.infrastructure.MojoLogger;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.reflections.Configuration;
import org.reflections.Reflections_0_9_12_withFixForIssue273;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;

/**
 * Implementing the converter's reflection interface lets ObjectToJsonConverter be handed this
 * service when rendering body samples.
 */
public class ReflectionService implements ObjectToJsonConverter.ObjectToJsonReflection {
  private final MavenProject project;
  /**
   * Built by the first getReflections call and reused by every later scan on this instance.
   */
  private Reflections_0_9_12_withFixForIssue273 cachedReflections;

  public ReflectionService(MavenProject project) {
    this.project = project;
  }

  /**
   * Maps the class name to its .class file under the main output directory, e.g. com.example.Foo
   * gives com/example/Foo.class; a missing output directory gives false.
   */
  public boolean isClassInSourceDirectory(Class<?> type) {
    String outputDir = project.getBuild().getOutputDirectory();
    if (!new File(outputDir).exists()) {
      return false;
    }

    File classFile = new File(outputDir, type.getName().replace('.', '/') + ".class");
    return classFile.exists();
  }

  /**
   * Each annotation name is tried against each configured class loader, and results are merged
   * into a set, so matches found through several loaders or names appear once.
   */
  public Set<Method> scanForMethodsAnnotatedWith(String[] annotationClasses) throws Exception {
    Reflections_0_9_12_withFixForIssue273 reflections = getReflections();
    Set<Method> matches = new HashSet<>();

    for (String annotationClass : annotationClasses) {
      for (ClassLoader classLoader : reflections.getConfiguration().getClassLoaders()) {
        if (isClassAvailable(classLoader, annotationClass)) {
          MojoLogger.logger.debug("Class " + annotationClass + " can be loaded, getting methods annotated with it.");
          // Cannot be null here because the same loader has just loaded this name.
          Class loadedClass = loadClass(classLoader, annotationClass);
          matches.addAll(reflections.getMethodsAnnotatedWith(loadedClass));
        }
      }
    }

    return matches;
  }

  public Set<Class<?>> scanForClassesAnnotatedWith(String[] annotationClasses) throws Exception {
    Reflections_0_9_12_withFixForIssue273 reflections = getReflections();
    Set<Class<?>> matches = new HashSet<>();

    for (String annotationClass : annotationClasses) {
      for (ClassLoader classLoader : reflections.getConfiguration().getClassLoaders()) {
        if (isClassAvailable(classLoader, annotationClass)) {
          MojoLogger.logger.debug("Class " + annotationClass + " can be loaded, getting types annotated with it.");
          Class loadedClass = loadClass(classLoader, annotationClass);
          matches.addAll(reflections.getTypesAnnotatedWith(loadedClass));
        }
      }
    }

    return matches;
  }

  /**
   * Same loader-by-loader lookup as the annotation scans, but returns subtypes of the named type.
   */
  public Set<Class<?>> scanForClassesImplementingInterface(String interfaceFQN) throws Exception {
    Reflections_0_9_12_withFixForIssue273 reflections = getReflections();
    Set<Class<?>> matches = new HashSet<>();

    for (ClassLoader classLoader : reflections.getConfiguration().getClassLoaders()) {
      if (isClassAvailable(classLoader, interfaceFQN)) {
        MojoLogger.logger.debug("Class " + interfaceFQN + " can be loaded, getting subtypes.");
        Class loadedClass = loadClass(classLoader, interfaceFQN);
        matches.addAll(reflections.getSubTypesOf(loadedClass));
      }
    }

    return matches;
  }

  public Optional<Annotation> getAnnotation(Class<?> type, String annotationFullyQualifiedName) {
    return ReflectionFunctions.getAnnotation(type, annotationFullyQualifiedName);
  }

  public Optional<Annotation> getAnnotation(Method method, String annotationFullyQualifiedName) {
    return ReflectionFunctions.getAnnotation(method, annotationFullyQualifiedName);
  }

  public Optional<Annotation> getAnnotation(Field field, String annotationFullyQualifiedName) {
    return ReflectionFunctions.getAnnotation(field, annotationFullyQualifiedName);
  }

  public Map<Parameter, Annotation> getArgumentsWithAnnotation(Method method, String annotationFullyQualifiedName) {
    return ReflectionFunctions.getArgumentsWithAnnotation(method, annotationFullyQualifiedName);
  }

  public Optional<Object> getAnnotationFieldValue(Annotation annotation, String fieldName) {
    return ReflectionFunctions.getAnnotationFieldValue(annotation, fieldName);
  }

  /**
   * True as soon as any configured loader can load the name; a failure to build the index is
   * logged and reported as false.
   */
  public boolean isClassAvailable(String fullyQualifiedName) {
    try {
      Reflections_0_9_12_withFixForIssue273 reflections = getReflections();
      for (ClassLoader classLoader : reflections.getConfiguration().getClassLoaders()) {
        if (isClassAvailable(classLoader, fullyQualifiedName)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      MojoLogger.logger.warn("Error while trying to determine whether class is available: " + e.getMessage());
      return false;
    }
  }

  /**
   * If reflect throws, the cache stays null, so the next call tries to build the index again.
   */
  private Reflections_0_9_12_withFixForIssue273 getReflections() throws Exception {
    if (cachedReflections == null) {
      cachedReflections = reflect();
    }

    return cachedReflections;
  }

  /**
   * Only the main and test output directories are indexed, while the class loader spans the full
   * classpaths, so annotation types from dependencies can be loaded even though dependency classes
   * themselves are not scanned.
   */
  private Reflections_0_9_12_withFixForIssue273 reflect() throws Exception {
    List<String> compileSourceOutputs = new ArrayList<>();
    compileSourceOutputs.add(project.getBuild().getOutputDirectory());
    compileSourceOutputs.add(project.getBuild().getTestOutputDirectory());

    URL[] sourceFiles = buildMavenClasspath("sourceFile", compileSourceOutputs);
    URLClassLoader classLoader = createClassLoader();

    Configuration configuration = new ConfigurationBuilder().setUrls(sourceFiles).addClassLoaders(classLoader).setScanners(
            new SubTypesScanner(),
            new TypeAnnotationsScanner(),
            new MethodAnnotationsScanner());
    return new Reflections_0_9_12_withFixForIssue273(configuration);
  }

  /**
   * Returns null when the class cannot be found.
   */
  private Class loadClass(ClassLoader classLoader, String className) {
    try {
      return classLoader.loadClass(className);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private boolean isClassAvailable(ClassLoader classLoader, String className) {
    try {
      classLoader.loadClass(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Turns each path into a file URL; one malformed element fails the whole call with
   * MojoExecutionException. type only labels the sorted debug log lines.
   */
  private URL[] buildMavenClasspath(String type, List<String> classpathElements) throws MojoExecutionException {
    List<URL> projectClasspathList = new ArrayList<>();
    for (String element : classpathElements) {
      try {
        projectClasspathList.add(new File(element).toURI().toURL());
      } catch (MalformedURLException e) {
        throw new MojoExecutionException(element + " is an invalid classpath element", e);
      }
    }

    projectClasspathList.stream()
            .map(URL::toString)
            .sorted()
            .forEach(s -> MojoLogger.logger.debug("Loading " + type + " from " + s));

    return projectClasspathList.toArray(new URL[projectClasspathList.size()]);
  }

  /**
   * Runtime and test classpaths are merged through a HashSet to drop duplicates, so the loader's
   * URL order follows set iteration rather than classpath order.
   */
  private URLClassLoader createClassLoader() throws MojoExecutionException, DependencyResolutionRequiredException {
    URL[] projectClasspath = buildMavenClasspath("classLoader", project.getRuntimeClasspathElements());
    URL[] projectTestClasspath = buildMavenClasspath("classLoader", project.getTestClasspathElements());

    Set<URL> noDuplicateSet = new HashSet<>();
    noDuplicateSet.addAll(Arrays.asList(projectClasspath));
    noDuplicateSet.addAll(Arrays.asList(projectTestClasspath));

    URL[] noDuplicateArray = noDuplicateSet.toArray(new URL[noDuplicateSet.size()]);

    return new URLClassLoader(noDuplicateArray, Thread.currentThread().getContextClassLoader());
  }
}
