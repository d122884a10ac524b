/*
 * Holds the settings a plugin run is configured with: a Base64 key carrying credentials, component
 * and system names, a tech radar, capabilities and a custom host. setKey checks and stores the
 * decoded key, and the username and password getters split it at its first colon. setKey must
 * therefore succeed before either getter is called.
 */
package io.contextmap.infrastructure;

import io.contextmap.domain.TechRadar;

import java.util.Base64;
import java.util.List;

public class MojoParameters {
    /**
     * Decoded key text in the form username:password, set only by setKey.
     */
    private String clearTextText;
    private String multiModuleComponentName;
    private String systemName;
    private boolean rootModule;
    private TechRadar techRadar;
    private List<String> capabilities;
    private String customHost;


    /**
     * Throws IllegalArgumentException for a null or empty key, for text that is not valid Base64,
     * and for decoded text without a colon. Bytes become text through the platform default
     * charset.
     */
    public void setKey(String key) {
        if (key != null && !key.isEmpty()) {
            String keyString;
            try {
                byte[] data = Base64.getDecoder().decode(key);
                keyString = new String(data);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid key configuration parameter");
            }

            // Checked here so both getters can rely on a colon being present.
            int colonIndex =  keyString.indexOf(':');
            if (colonIndex < 0) {
                throw new IllegalArgumentException("Invalid key configuration parameter");
            }

            clearTextText = keyString;
        } else {
            throw new IllegalArgumentException("Missing required key configuration parameter");
        }
    }

    public String getUsername(){
        // Takes the text before the first colon, so decoded text "a:b:c" gives username "a", and
        // ":b" gives an empty one.
        int colonIndex = clearTextText.indexOf(':');
        return clearTextText.substring(0, colonIndex);
    }

    public String getPassword() {
        int colonIndex = clearTextText.indexOf(':');
        // Takes everything after the first colon, so "a:b:c" gives password "b:c", and text ending
        // in a colon gives an empty password.
        return clearTextText.substring(colonIndex + 1);
    }

    public String getMultiModuleComponentName() {
        return multiModuleComponentName;
    }

    public boolean isMultiModuleProject() {
        // An empty name counts the same as a missing one, so the project is then treated as
        // single-module.
        return multiModuleComponentName != null && multiModuleComponentName.length() > 0;
    }

    public void setMultiModuleComponentName(String multiModuleComponentName) {
        this.multiModuleComponentName = multiModuleComponentName;
    }

    public boolean isRootModule() {
        return rootModule;
    }

    public void setRootModule(boolean rootModule) {
        this.rootModule = rootModule;
    }

    public TechRadar getTechRadar() {
        return techRadar;
    }

    public void setTechRadar(TechRadar techRadar) {
        this.techRadar = techRadar;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }

    public String getCustomHost() {
        return customHost;
    }

    public void setCustomHost(String customHost) {
        this.customHost = customHost;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
