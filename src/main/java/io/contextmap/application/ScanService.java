/*
 * Builds a snapshot of a Maven project and delivers it to the contextmap server. Configuration,
 * version control, reflection-based, file-based and build-based scanners each fill parts of one
 * Scan object, in a fixed order. The Scan is then written as indented JSON beside the build output
 * directory and posted through ContextMapServerClient. The server's response lists the decision
 * records, diagrams, feature files and releases it wants, and only those are uploaded in detail.
 * State kept in fields from earlier steps connects the scan phase to the later uploads.
 */
package io.contextmap.application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.contextmap.domain.resource.ConfigurationResource;
import io.contextmap.infrastructure.CollectionUtils;
import io.contextmap.infrastructure.MojoParameters;
import io.contextmap.infrastructure.client.ContextMapServerClient;
import io.contextmap.infrastructure.client.JacksonConfiguration;
import io.contextmap.infrastructure.client.ScanResponse;
import io.contextmap.model.ComponentType;
import io.contextmap.model.DecisionRecordDetail;
import io.contextmap.model.DecisionRecordForOverview;
import io.contextmap.model.DecisionRecordOverview;
import io.contextmap.model.DiagramDetail;
import io.contextmap.model.DiagramOverview;
import io.contextmap.model.FeatureFileDetail;
import io.contextmap.model.FeatureFileOverview;
import io.contextmap.model.ReleaseDetail;
import io.contextmap.model.ReleaseOverview;
import io.contextmap.model.RestApiEndpoint;
import io.contextmap.model.RestApiInfo;
import io.contextmap.model.Scan;
import io.contextmap.model.ScanExecution;
import io.contextmap.model.ScannedComponent;
import io.contextmap.scanner.versioncontrol.VersionControlScan;
import io.contextmap.scanner.versioncontrol.model.Tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;

import static io.contextmap.infrastructure.MojoLogger.logger;

public class ScanService {

    /**
     * Turns tag timestamps into year-month-day plus 24-hour time text for both release overviews
     * and release details. It is a shared static SimpleDateFormat, so it is only used from the
     * sequential streams in this class.
     */
    private static final SimpleDateFormat releaseDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final MavenProject project;
    private final PluginDescriptor plugin;

    private final ResourceService resourceService;
    private final VersionControlService versionControlService;
    private final EntityService entityService;
    private final ActorService actorService;
    private final CapabilityService capabilityService;
    private final PublishedEndpointService publishedEndpointService;
    private final SubscribedEndpointService subscribedEndpointService;
    private final RestApiInfoService restApiInfoService;
    private final TechRadarService techRadarService;
    private final DecisionRecordService decisionRecordService;
    private final DiagramService diagramService;
    private final FeatureFileService featureFileService;
    private final GlossaryService glossaryService;
    private final ExemplarService exemplarService;
    private final LanguageService languageService;
    private final TechnologyStackService technologyStackService;

    private final ContextMapServerClient client;
    private final MojoParameters parameters;
    private final ReflectionService reflectionService;

    /**
     * Set by scanConfiguration and read later by scanCapabilities and scanSubscribedEndpoints, so
     * those steps need configuration to have been scanned first.
     */
    private ConfigurationResource configResource;
    /**
     * Filled by scanVersionControl and read again by sendReleases. That lets release details get
     * each tag's commits without reading version control a second time.
     */
    private List<Tag> tagCache;
    /**
     * Configured file name of the decision record the server should show as the overview. It is
     * copied from the configuration during scanConfiguration.
     */
    private String decisionRecordFilenameForOverview;

    /**
     * Only wires the collaborators; no scanning happens until scan() is called. A single
     * ReflectionService is shared by every reflection-based scanner. ExemplarService also reuses
     * the same VersionControlService instance.
     */
    public ScanService(MavenProject project, PluginDescriptor plugin, MojoParameters parameters) {
        this.project = project;
        this.plugin = plugin;
        this.parameters = parameters;

        this.client = new ContextMapServerClient(parameters);

        this.resourceService = new ResourceService(parameters);
        this.versionControlService = new VersionControlService();
        this.decisionRecordService = new DecisionRecordService();
        this.diagramService = new DiagramService();
        this.featureFileService = new FeatureFileService();
        this.languageService = new LanguageService(project);
        this.technologyStackService = new TechnologyStackService(project);
        this.techRadarService = new TechRadarService(parameters);

        this.reflectionService = new ReflectionService(project);
        this.entityService = new EntityService(reflectionService);
        this.actorService = new ActorService(reflectionService);
        this.capabilityService = new CapabilityService(parameters, reflectionService);
        this.glossaryService = new GlossaryService(reflectionService);
        this.exemplarService = new ExemplarService(reflectionService, versionControlService);
        this.publishedEndpointService = new PublishedEndpointService(reflectionService);
        this.subscribedEndpointService = new SubscribedEndpointService(reflectionService);
        this.restApiInfoService = new RestApiInfoService(reflectionService);
    }

