/*
 * Mutable value object for one shortcut: name, description, executable path, arguments, working
 * directory and a type. Only code in the same package can construct one, but every field except
 * the working directory can be read and changed publicly.
 */
package com.cyvivio.tools;

public class ShortCut {
    private String name;
    private String description;
    private String exePath;
    private String args;
    private String workingDir;
    /**
     * Stored and returned as given; the constructor and setter perform no check, so null is kept
     * too.
     */
    private CyvivioPlusShortcutsBuilder.Type type;

    public String getName() {
        return name;
    }

    /**
     * Package-private, so shortcuts are only created inside com.cyvivio.tools.
     */
    ShortCut(String name, String description, String exePath, String args, String workingDir, CyvivioPlusShortcutsBuilder.Type type) {
        this.name = name;
        this.description = description;
        this.exePath = exePath;
        this.args = args;
        this.workingDir = workingDir;
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExePath() {
        return exePath;
    }

    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public CyvivioPlusShortcutsBuilder.Type getType() {
        return type;
    }

    public void setType(CyvivioPlusShortcutsBuilder.Type type) {
        this.type = type;
    }
}
