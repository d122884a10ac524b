package io.contextmap.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import io.contextmap.TestProject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.maven.model.CiManagement;
import org.apache.maven.model.Developer;
import org.apache.maven.model.IssueManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Scm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentIdentityTest {

    @TempDir
    Path dir;

    /**
     * Takes file names and contents in alternating pairs and writes each pair into target/classes;
     * an odd count fails with an index error on files[i + 1].
     */
    private TestProject project(String name, String... files) throws Exception {
        TestProject p = new TestProject(dir.resolve(name));
        for (int i = 0; i < files.length; i += 2) {
            p.write("target/classes/" + files[i], files[i + 1]);
        }
        return p;
    }

    @Test
    void identityFromConfigurationFilesInOrderThenPom() throws Exception {
        // The first non-blank value wins across bootstrap.properties, bootstrap.yml,
        // application.properties and application.yaml in that order. So the name is billing, not
        // late, and the system name is shop, not other; aliases "a, b,,c" become a, b, c.
        TestProject p = project("a",
                "bootstrap.properties", "contextmap.scan.component-name=\nspring.application.name=\n",
                "bootstrap.yml", "contextmap:\n  scan:\n    component-aliases: 'a, b,,c'\n    system-name: shop\n",
                "application.properties", "spring.application.name=billing-app\ncontextmap.scan.component-name=billing\n"
                        + "contextmap.scan.system-name=other\ncontextmap.scan.component-type=GATEWAY\n",
                "application.yaml", "contextmap:\n  scan:\n    component-name: late\n");
        Model model = p.project.getModel();
        model.setDescription("Bills customers");
        Developer developer = new Developer();
        developer.setName("Team A");
        developer.setEmail("a@example.io");
        developer.setOrganization("Org");
        model.addDeveloper(developer);
        model.setUrl("https://docs.example.io");
        IssueManagement issues = new IssueManagement();
        issues.setUrl("https://issues.example.io");
        model.setIssueManagement(issues);
        CiManagement ci = new CiManagement();
        ci.setUrl("https://ci.example.io");
        model.setCiManagement(ci);
        Scm scm = new Scm();
        scm.setUrl("https://scm.example.io");
        model.setScm(scm);
        // The pom holds every tag whose model value is expected to be kept; the next test shows a
        // value without a pom tag being dropped.
        p.write("pom.xml", "<project><description>B</description><developers><developer></developer></developers>"
                + "<url>u</url><issueManagement></issueManagement><ciManagement></ciManagement><scm></scm></project>");

        JsonNode c = p.scan().at("/scannedComponent");

        assertEquals("billing", c.at("/name").asText());
        assertEquals("[\"a\",\"b\",\"c\"]", c.at("/aliases").toString());
        assertEquals("shop", c.at("/systemName").asText());
        assertEquals("GATEWAY", c.at("/type").asText());
        // moduleName stays null when no multi-module component name is set.
        assertTrue(c.at("/moduleName").isNull());
        assertEquals("Bills customers|Team A|a@example.io|Org|https://docs.example.io|https://issues.example.io|https://ci.example.io|https://scm.example.io",
                String.join("|", c.at("/domainVisionStatement").asText(), c.at("/team").asText(), c.at("/teamMail").asText(),
                        c.at("/organization").asText(), c.at("/urlDocumentation").asText(),
                        c.at("/urlIssueManagement").asText(), c.at("/urlBuildPipeline").asText(), c.at("/urlVersionControl").asText()));
    }

    @Test
    void withoutFilesPomNameAndSystemNameParameterApplyAndUntaggedPomValuesAreDropped() throws Exception {
        TestProject p = project("a");
        p.parameters.setSystemName("shop");
        p.project.getModel().setDescription("Maven default");
        // The pom has no description tag, so that value is dropped; this url is also expected to
        // be dropped even though the pom has a url tag.
        p.project.getModel().setUrl("https://spring.io/projects/spring-boot/");
        p.write("pom.xml", "<project><url>u</url></project>");
        TestProject.LOG.clear();

        JsonNode c = p.scan().at("/scannedComponent");

        // Without configuration files, the name falls back to the pom name and the system name to
        // the parameter.
        assertEquals("orders", c.at("/name").asText());
        assertEquals("shop", c.at("/systemName").asText());
        assertTrue(c.at("/aliases").isNull());
        assertTrue(c.at("/domainVisionStatement").isNull());
        assertTrue(c.at("/urlDocumentation").isNull());
        assertTrue(TestProject.LOG.contains("INFO No configuration properties or yaml files were found."));
    }

    @Test
    void unknownComponentTypeIsLoggedAndSkipped() throws Exception {
        // Lower-case "gateway" matches no supported value, so the type match is case-sensitive.
        String wrongType = "contextmap.scan.component-type=gateway\n";
        TestProject onlyWrong = project("a", "bootstrap.properties", wrongType);
        TestProject thenYaml = project("b", "bootstrap.properties", wrongType,
                "application.yml", "contextmap:\n  scan:\n    component-type: GATEWAY\n");
        TestProject.LOG.clear();

        // With no valid type anywhere, MICROSERVICE applies, and the error lists the supported
        // values.
        assertEquals("MICROSERVICE", onlyWrong.scan().at("/scannedComponent/type").asText());
        assertTrue(TestProject.LOG.contains("ERROR Unable to map provided component-type \"gateway\" to any of the supported values: MICROSERVICE, GATEWAY"),
                TestProject.LOG.toString());
        // The invalid bootstrap value is skipped, and the valid yaml value that comes later in the
        // order is used.
        assertEquals("GATEWAY", thenYaml.scan().at("/scannedComponent/type").asText());
    }

    @Test
    void multiModuleComponentTakesSharedNameAndKeepsModuleName() throws Exception {
        TestProject p = project("a", "application.yml", "spring:\n  application:\n    name: billing\n");
        // With a shared component name, the scan takes it as the name and moves the spring
        // application name into moduleName.
        p.parameters.setMultiModuleComponentName("shop");
        p.parameters.setRootModule(true);
        TestProject.LOG.clear();

        JsonNode c = p.scan().at("/scannedComponent");

        assertEquals("shop", c.at("/name").asText());
        assertEquals("billing", c.at("/moduleName").asText());
        assertTrue(c.at("/rootModule").asBoolean());
        assertTrue(TestProject.LOG.contains("INFO Found root module"));
    }

    @Test
    void loadBalancedGatewayRoutesBecomeSubscribedEndpoints() throws Exception {
        TestProject properties = project("a", "application.properties",
                "spring.cloud.gateway.routes[0].uri=lb://billing/\nspring.cloud.gateway.routes[0].id=lb://id\n"
                        + "spring.cloud.gateway.routes[1].uri=http://plain\n");
        TestProject yaml = project("b",
                "bootstrap.yml", "spring:\n  cloud:\n    gateway:\n      routes:\n        r1:\n          uri: lb://map\n",
                "application.yml", "spring:\n  cloud:\n    gateway:\n      routes:\n        - id: s\n          uri: LB://stock\n"
                        + "        - uri: https://x\n        - uri: lb://pay//\n");

        assertEquals(List.of("GET billing/ false"), endpoints(properties));
        assertEquals(List.of("GET stock/ false", "GET pay// false"), endpoints(yaml));
    }

    /**
     * Formats each endpoint as its method, then the component name joined directly to the path,
     * then the actual flag.
     */
    private List<String> endpoints(TestProject p) throws Exception {
        List<String> endpoints = new ArrayList<>();
        for (JsonNode e : p.scan().at("/subscribedEndpoints")) {
            endpoints.add(e.get("requestMethod").asText() + " " + e.get("componentName").asText() + e.get("path").asText() + " " + e.get("actual").asBoolean());
        }
        return endpoints;
    }
}
