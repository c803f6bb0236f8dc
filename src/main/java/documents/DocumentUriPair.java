/*
 * Resolves documents under a tree uri granted through the storage access framework. child turns a
 * slash path into a document uri in the same tree, exists and delete go through the content
 * resolver, and createDocument makes a new file in a child folder and returns it marked open until
 * commit. Resolver failures come back as false or null instead of exceptions.
 */
package documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

/**
 * A document addressed by its uri under a granted tree, with the context whose resolver reaches it.
 */
public class DocumentUriPair extends DocumentFileRef {
    public Context context;
    public Uri uri;
    /**
     * Set while a document made by createDocument waits for its content.
     */
    public boolean open = false;

    public DocumentUriPair(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The document at path under the same tree: "/Music/a.mp3" under the tree "1234-5678:" is
     * "1234-5678:Music/a.mp3".
     */
    public DocumentUriPair child(String path) {
        // A tree id ending in ':' takes the path as it is; any other id gets a '/' first, so
        // "/a.txt" under "X:Music" gives "X:Music/a.txt".
        String id = DocumentsContract.getTreeDocumentId(uri);
        String relative = path.startsWith("/") ? path.substring(1) : path;
        // An empty path or a bare "/" yields the tree's root document itself.
        if (relative.length() > 0) {
            id = id.endsWith(":") ? id + relative : id + "/" + relative;
        }
        return new DocumentUriPair(context, DocumentsContract.buildDocumentUriUsingTree(uri, id));
    }

    @Override
    public boolean exists() {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public DocumentFileRef createDocument(String relativePath, String name) {
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension; "Photo.JPG"
        // gives "jpg", and an unknown extension falls back to application/octet-stream.
        String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), child(relativePath).uri,
                    mime != null ? mime : "application/octet-stream", name);
            DocumentUriPair document = new DocumentUriPair(context, created);
            // open is true only when the provider returned a uri; a null uri still yields a
            // handle, just a closed one.
            document.open = created != null;
            return document;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void commit() {
        open = false;
    }
}
