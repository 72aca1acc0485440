package com.weldemex.kuozhi.v3.model.bal;

import java.io.Serializable;

/**
 * A user of the school.
 */
public class User implements Serializable {
    public int id;
    public String nickname;
    public String mediumAvatar;
}