    /**
     * Configuration is scanned first because later steps read configResource from it. The local
     * JSON copy is written before sending, so it exists even when the server call fails.
     */
    public void scan() {
        Scan scan = initializeScan();

        scanConfiguration(scan);
        scanVersionControl(scan);
        scanEntities(scan);
        scanGlossaryTerms(scan);
        scanExemplars(scan);
        scanDecisionRecords(scan);
        scanDiagrams(scan);
        scanFeatureFiles(scan);
        scanRestApiInfo(scan);
        scanPublishedEndpoints(scan);
        scanSubscribedEndpoints(scan);
        scanBytesOfCode(scan);
        scanTechStack(scan);
        scanActors(scan);
        scanCapabilities(scan);
        scanTechRadar(scan);

        saveLocalCopyAsJson(scan);

        Optional<ScanResponse> optResponse = sendScan(scan);

        // Runs only when the server returned a response. Each upload handles its own null request
        // list, and most per-item failures are logged without stopping the loop.
        optResponse.ifPresent(response -> {
            sendDecisionRecordDetails(response.componentId, response.parentComponentId, scan.decisionRecordOverviews, response.decisionRecordsToSend);
            sendDiagramDetails(response.componentId, response.parentComponentId, scan.diagramOverviews, response.diagramsToSend);
            sendFeatureFileDetails(response.componentId, response.parentComponentId, scan.featureFileOverviews, response.featureFilesToSend);
            sendReleases(response.componentId, response.parentComponentId, response.releasesToSend);
        });
    }

    /**
     * Creates the empty execution record and component up front, so every scan step can assign
     * fields directly without null checks. The plugin name is built as groupId:artifactId.
     */
    private Scan initializeScan() {
        Scan scan = new Scan();
        scan.execution = new ScanExecution();
        scan.scannedComponent = new ScannedComponent();
        scan.scannedComponent.version = project.getVersion();
        scan.pluginVersion = plugin.getVersion();
        scan.pluginName = plugin.getGroupId() + ":" + plugin.getArtifactId();
        return scan;
    }

    /**
     * Marks both commit log and releases as scanned from a single version-control read. Releases
     * get only name and creation time here, while their commits are kept in tagCache for
     * sendReleases.
     */
    private void scanVersionControl(Scan scan) {
        VersionControlScan versionControlScan = versionControlService.scan();
        scan.execution.scannedCommitLog = true;
        scan.commitDetails = CollectionUtils.nullSafeList(versionControlScan.commitDetailList);
        scan.scannedComponent.recentCommits = CollectionUtils.nullSafeList(versionControlScan.commitOverviewList);

        scan.execution.scannedReleases = true;
        tagCache = CollectionUtils.nullSafeList(versionControlScan.tagList);
        scan.releaseOverviews = tagCache.stream().map(tag -> {
            ReleaseOverview ro = new ReleaseOverview();
            ro.name = tag.name;
            // A tag without a creation time gets a null createdOn rather than a formatted string.
            ro.createdOn = tag.createdOn == null ? null : releaseDateTimeFormatter.format(tag.createdOn);
            return ro;
        }).collect(Collectors.toList());
    }

