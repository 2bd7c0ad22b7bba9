package com.dordavia.sling.model.livechat;

import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.FileUtils;

/**
 * A message of an expert chat, as kept under messages/<chatId>/<key>. Type: 1 text, 2 audio,
 * 3 image, 4 video, 8 a message with an action. Media status: 1 to upload, 2 uploading, 3 uploaded.
 */
public class LiveChatConversation {

    /** The message's key; set from the database, not stored in the message. */
    private transient String id;
    /** The message's place in the conversation's list, as shown. */
    private transient int pos;
    private String fromUser;
    private String fromUserName;
    private int type;
    private String text;
    private String mediaPath;
    private int mediaStatus;
    /** Audio length in milliseconds, -1 when unknown. */
    private long duration;
    private long creationTS;
    /** For type 8: the action (1 review the app, 2 buy a plan), its label and whether it was done (1). */
    private int action;
    private String actnLbl;
    private int actnStatus;
    /** How an expert marked the message: 1 correct, 2 incorrect, 3 neither. */
    private int correctIncorrectStatus;

    public LiveChatConversation() {
    }

    public LiveChatConversation(int type, String text, String mediaPath, long duration) {
        this.type = type;
        this.text = text;
        this.mediaPath = mediaPath;
        this.duration = duration;
        this.mediaStatus = mediaPath == null ? 0 : 1;
        this.creationTS = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setfromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    /** Whether the signed-in user sent it. */
    public boolean isMine() {
        String userId = UserSession.getInstance().getUserId();
        return userId != null && userId.equalsIgnoreCase(fromUser);
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    /** Where the media file is (or is downloaded to) on the device. */
    public String getLocalMediaPath() {
        return FileUtils.getMediaFilePath(isMine() ? FileUtils.MediaDirection.SENT : FileUtils.MediaDirection.RECEIVED,
                LiveChatController.getInstance().toMediaType(type), mediaPath);
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public long getDuration() {
        return duration;
    }

    public long getCreationTS() {
        return creationTS;
    }

    public int getAction() {
        return action;
    }

    public String getActnLbl() {
        return actnLbl;
    }

    public void setActnStatus(int actnStatus) {
        this.actnStatus = actnStatus;
    }

    public int getCorrectIncorrectStatus() {
        return correctIncorrectStatus;
    }
}
