/*
 * Checks what the entity scan finds in fixture packages copied into a temporary project: which
 * classes become entities, and their fields, base types, interfaces, aggregate-root flags,
 * dependencies on other entities and soft links. entities() runs EntityService over a
 * ReflectionService for the project and keys the results by simple name. The first test goes
 * through the full scan JSON instead.
 */
package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import io.contextmap.model.DomainObject;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityServiceTest {

    private static final String FIXTURES = "io.contextmap.fixtures.";

    @TempDir
    Path dir;

    /**
     * Collectors.toMap throws on a duplicate key, so each fixture package needs distinct simple
     * class names.
     */
    private Map<String, DomainObject> entities(String fixturePackage) throws Exception {
        TestProject p = new TestProject(dir, FIXTURES + fixturePackage);
        return new EntityService(new ReflectionService(p.project)).scan().stream()
                .collect(Collectors.toMap(e -> e.name, Function.identity()));
    }

    @Test
    void entitiesAndAggregateRootsInTheScan() throws Exception {
        JsonNode entities = new TestProject(dir, FIXTURES + "entities").scan().at("/entities");

        assertEquals(2, entities.size());
        for (JsonNode e : entities) {
            boolean basket = e.get("name").asText().equals("Basket");
            assertEquals(basket, e.get("aggregateRoot").asBoolean());
            // Basket, the aggregate root, depends on Customer, while Customer depends on no other
            // entity.
            assertEquals(basket ? "[\"" + FIXTURES + "entities.Customer\"]" : "[]", e.get("dependsOnEntityFullyQualifiedNames").toString());
        }
    }

    @Test
    void documentFieldTypesInTheProjectBecomeEntitiesAndEnumsAreOnlyWalked() throws Exception {
        Map<String, DomainObject> entities = entities("mongo");
        String mongo = FIXTURES + "mongo.";

        // Four entities are expected; enum types reached through fields are walked but never
        // listed as entities.
        assertEquals(List.of("Address", "Carrier", "Parcel", "Shipment"), entities.keySet().stream().sorted().collect(Collectors.toList()));
        // Dependencies follow the order in which types are met, and a nested type appears under
        // its binary name with $.
        assertEquals(List.of(mongo + "Shipment$Address", mongo + "Parcel"), entities.get("Shipment").dependsOnEntityFullyQualifiedNames);
        // A generic field type keeps simple names, so a list of Parcel reads List<Parcel>.
        assertEquals("List<Parcel>", entities.get("Shipment").fields.get(2).type);
        assertEquals(4, entities.get("Shipment").fields.size());
        assertEquals(true, entities.get("Shipment").aggregateRoot);
        assertEquals(false, entities.get("Parcel").aggregateRoot);
    }

    @Test
    void dependenciesIncludeFieldTypesTypeArgumentsBaseClassAndInterfacesThatAreEntities() throws Exception {
        Map<String, DomainObject> entities = entities("hierarchy");
        String hierarchy = FIXTURES + "hierarchy.";
        DomainObject invoice = entities.get("Invoice");

        // Duplicates are kept: two fields of type Line give two entries, followed by the base
        // class Party and the interface Billable.
        assertEquals(List.of(hierarchy + "Line", hierarchy + "Line", hierarchy + "Party", hierarchy + "Billable"),
                invoice.dependsOnEntityFullyQualifiedNames);
        assertEquals(List.of("Party"), invoice.baseTypeNames);
        assertEquals(List.of("Billable"), invoice.implementationTypeNames);
        assertEquals(false, invoice.aggregateRoot);
        // An entity with no base class or interface is expected to have null lists, not empty
        // ones.
        assertNull(entities.get("Line").baseTypeNames);
        assertNull(entities.get("Line").implementationTypeNames);
    }

    @Test
    void softLinksNeedAnEntityClassOrBothEntityNameAndComponent() throws Exception {
        List<String> links = entities("softlinks").get("Order").softDependsOnEntities.stream()
                .map(link -> link.entityName + "@" + link.componentName).collect(Collectors.toList());

        // A link by entity class gives the class's full name with a null component; a link by name
        // needs both entity name and component, and any other link is dropped.
        assertEquals(List.of(FIXTURES + "softlinks.Order@null", "Stock@warehouse", "Payment@payments"), links);
    }
}