    /**
     * Copies identity, team and link settings from the configuration resource into the scanned
     * component. The configuration itself is kept in configResource for later steps.
     */
    private void scanConfiguration(Scan scan) {
        this.configResource = resourceService.scanConfiguration(project);

        scan.execution.scannedProperties = true;
        scan.execution.scannedSystem = true;
        scan.scannedComponent.name = configResource.getName();
        scan.scannedComponent.type = scanComponentType(configResource);
        scan.scannedComponent.aliases = scanAliases(configResource);
        scan.scannedComponent.domainVisionStatement = configResource.getDomainVisionStatement();
        scan.scannedComponent.team = configResource.getTeam();
        scan.scannedComponent.organization = configResource.getOrganization();
        scan.scannedComponent.teamMail = configResource.getTeamMail();
        scan.scannedComponent.systemName = configResource.getSystemName();
        scan.scannedComponent.urlBuildPipeline = configResource.getUrlBuildPipeline();
        scan.scannedComponent.urlDocumentation = configResource.getUrlDocumentation();
        scan.scannedComponent.urlIssueManagement = configResource.getUrlIssueManagement();
        scan.scannedComponent.urlVersionControl = configResource.getUrlVersionControl();

        decisionRecordFilenameForOverview = configResource.getDecisionRecordFilenameForOverview();

        if (scan.scannedComponent.urlVersionControl == null || scan.scannedComponent.urlVersionControl.isEmpty()) {
            // Unless configured, derived from the git remote origin and converted to an http form;
            // stays null when there is no remote.
            scan.scannedComponent.urlVersionControl = versionControlService.getRemoteOriginUrl().map(versionControlService::gitUrlToHttp).orElse(null);
        }

        // In a multi-module build, the module's configured name moves to moduleName and the shared
        // multi-module component name takes its place. For example, a configured name "orders-api"
        // ends up as moduleName, while name becomes parameters.getMultiModuleComponentName().
        if (parameters.isMultiModuleProject()) {
            scan.scannedComponent.moduleName = scan.scannedComponent.name;
            scan.scannedComponent.name = parameters.getMultiModuleComponentName();
            scan.scannedComponent.rootModule = parameters.isRootModule();
            if (parameters.isRootModule()) {
                logger.info("Found root module");
            }
        }

    }

    /**
     * Returns null when no aliases are configured or the setting is empty. Otherwise the value is
     * split on commas, trimmed, and blank entries are dropped. For example, " a, ,b " gives [a,
     * b], and "," gives an empty list.
     */
    private List<String> scanAliases(ConfigurationResource configResource) {
        String aliases = configResource.getAliases();
        if (aliases == null || aliases.isEmpty()) {
            return null;
        } else {
            return Arrays.stream(aliases.split(","))
                    .map(String::trim)
                    .filter(alias -> alias.length() > 0)
                    .collect(Collectors.toList());
        }
    }

    /**
     * An explicitly configured type always wins. Otherwise the component counts as a gateway when
     * the Spring Cloud Gateway auto-configuration class can be found through reflectionService,
     * and as a microservice in every other case.
     */
    private ComponentType scanComponentType(ConfigurationResource configResource) {
        ComponentType hardcodedType = configResource.getComponentType();
        if (hardcodedType != null)
            return hardcodedType;
        final String springCloudGateway = "org.springframework.cloud.gateway.config.GatewayAutoConfiguration";
        if (reflectionService.isClassAvailable(springCloudGateway)) {
            return ComponentType.GATEWAY;
        }
        return ComponentType.MICROSERVICE;
    }

    /**
     * Like the other scan steps, it sets the execution flag before calling the service. The logged
     * count needs the service to return a non-null list.
     */
    private void scanEntities(Scan scan) {
        logger.info("Scanning for entities");
        scan.execution.scannedEntities = true;
        scan.entities = entityService.scan();
        logger.info("Found " + scan.entities.size() + " entities");
    }

    private void scanTechRadar(Scan scan) {
        logger.info("Scanning for tech-radar");
        scan.execution.scannedTechRadarEntries = true;
        scan.techRadarEntries = techRadarService.scan();
        logger.info("Found " + scan.techRadarEntries.size() + " tech-radar entries");
    }

    private void scanActors(Scan scan) {
        logger.info("Scanning for actors");
        scan.execution.scannedActors = true;
        scan.actors = actorService.scan();
        logger.info("Found " + scan.actors.size() + " actors");
    }

    private void scanCapabilities(Scan scan) {
        logger.info("Scanning for capabilities");
        scan.execution.scannedCapabilities = true;
        // Reads configResource, so it needs scanConfiguration to have run earlier in scan().
        scan.capabilities = capabilityService.scan(configResource);
        logger.info("Found " + scan.capabilities.size() + " capabilities");
    }

