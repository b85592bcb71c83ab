/*
 * Holds one comment as parsed from the server, and it can only be read after parsing. typeId is
 * compared with the two constants below. The reply fields name the user that a reply answers.
 */
package org.norneto.common.circle.json;

/**
 * A comment on a post, or a reply to another comment's author.
 */
public class CommentInfo {
    /**
     * These are the only two typeId values this class names; any other value matches neither kind.
     */
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_REPLY = 2;

    private long commentId;
    private long circleId;
    private int typeId;
    private String authorUserId;
    private String authorAppName;
    private int authorUserType;
    private String authorNickName;
    private String replyUserId;
    private String replyNickName;
    private String textMsg;
    private int awardCount;

    public long getCommentId() {
        return commentId;
    }

    public long getCircleId() {
        return circleId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getAuthorUserId() {
        return authorUserId;
    }

    public String getAuthorAppName() {
        return authorAppName;
    }

    public int getAuthorUserType() {
        return authorUserType;
    }

    public String getAuthorNickName() {
        return authorNickName;
    }

    public String getReplyUserId() {
        return replyUserId;
    }

    public String getReplyNickName() {
        return replyNickName;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public int getAwardCount() {
        return awardCount;
    }
}
