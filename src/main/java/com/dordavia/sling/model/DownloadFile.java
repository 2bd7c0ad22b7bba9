package com.dordavia.sling.model;

/**
 * A file to download: transfer id (-1 before it starts), name and type (0 a package zip, 1 a
 * script). Two entries for the same name are the same file, whatever their id or type.
 */
public class DownloadFile {

    private final int id;
    private final String name;
    private final int type;

    public DownloadFile(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadFile && name.equals(((DownloadFile) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