    private void scanGlossaryTerms(Scan scan) {
        logger.info("Scanning for glossary terms");
        scan.execution.scannedGlossary = true;
        scan.glossaryTerms = glossaryService.scan();
        logger.info("Found " + scan.glossaryTerms.size() + " glossary terms");
    }

    private void scanExemplars(Scan scan) {
        logger.info("Scanning for exemplars");
        scan.execution.scannedExemplars = true;
        scan.exemplars = exemplarService.scan(project);
        logger.info("Found " + scan.exemplars.size() + " exemplars");
    }

    /**
     * Unlike the other steps, this one sets no execution flag. When the service finds nothing,
     * scan.restApiInfo is left as it was.
     */
    private void scanRestApiInfo(Scan scan) {
        logger.info("Scanning for rest api info");
        Optional<RestApiInfo> restApiInfo = restApiInfoService.scan();
        restApiInfo.ifPresent(info -> scan.restApiInfo = info);
        if (scan.restApiInfo == null) {
            logger.info("Could not find rest api info");
        } else {
            logger.info("Found rest api info");
        }
    }

    private void scanPublishedEndpoints(Scan scan) {
        Path baseDir = project.getBasedir().toPath();
        logger.info("Scanning for published endpoints");
        scan.execution.scannedRestApi = true;
        // Endpoint groups are found relative to the project base directory.
        scan.publishedEndpointGroups = publishedEndpointService.scan(baseDir);
        logger.info("Found " + scan.publishedEndpointGroups.size() + " published endpoint groups");
    }

    private void scanBytesOfCode(Scan scan) {
        logger.info("Scanning bytes of code");
        scan.execution.scannedBytesOfCode = true;
        // Stores byte counts per language on the component; the logged number is the count of
        // languages, not bytes.
        scan.scannedComponent.bytesOfCodes = languageService.getBytesOfCodePerLanguage();
        logger.info("Found " + scan.scannedComponent.bytesOfCodes.size() + " languages");
    }

    private void scanTechStack(Scan scan) {
        logger.info("Scanning techstack");
        scan.execution.scannedTechnologies = true;
        scan.scannedComponent.technologies = technologyStackService.scan();
        logger.info("Found " + scan.scannedComponent.technologies.size() + " technologies");
    }

    /**
     * Subscribed endpoints found in code are combined with the gateway routes from the
     * configuration. Each route is turned into an anonymous endpoint and appended to the list.
     */
    private void scanSubscribedEndpoints(Scan scan) {
        logger.info("Scanning for subscribed endpoints");
        scan.execution.scannedSubscribedEndpoints = true;
        scan.subscribedEndpoints = subscribedEndpointService.scan();
        List<RestApiEndpoint> routeEndpoints = configResource.getGatewayRoutes().stream()
                .map(subscribedEndpointService::createAnonymousEndpoint)
                .collect(Collectors.toList());
        if (!routeEndpoints.isEmpty()) {
            logger.info("Including gateway routes as subscribed endpoints");
            // The service may return null. A list is created only when there are routes to add;
            // with no routes, the count logged at the end still needs a non-null list from the
            // service.
            if (scan.subscribedEndpoints == null) {
                scan.subscribedEndpoints = new ArrayList<>();
            }
            scan.subscribedEndpoints.addAll(routeEndpoints);
        }
        logger.info("Found " + scan.subscribedEndpoints.size() + " subscribed endpoints");
    }

    /**
     * Collects only overviews here; their content hashes are later matched against the server's
     * requests in sendDecisionRecordDetails.
     */
    private void scanDecisionRecords(Scan scan) {
        Path baseDir = project.getBasedir().toPath();
        logger.info("Scanning for architecture decision records in " + baseDir);
        scan.execution.scannedDecisionRecords = true;
        scan.decisionRecordOverviews = decisionRecordService.scan(baseDir);
        logger.info("Found " + scan.decisionRecordOverviews.size() + " decision records");
    }

    /**
     * Diagram overviews found here are matched by content hash in sendDiagramDetails.
     */
    private void scanDiagrams(Scan scan) {
        Path baseDir = project.getBasedir().toPath();
        logger.info("Scanning for diagrams in " + baseDir);
        scan.execution.scannedDiagrams = true;
        scan.diagramOverviews = diagramService.scan(baseDir);
        logger.info("Found " + scan.diagramOverviews.size() + " diagrams");
    }

