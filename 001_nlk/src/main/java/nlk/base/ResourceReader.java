package nlk.base;

import java.io.Serializable;
import java.net.URL;

import nlk.exception.resio.ResioXcp;

/**
 * Reads one stored resource (or one part of it); handed out by the resource servers.
 */
public interface ResourceReader extends Serializable
{
    /**
     * The deserialized resource (e.g. a ConceptMap or a MapHistory).
     */
    Object readResource() throws Exception;

    /**
     * A URL from which the raw bytes can be read (null if none).
     */
    URL getURLToResource() throws java.net.MalformedURLException;

    long getResourceLength() throws ResioXcp;

    ResourceInfo getResourceInfo() throws ResioXcp;

    void closeResource();
}
