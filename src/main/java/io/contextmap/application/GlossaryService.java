/*
 * Turns classes annotated with ContextGlossary into glossary terms. ReflectionService finds the
 * classes, toGlossaryTerm reads each annotation, and terms without a name or a definition are
 * dropped. Any scanning exception logs a warning and returns an empty list.
 */
package io.contextmap.application;

import io.contextmap.annotations.ContextGlossary;
import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.model.GlossaryTerm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class GlossaryService {

    private final ReflectionService reflectionService;

    public GlossaryService(ReflectionService reflectionService) {
        this.reflectionService = reflectionService;
    }

    public List<GlossaryTerm> scan() {
        try {
            String[] classesUsedByGlossaryTerms = new String[]{ContextGlossary.class.getName()};
            Collection<Class<?>> classes = reflectionService.scanForClassesAnnotatedWith(classesUsedByGlossaryTerms);
            return scanClasses(classes);
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for glossary terms");
            return Collections.emptyList();
        }
    }

    private List<GlossaryTerm> scanClasses(Collection<Class<?>> classes) {
        return classes
                .stream()
                .map(this::toGlossaryTerm)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Optional<GlossaryTerm> toGlossaryTerm(Class<?> type) {
        // The name defaults to the class's simple name and is replaced only by a non-empty
        // annotation name, so class CustomerAccount with name "Account" yields "Account".
        GlossaryTerm term = new GlossaryTerm();
        term.name = type.getSimpleName();

        reflectionService.getAnnotation(type, ContextGlossary.class.getName()).ifPresent(annotation -> {
            ContextGlossary contextGlossary = (ContextGlossary) annotation;
            String specificName = contextGlossary.name();
            if (specificName != null && !specificName.isEmpty()) {
                term.name = specificName;
            }
            // The annotation's value is the definition, so an annotated class with an empty value
            // is dropped by the check below.
            term.definition = contextGlossary.value();
            term.aliases = Arrays.asList(contextGlossary.aliases());
        });

        // getSimpleName is empty for anonymous classes, which is how a term can reach this check
        // without a name.
        if (term.name == null || term.name.isEmpty()) {
            return Optional.empty();
        }

        if (term.definition == null || term.definition.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(term);
    }
}
