/*
 * Network response holding a list of posts and a separate list of deleted posts, together with a
 * type and a user id.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TwitterList extends General implements Serializable {

    private static final long serialVersionUID = -8392302836316051006L;

    public int type;
    public String userID;

    public ArrayList<Twitter> twitterList;
    public ArrayList<Twitter> delTwitterList;
}
