/*
 * Abstract handle to one storage-access-framework document; createDocument returns a handle that
 * stays open until commit clears it.
 */
package documents;

/**
 * A document of the storage access framework, found by its path under the granted tree.
 */
public abstract class DocumentFileRef {
    public abstract boolean exists();

    public abstract boolean delete();

    /**
     * Creates a file document named name in the folder at relativePath under the same tree.
     */
    public abstract DocumentFileRef createDocument(String relativePath, String name);

    public abstract boolean isOpen();

    public abstract void commit();
}
