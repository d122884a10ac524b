/*
 * Name and host strings; RestApiInfo holds a list of these.
 */
package io.contextmap.model;

public class Server {

    public String name;
    public String host;
}
