/*
 * Answers UPnP Browse requests by looking up the object ID in the MediaRequestHandler and turning
 * the matching DIDL content into XML. A METADATA browse returns the object itself. A
 * DIRECT_CHILDREN browse pages through the container's child containers first and then its items,
 * using firstResult as an offset across both lists and maxResults as a cap. An unknown ID gives an
 * empty result with zero counts, and any exception becomes a CANNOT_PROCESS
 * ContentDirectoryException.
 */
package com.lanvitia.mediaserver;

import com.lanvitia.media.MediaRequestHandler;

import java.util.logging.Logger;

import org.teleal.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.teleal.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.teleal.cling.support.contentdirectory.ContentDirectoryException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * UPnP ContentDirectory implementation, wraps and delegates to concrete {@link MediaRequestHandler} source.
 *
 */
public class MediaContentDirectoryService extends AbstractContentDirectoryService {

    private static final Logger logger = Logger.getLogger(MediaContentDirectoryService.class.getName());

    protected final MediaRequestHandler contentSource;

    public MediaContentDirectoryService(MediaRequestHandler contentSource) {
        this.contentSource = contentSource;
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        try {
            DIDLContent didl = new DIDLContent();

            DIDLObject object = contentSource.findItem(objectID);
            if (object == null) {
                logger.fine("Object not found: " + objectID);
                return new BrowseResult(new DIDLParser().generate(didl), 0, 0);
            }
            // Both stay 0 for a METADATA browse of an object that is neither Container nor Item,
            // and for a DIRECT_CHILDREN browse of an item.
            int count = 0;
            int totalMatches = 0;
            if (browseFlag.equals(BrowseFlag.METADATA)) {
                if (object instanceof Container) {
                    logger.fine("Browsing metadata of container: " + object.getId());
                    didl.addContainer((Container)object);
                    count = 1;
                    totalMatches = 1;
                } else if (object instanceof Item) {
                    logger.fine("Browsing metadata of item: " + object.getId());
                    didl.addItem((Item)object);
                    count = 1;
                    totalMatches = 1;
                }
            } else if (browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
                if (object instanceof Container) {
                    logger.fine("Browsing children of container: " + object.getId());
                    Container container = (Container)object;
                    // maxResults 0 asks for all children.
                    maxResults = maxResults == 0 ? Long.MAX_VALUE : maxResults;
                    boolean stop = false;
                    // skipped counts the entries seen across both loops, so the offset runs over
                    // containers and then items. Example: 3 containers, 5 items, firstResult 2,
                    // maxResults 4 skips containers 0 and 1, adds container 2 (count 1) and items
                    // 0 to 2 (count 4), then stops; totalMatches is 8.
                    long skipped = 0;
                    // totalMatches is the full number of children, whatever the paging, while
                    // count is only the number returned.
                    totalMatches += container.getContainers().size();
                    for (Container child : container.getContainers()) {
                        if (stop) {
                            break;
                        }
                        if (skipped++ < firstResult) {
                            continue;
                        }
                        didl.addContainer(child);
                        // stop is checked only at the start of the next pass, and it carries over
                        // into the item loop. So reaching the cap among the containers adds no
                        // items at all.
                        if (++count >= maxResults) {
                            stop = true;
                        }
                    }
                    totalMatches += container.getItems().size();
                    for (Item child : container.getItems()) {
                        if (stop) {
                            break;
                        }
                        if (skipped++ < firstResult) {
                            continue;
                        }
                        didl.addItem(child);
                        if (++count >= maxResults) {
                            stop = true;
                        }
                    }
                }
            }
            logger.fine("Browsing result count: " + count + " and total matches: " + totalMatches);
            return new BrowseResult(new DIDLParser().generate(didl), count, totalMatches);

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // Any failure in lookup, paging or DIDL generation is reported as CANNOT_PROCESS, with
            // the exception text as the description.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }
    }
}
