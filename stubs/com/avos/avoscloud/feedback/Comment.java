package com.avos.avoscloud.feedback;

/**
 * Stand-in for a comment of the LeanCloud feedback thread (shortened elsewhere to a_2): a text
 * from the user, or a reply to the user.
 */
public class Comment {
    final String content;
    final String type;

    /** A comment from the user. */
    public Comment(String content) {
        this(content, "user");
    }

    Comment(String content, String type) {
        this.content = content;
        this.type = type;
    }

    /** The comment's text. */
    public String b() {
        return content;
    }
}
