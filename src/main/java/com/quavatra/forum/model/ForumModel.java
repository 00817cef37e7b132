/*
 * A serializable board record copied from the cloud's Forum rows and stored in ForumCache.
 */
package com.quavatra.forum.model;

import java.io.Serializable;

/**
 * A forum board (cloud class "Forum"): its Chinese name, description and icon.
 */
public class ForumModel implements Serializable {
    /**
     * The fixed id keeps cached files readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public String objectId;
    public String nameCn;
    public String discription;
    public String iconUrl;
}
