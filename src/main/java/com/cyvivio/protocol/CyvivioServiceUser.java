/*
 * Read-only pair of name and password; it has no setters and no constructor arguments.
 */
package com.cyvivio.protocol;

/**
 * The Windows account the Cyvivio service runs under.
 */
public class CyvivioServiceUser {

    private String name;
    private String password;

    public String getName() { return name; }

    public String getPassword() { return password; }
}