    /**
     * Feature file overviews found here are matched by content hash in sendFeatureFileDetails.
     */
    private void scanFeatureFiles(Scan scan) {
        Path baseDir = project.getBasedir().toPath();
        logger.info("Scanning for feature files in " + baseDir);
        scan.execution.scannedFeatureFiles = true;
        scan.featureFileOverviews = featureFileService.scan(baseDir);
        logger.info("Found " + scan.featureFileOverviews.size() + " feature files");
    }

    /**
     * A null response and any exception both become an empty Optional. In either case scan() skips
     * all detail uploads.
     */
    private Optional<ScanResponse> sendScan(Scan scan) {
        try {
            logger.info("Sending scan for processing");
            return Optional.ofNullable(client.processScan(scan));
        } catch (Exception e) {
            logger.error("Sending failed", e);
            return Optional.empty();
        }
    }

    /**
     * resolveSibling puts the file next to the build output directory, which is target when Maven
     * uses its default target/classes. A project "shop" at version "1.0" gives
     * contextmap_shop-1.0.json. Any failure only logs a warning, without the exception.
     */
    private void saveLocalCopyAsJson(Scan scan) {
        try {
            Path outputDirectory = Paths.get(project.getBuild().getOutputDirectory());
            String outputFileName = "contextmap_" + project.getName() + "-" + project.getVersion() + ".json";
            Path outputFile = outputDirectory.resolveSibling(outputFileName);

            ObjectMapper objectMapper = JacksonConfiguration.createObjectMapper();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

            byte[] data = objectMapper.writeValueAsBytes(scan);
            Files.write(outputFile, data);
            logger.info("Saved local copy as " + outputFile.toFile().getAbsolutePath());
        } catch (Exception e) {
            logger.warn("Unable to save local copy of json, will be skipped");
        }
    }

    /**
     * Null means the server wants no releases. Otherwise each cached tag whose name the server
     * requested is sent as its own ReleaseDetail. Requested names with no matching tag are skipped
     * silently, and one failed send does not stop the rest.
     */
    private void sendReleases(String componentId, String parentComponentId, List<ReleaseOverview> requestedReleases) {
        if (requestedReleases == null) {
            logger.info("Server requested no releases");
            return;
        }

        Set<String> requestedTagNames = requestedReleases.stream().map(ro -> ro.name).collect(Collectors.toSet());
        tagCache.stream()
                .filter(tag -> requestedTagNames.contains(tag.name))
                .forEach(tag -> {
                    try {
                        ReleaseDetail releaseDetail = new ReleaseDetail();
                        releaseDetail.componentId = componentId;
                        releaseDetail.parentComponentId = parentComponentId;
                        releaseDetail.name = tag.name;
                        releaseDetail.createdOn = tag.createdOn == null ? null : releaseDateTimeFormatter.format(tag.createdOn);
                        releaseDetail.commitDetails = tag.commits;

                        logger.info("Sending details of release " + tag.name + " requested by server");
                        client.addRelease(releaseDetail);
                    } catch (Exception e) {
                        logger.error("Unable to send release", e);
                    }
                });
    }

    /**
     * Each requested overview is matched to a scanned one by content hash, then turned into a
     * detail; an empty Optional from the service drops that file. An unmatched hash throws outside
     * the per-item try. Because streams work element by element, earlier files are already sent,
     * and the exception leaves scan() without reaching the remaining uploads.
     */
    private void sendFeatureFileDetails(String componentId, String parentComponentId, List<FeatureFileOverview> scannedOverviews, List<FeatureFileOverview> requestedOverviews) {
        if (requestedOverviews == null) {
            logger.info("Server requested no feature file details");
            return;
        }

        requestedOverviews.stream()
                .map(requestedFF -> scannedOverviews.stream()
                        .filter(ff -> ff.contentHash.equals(requestedFF.contentHash))
                        .findFirst().orElseThrow(() -> new RuntimeException("Requested FeatureFile not found!?"))
                )
                .map(scannedFF -> featureFileService.createFeatureFileDetail(componentId, parentComponentId, scannedFF))
                .filter(Optional::isPresent)
                .forEach(ffDetailOptional -> {
                    try {
                        FeatureFileDetail ffDetail = ffDetailOptional.get();

                        logger.info("Sending details of feature file " + ffDetail.name + " requested by server");
                        client.addFeatureFile(ffDetail);
                    } catch (Exception e) {
                        logger.error("Unable to send feature file", e);
                    }
                });
    }

