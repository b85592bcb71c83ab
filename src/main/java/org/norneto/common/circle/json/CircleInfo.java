/*
 * Holds one post as parsed from the server's JSON. The comment list is the only field with a
 * setter, so after parsing it is the only part that can be replaced.
 */
package org.norneto.common.circle.json;

import java.util.List;

/**
 * A post of the circle as the server sends it, with its pictures' paths and its comments.
 */
public class CircleInfo {
    private long circleId;
    private String userId;
    private String appName;
    private int userType;
    private String nickName;
    private String authorLogoPath;
    private String textMsg;
    private boolean award;
    private String address;
    private List<String> pictures;
    private long addTime;
    private List<CommentInfo> commentList;

    public long getCircleId() {
        return circleId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppName() {
        return appName;
    }

    public int getUserType() {
        return userType;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAuthorLogoPath() {
        return authorLogoPath;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public boolean isAward() {
        return award;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getPictures() {
        return pictures;
    }

    public long getAddTime() {
        return addTime;
    }

    public List<CommentInfo> getCommentList() {
        return commentList;
    }

    /**
     * The list is stored as given and not copied, so later changes made through the caller's
     * reference show in the post.
     */
    public void setCommentList(List<CommentInfo> commentList) {
        this.commentList = commentList;
    }
}
