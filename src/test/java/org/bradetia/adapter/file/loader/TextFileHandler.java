package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Element;

import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.DictionaryException;
import org.bradetia.jdict.Package;

/**
 * Sample file handler: writes a text file as a dataset with one {@code Document} (its title from
 * the property {@code title}, its text the file's content) under the repository name given by
 * the property {@code uri}; the schema is the file named by the property {@code schema}. Empty
 * files are refused with a FileHandlerException.
 */
public class TextFileHandler extends FileHandler {

    @Override
    public void handleFile(File f, Properties props) throws FileHandlerException {
        try {
            String text = Files.readString(f.toPath());
            if (text.isBlank()) {
                throw refuse("empty file " + f.getName(), null);
            }
            Package pkg = rep.getDictionary().loadSchema(new File(props.getProperty("schema")).toURI().toURL(), true);
            Dataset ds = rep.addDataset(pkg, props.getProperty("title"));
            Element doc = new Element("Document");
            doc.addAttribute(new Attribute("title", props.getProperty("title")));
            doc.appendChild(text);
            ds.appendChild(doc);
            putDsToFileRepository(ds, props.getProperty("uri"));
        } catch (IOException | ClassNotFoundException | DictionaryException e) {
            throw refuse(e.getMessage(), e);
        }
    }

    /**
     * The constructors of FileHandlerException declare Throwable (their expiry check); what they
     * throw is passed on unchanged.
     */
    private static FileHandlerException refuse(String message, Exception cause) {
        try {
            return new FileHandlerException(message, cause);
        } catch (Throwable t) {
            throw TextFileHandler.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