    /**
     * Follows the same matching rules as the feature files: match by content hash, drop empty
     * details, and an unmatched hash throws and ends the remaining uploads.
     */
    private void sendDiagramDetails(String componentId, String parentComponentId, List<DiagramOverview> scannedOverviews, List<DiagramOverview> requestedOverviews) {
        if (requestedOverviews == null) {
            logger.info("Server requested no diagram details");
            return;
        }

        requestedOverviews.stream()
                .map(requestedDiagram -> scannedOverviews.stream()
                        .filter(diagram -> diagram.contentHash.equals(requestedDiagram.contentHash))
                        .findFirst().orElseThrow(() -> new RuntimeException("Requested diagram not found!?"))
                )
                .map(scannedDiagram -> diagramService.createDiagramDetail(componentId, parentComponentId, scannedDiagram))
                .filter(Optional::isPresent)
                .forEach(diagramDetailOptional -> {
                    try {
                        DiagramDetail diagramDetail = diagramDetailOptional.get();

                        logger.info("Sending details of diagram " + diagramDetail.name + " requested by server");
                        client.addDiagram(diagramDetail);
                    } catch (Exception e) {
                        logger.error("Unable to send diagram", e);
                    }
                });
    }

    /**
     * With a configured file name, the first scanned record whose name matches it (ignoring case)
     * provides the content hash. When nothing matches, the hash is null and is still sent. With no
     * configured name, a null hash is sent explicitly to clear the overview. Any failure is only
     * logged.
     */
    private void setDecisionRecordForOverview(String componentId, String parentComponentId, List<DecisionRecordOverview> scannedOverviews) {
        try {
            if (decisionRecordFilenameForOverview != null && !decisionRecordFilenameForOverview.isEmpty()) {
                String contentHash = scannedOverviews.stream()
                        .filter(scannedOverview -> scannedOverview.name.equalsIgnoreCase(decisionRecordFilenameForOverview))
                        .findFirst()
                        .map(scannedOverview -> scannedOverview.contentHash)
                        .orElse(null);

                logger.info("Setting decision record for overview (hash: " + contentHash + ")");
                DecisionRecordForOverview adrDetail = new DecisionRecordForOverview();
                adrDetail.contentHash = contentHash;
                adrDetail.componentId = componentId;
                adrDetail.parentComponentId = parentComponentId;
                client.setDecisionRecordForOverview(adrDetail);
            } else {
                logger.info("Clearing decision record for overview");
                DecisionRecordForOverview adrDetail = new DecisionRecordForOverview();
                adrDetail.contentHash = null;
                adrDetail.componentId = componentId;
                adrDetail.parentComponentId = parentComponentId;
                client.setDecisionRecordForOverview(adrDetail);
            }
        } catch (Exception e) {
            logger.error("Unable to set decision record for overview", e);
        }
    }

    /**
     * The overview record is set in both branches, and in the second only after the requested
     * details have been uploaded. If a requested hash has no scanned match, the exception skips
     * the call at the end.
     */
    private void sendDecisionRecordDetails(String componentId, String parentComponentId, List<DecisionRecordOverview> scannedOverviews, List<DecisionRecordOverview> requestedOverviews) {
        if (requestedOverviews == null) {
            logger.info("Server requested no decision records details");
            setDecisionRecordForOverview(componentId, parentComponentId, scannedOverviews);
            return;
        }

        requestedOverviews.stream()
                .map(requestedADR -> scannedOverviews.stream()
                        .filter(adr -> adr.contentHash.equals(requestedADR.contentHash))
                        .findFirst().orElseThrow(() -> new RuntimeException("Requested ADR not found!?"))
                )
                .map(scannedADR -> decisionRecordService.createDecisionRecordDetail(componentId, parentComponentId, scannedADR))
                .filter(Optional::isPresent)
                .forEach(adrDetailOptional -> {
                    try {
                        DecisionRecordDetail adrDetail = adrDetailOptional.get();

                        logger.info("Sending details of decision record " + adrDetail.name + " requested by server");
                        client.addDecisionRecord(adrDetail);
                    } catch (Exception e) {
                        logger.error("Unable to send decision record", e);
                    }
                });
        setDecisionRecordForOverview(componentId, parentComponentId, scannedOverviews);
    }

}
