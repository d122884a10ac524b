/*
 * Two constants, used as the type field of ScannedComponent.
 */
package io.contextmap.model;

public enum ComponentType {
    MICROSERVICE,
    GATEWAY
}
