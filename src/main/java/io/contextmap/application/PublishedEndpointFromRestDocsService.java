/*
 * Turns REST Docs snippet folders into RestApiEndpoint records. scan requires a
 * target/generated-snippets folder under the base directory and then walks the whole base
 * directory with RestDocFolderVisitor. After a directory's contents are visited, a directory
 * holding http-request.adoc, request-body.adoc and response-body.adoc together becomes one
 * endpoint named after the folder. Method and path come from the request snippet, and each body is
 * parsed as JSON and reduced to a tree of Scanned nodes that keeps structure and value kinds but
 * no values. Endpoints build up in the visitor's list, which scan returns.
 */
package io.contextmap.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.contextmap.infrastructure.MojoLogger;
import io.contextmap.infrastructure.client.JacksonConfiguration;
import io.contextmap.model.RestApiEndpoint;
import io.contextmap.model.json.ScannedAnonymousObjectNode;
import io.contextmap.model.json.ScannedArrayNode;
import io.contextmap.model.json.ScannedBooleanNode;
import io.contextmap.model.json.ScannedJsonNode;
import io.contextmap.model.json.ScannedNullNode;
import io.contextmap.model.json.ScannedNumberNode;
import io.contextmap.model.json.ScannedObjectNode;
import io.contextmap.model.json.ScannedStringNode;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PublishedEndpointFromRestDocsService {

    private static final String snippetsFolder = "target/generated-snippets";
    private static final String filenameHttpRequest = "http-request.adoc";
    private static final String filenameRequestBody = "request-body.adoc";
    private static final String filenameResponseBody = "response-body.adoc";

    /**
     * Scans for published endpoints in generated snippets of restdocs
     *
     * @param baseDir The base directory to scan for snippets
     * @return published endpoints
     */
    public List<RestApiEndpoint> scan(Path baseDir) {

        Path snippetFolderPath = baseDir.resolve(snippetsFolder);
        // Without this folder no walk happens and the result is an empty list.
        if (!snippetFolderPath.toFile().exists()) {
            return Collections.emptyList();
        }

        try {
            RestDocFolderVisitor visitor = new RestDocFolderVisitor();
            // The walk starts at baseDir itself, not at the snippets folder, so any qualifying
            // directory under the base directory is picked up.
            Files.walkFileTree(baseDir, visitor);
            return visitor.getResults();
        } catch (Exception e) {
            MojoLogger.logger.warn("Unable to scan for published endpoint based on rest-docs.");
            MojoLogger.logger.debug("Exception", e);
        }
        return Collections.emptyList();
    }

    private static class RestDocFolderVisitor extends SimpleFileVisitor<Path> {

        /**
         * Filled in walk order by addResult; each scan creates its own visitor.
         */
        private final List<RestApiEndpoint> results = new ArrayList<>();

        public List<RestApiEndpoint> getResults() {
            return results;
        }

        /**
         * Runs after a directory's entries, so a nested endpoint folder is added before its
         * parent; the exc argument, set when listing the directory failed, is not consulted.
         */
        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            if (containsNecessaryFiles(dir)) {
                addResult(dir);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
            try {
                // super.visitFile only returns CONTINUE; any runtime exception is wrapped as
                // IOException so that walkFileTree passes it on to scan.
                return super.visitFile(file, attr);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Every visited directory is tested, including baseDir; a folder missing any one of the
         * three files, such as one without response-body.adoc, yields no endpoint.
         */
        private boolean containsNecessaryFiles(Path folder) {
            return (folder.resolve(filenameHttpRequest)).toFile().exists() &&
                folder.resolve(filenameRequestBody).toFile().exists() &&
                folder.resolve(filenameResponseBody).toFile().exists();
        }

        private void addResult(Path folder) {
            // The steps run in order on one endpoint; a failure in any of them, for instance a
            // request line with no space, drops the whole folder after logging, and the walk
            // continues.
            try {
                RestApiEndpoint endpoint = new RestApiEndpoint();
                // The folder name, e.g. "get-order", becomes the description.
                endpoint.description = folder.getFileName().toString();
                enrichWithHttpRequestData(endpoint, folder);
                enrichWithRequestBody(endpoint, folder);
                enrichWithResponseBody(endpoint, folder);

                results.add(endpoint);
            } catch (Exception e) {
                MojoLogger.logger.warn("Unable to scan for published endpoint at " + folder);
                MojoLogger.logger.debug("Exception", e);
            }
        }

        private void enrichWithRequestBody(RestApiEndpoint endpoint, Path folder) throws Exception {
            Path requestBodyPath = folder.resolve(filenameRequestBody);
            String jsonAsString = getFileContentBetweenHyphens(requestBodyPath);
            // A body snippet with nothing after its hyphen line leaves the matching body field
            // unset.
            if (jsonAsString.isEmpty()) {
                return;
            }
            endpoint.requestBodyJsonNode = convertToScannedJsonNode(jsonAsString);
        }

        private void enrichWithResponseBody(RestApiEndpoint endpoint, Path folder) throws Exception {
            Path responseBodyPath = folder.resolve(filenameResponseBody);
            String jsonAsString = getFileContentBetweenHyphens(responseBodyPath);
            if (jsonAsString.isEmpty()) {
                return;
            }
            endpoint.responseBodyJsonNode = convertToScannedJsonNode(jsonAsString);
        }

        /**
         * A new mapper is built on each call; text that is not valid JSON still yields an
         * endpoint, with an empty ScannedObjectNode as the body.
         */
        private ScannedJsonNode convertToScannedJsonNode(String jsonAsString) {
            try {
                ObjectMapper objectMapper = JacksonConfiguration.createObjectMapper();
                JsonNode jsonNode = objectMapper.readTree(jsonAsString);
                return convertJsonNodeToScannedJsonNode(jsonNode);
            } catch (Exception e) {
                MojoLogger.logger.warn("Unable to read json from rest-doc snippet");
                MojoLogger.logger.debug("Exception", e);
                return new ScannedObjectNode();
            }
        }

        /**
         * Collects every non-blank line after the first line starting with "---", skipping later
         * hyphen lines but not stopping at them, so text after a closing delimiter is included; an
         * empty string means no such line exists.
         */
        private String getFileContentBetweenHyphens(Path file) throws Exception {
            StringBuilder content = new StringBuilder();
            try (LineNumberReader reader =
                     new LineNumberReader(new FileReader(file.toFile()))) {
                String line = reader.readLine();
                boolean isStartHyphensRead = false;
                while (line != null) {
                    if (isStartHyphensRead && !line.startsWith("---")) {
                        // The trimmed copy only decides whether the line is blank; the original
                        // line is appended, keeping its indentation.
                        String cleanLine = line.trim().replace("\r", "").replace("\n", "");
                        if (!cleanLine.isEmpty()) {
                            content.append(line).append("\n");
                        }
                    }
                    if (line.startsWith("---")) {
                        isStartHyphensRead = true;
                    }

                    line = reader.readLine();
                }
            }
            return content.toString();
        }

        /**
         * Reads only the first line after the first "---" line: for "[source,http]", "----", "GET
         * /orders/1 HTTP/1.1" it sets requestMethod "GET" and path "/orders/1", then stops
         * reading.
         */
        private void enrichWithHttpRequestData(RestApiEndpoint endpoint, Path folder) throws Exception {
            Path httpRequestPath = folder.resolve(filenameHttpRequest);
            try (LineNumberReader reader =
                     new LineNumberReader(new FileReader(httpRequestPath.toFile()))) {
                String line = reader.readLine();
                boolean isStartHyphensRead = false;
                boolean isPathRead = false;
                while (line != null && !isPathRead) {
                    if (isStartHyphensRead) {
                        isPathRead = true;
                        String[] parts = line.split(" ");
                        endpoint.requestMethod = parts[0];
                        endpoint.path = parts[1];
                    }
                    if (line.startsWith("---")) {
                        isStartHyphensRead = true;
                    }

                    line = reader.readLine();
                }
            }
        }
    }

    /**
     * Maps each Jackson node to a shape node by recursion: objects keep every field name with its
     * converted value, while arrays keep only the shape of their first element, so
     * [{"a":1},{"b":true}] becomes an array of an object with a number field "a"; an empty array
     * gets no element.
     */
    private static ScannedJsonNode convertJsonNodeToScannedJsonNode(JsonNode jsonNode) {
        if (jsonNode instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) jsonNode;
            ScannedArrayNode scannedArrayNode = new ScannedArrayNode();
            if (!arrayNode.isEmpty()) {
                JsonNode element = arrayNode.get(0);
                scannedArrayNode.setElement(convertJsonNodeToScannedJsonNode(element));
            }

            return scannedArrayNode;
        } else if (jsonNode instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) jsonNode;
            ScannedObjectNode scannedObjectNode = new ScannedObjectNode();
            if (!objectNode.isEmpty()) {
                Iterator<String> iter = objectNode.fieldNames();
                while (iter.hasNext()) {
                    String fieldName = iter.next();
                    JsonNode valueNode = objectNode.get(fieldName);

                    scannedObjectNode.addProperty(fieldName, convertJsonNodeToScannedJsonNode(valueNode));
                }
            }

            return scannedObjectNode;
        } else if (jsonNode instanceof NumericNode) {
            return new ScannedNumberNode();
        } else if (jsonNode instanceof NullNode) {
            return new ScannedNullNode();
        } else if (jsonNode instanceof MissingNode) {
            return new ScannedAnonymousObjectNode();
        } else if (jsonNode instanceof BooleanNode) {
            return new ScannedBooleanNode();
        } else if (jsonNode instanceof TextNode) {
            return new ScannedStringNode();
        } else if (jsonNode instanceof POJONode) {
            return new ScannedAnonymousObjectNode();
        } else if (jsonNode instanceof BinaryNode) {
            return new ScannedAnonymousObjectNode();
        }
        return new ScannedAnonymousObjectNode();
    }
}
