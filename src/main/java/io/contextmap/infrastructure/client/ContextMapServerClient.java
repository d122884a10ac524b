/*
 * Sends a Scan or a single document to the context map server as JSON, and for a scan reads back a
 * ScanResponse. Every public method goes through send. send builds the URL from the custom host or
 * localhost, adds Basic credentials from the username and password parameters, writes the body and
 * checks the status. Only processScan asks for a typed answer; the other methods pass null and get
 * nothing back.
 */
package io.contextmap.infrastructure.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.contextmap.infrastructure.MojoParameters;
import io.contextmap.infrastructure.StringFunctions;
import io.contextmap.model.DecisionRecordDetail;
import io.contextmap.model.DecisionRecordForOverview;
import io.contextmap.model.DiagramDetail;
import io.contextmap.model.FeatureFileDetail;
import io.contextmap.model.ReleaseDetail;
import io.contextmap.model.Scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends JSON over HTTP to the context map server, with Basic auth from the key. An answer outside
 * 2xx throws an IOException that names the status and the path.
 */
public class ContextMapServerClient {

    private static final String DEFAULT_HOST = "http://localhost:8080";

    private final MojoParameters parameters;
    /**
     * This mapper ignores unknown properties, so extra fields in the server's answer do not make a
     * ScanResponse fail to read.
     */
    private final ObjectMapper objectMapper = JacksonConfiguration.createObjectMapper();

    public ContextMapServerClient(MojoParameters parameters) {
        this.parameters = parameters;
    }

    public ScanResponse processScan(Scan scan) throws IOException {
        return send("POST", "/api/scans", scan, ScanResponse.class);
    }

    public void addDecisionRecord(DecisionRecordDetail decisionRecordDetail) throws IOException {
        send("POST", "/api/decision-records", decisionRecordDetail, null);
    }

    public void setDecisionRecordForOverview(DecisionRecordForOverview decisionRecordForOverview) throws IOException {
        send("PUT", "/api/decision-records/overview", decisionRecordForOverview, null);
    }

    public void addDiagram(DiagramDetail diagramDetail) throws IOException {
        send("POST", "/api/diagrams", diagramDetail, null);
    }

    public void addFeatureFile(FeatureFileDetail featureFileDetail) throws IOException {
        send("POST", "/api/feature-files", featureFileDetail, null);
    }

    public void addRelease(ReleaseDetail releaseDetail) throws IOException {
        send("POST", "/api/releases", releaseDetail, null);
    }

    private <T> T send(String method, String path, Object body, Class<T> responseType) throws IOException {
        // A blank or missing custom host falls back to DEFAULT_HOST. A set host is trimmed first,
        // so surrounding spaces never reach the URL.
        String host = StringFunctions.isNotBlank(parameters.getCustomHost()) ? parameters.getCustomHost().trim() : DEFAULT_HOST;
        // Only one trailing slash is cut, so "host/" plus "/api/scans" gives "host/api/scans". A
        // host ending in "//" still keeps one slash before the path.
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        try {
            String credentials = parameters.getUsername() + ":" + parameters.getPassword();
            connection.setRequestMethod(method);
            // The credentials are encoded as UTF-8 before Base64, so names with non-ASCII
            // characters keep their bytes.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Output must be enabled before getOutputStream is called. The body is always written,
            // and a null body goes out as the JSON text null.
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                objectMapper.writeValue(output, body);
            }

            // Closing the output stream above ends the request body before the status is read
            // here.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Server answered " + status + " to " + method + " " + path);
            }
            // For the void methods the stream is opened and closed unread, and null is returned.
            try (InputStream input = connection.getInputStream()) {
                if (responseType == null) {
                    return null;
                }
                // An empty 2xx body, such as a 204, makes readValue throw when a response type is
                // asked for.
                return objectMapper.readValue(input, responseType);
            }
        } finally {
            // Runs on success, on the status IOException and on serialization failures alike.
            connection.disconnect();
        }
    }
}
