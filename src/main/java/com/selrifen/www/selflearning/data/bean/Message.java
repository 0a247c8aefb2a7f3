/*
 * Models one message with sender, receiver, type, statuses, time stamps, title, content and
 * attachments, each exposed through a getter and a setter named after its field. The only
 * constructor reads from a Parcel. writeToParcel writes the same twenty-one values back in the
 * same order, so the two lists must always change together. The attachment list and its
 * MessageAttachmentsBean items are not part of the parcel round trip: they are filled only through
 * setMessageAttachments, and a message rebuilt from a parcel has no attachments.
 */
package com.selrifen.www.selflearning.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 消息类
 */

public class Message implements Parcelable {
    private String photoPath;
    /**
     * SENDER_ID, MESSAGE_ID and CONTENT are public fields, so code can assign them directly
     * without the setters; their getters simply return the field.
     */
    public String SENDER_ID;
    private String MESSAGE_TYPE;
    private String RECEIVER_ID;
    /**
     * NOTE_LEVEL and INVITATION_STATUS are ints and go through the parcel with writeInt and
     * readInt, unlike the string fields around them.
     */
    private int NOTE_LEVEL;
    private String RECEIVER_TYPE;
    private int INVITATION_STATUS;
    /**
     * senderId is stored apart from SENDER_ID, and the class never copies one into the other, so
     * each must be set on its own.
     */
    private String senderId;
    private String senderName;
    /**
     * READ_STATUS is a string, not a boolean, and its value is not checked here.
     */
    private String READ_STATUS;
    public String MESSAGE_ID;
    /**
     * CRE_TIME and MOD_TIME are longs written with writeLong and read with readLong; this class
     * does not convert or compare them.
     */
    private long CRE_TIME;
    private long MOD_TIME;
    private String objectName;
    private String TITLE;
    private String CRE_USER;
    public String CONTENT;
    private String SENDER_TYPE;
    private String CRE_USER_NAME;
    private String objectId;
    private String subjectName;

    /**
     * Left out of both writeToParcel and the Parcel constructor, so this field is null on a
     * rebuilt message until setMessageAttachments is called.
     */
    private List<MessageAttachmentsBean> messageAttachments;


    /**
     * Reads the 21 values in the exact order writeToParcel writes them: strings with readString,
     * NOTE_LEVEL and INVITATION_STATUS with readInt, and CRE_TIME and MOD_TIME with readLong. A
     * change in the order or the type on either side shifts every field read after it.
     */
    protected Message(Parcel in) {
        photoPath = in.readString();
        SENDER_ID = in.readString();
        MESSAGE_TYPE = in.readString();
        RECEIVER_ID = in.readString();
        NOTE_LEVEL = in.readInt();
        RECEIVER_TYPE = in.readString();
        INVITATION_STATUS = in.readInt();
        senderId = in.readString();
        senderName = in.readString();
        READ_STATUS = in.readString();
        MESSAGE_ID = in.readString();
        CRE_TIME = in.readLong();
        MOD_TIME = in.readLong();
        objectName = in.readString();
        TITLE = in.readString();
        CRE_USER = in.readString();
        CONTENT = in.readString();
        SENDER_TYPE = in.readString();
        CRE_USER_NAME = in.readString();
        objectId = in.readString();
        subjectName = in.readString();
    }

    /**
     * Android uses this field to rebuild a Message, or an array of them, from a parcel, through
     * the protected constructor.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getPhotoPath() {
        return photoPath;
    }

    public String getSENDER_ID() {
        return SENDER_ID;
    }

    public String getMESSAGE_TYPE() {
        return MESSAGE_TYPE;
    }

    public String getRECEIVER_ID() {
        return RECEIVER_ID;
    }

    public int getNOTE_LEVEL() {
        return NOTE_LEVEL;
    }

    public String getRECEIVER_TYPE() {
        return RECEIVER_TYPE;
    }

    public int getINVITATION_STATUS() {
        return INVITATION_STATUS;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getREAD_STATUS() {
        return READ_STATUS;
    }

    public String getMESSAGE_ID() {
        return MESSAGE_ID;
    }

    public long getCRE_TIME() {
        return CRE_TIME;
    }

    public long getMOD_TIME() {
        return MOD_TIME;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getTITLE() {
        return TITLE;
    }

    public String getCRE_USER() {
        return CRE_USER;
    }

    public String getCONTENT() {
        return CONTENT;
    }

    public String getSENDER_TYPE() {
        return SENDER_TYPE;
    }

    public String getCRE_USER_NAME() {
        return CRE_USER_NAME;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setSENDER_ID(String SENDER_ID) {
        this.SENDER_ID = SENDER_ID;
    }

    public void setMESSAGE_TYPE(String MESSAGE_TYPE) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
    }

    public void setRECEIVER_ID(String RECEIVER_ID) {
        this.RECEIVER_ID = RECEIVER_ID;
    }

    public void setNOTE_LEVEL(int NOTE_LEVEL) {
        this.NOTE_LEVEL = NOTE_LEVEL;
    }

    public void setRECEIVER_TYPE(String RECEIVER_TYPE) {
        this.RECEIVER_TYPE = RECEIVER_TYPE;
    }

    public void setINVITATION_STATUS(int INVITATION_STATUS) {
        this.INVITATION_STATUS = INVITATION_STATUS;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setREAD_STATUS(String READ_STATUS) {
        this.READ_STATUS = READ_STATUS;
    }

    public void setMESSAGE_ID(String MESSAGE_ID) {
        this.MESSAGE_ID = MESSAGE_ID;
    }

    public void setCRE_TIME(long CRE_TIME) {
        this.CRE_TIME = CRE_TIME;
    }

    public void setMOD_TIME(long MOD_TIME) {
        this.MOD_TIME = MOD_TIME;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setTITLE(String TITLE) {
        this.TITLE = TITLE;
    }

    public void setCRE_USER(String CRE_USER) {
        this.CRE_USER = CRE_USER;
    }

    public void setCONTENT(String CONTENT) {
        this.CONTENT = CONTENT;
    }

    public void setSENDER_TYPE(String SENDER_TYPE) {
        this.SENDER_TYPE = SENDER_TYPE;
    }

    public void setCRE_USER_NAME(String CRE_USER_NAME) {
        this.CRE_USER_NAME = CRE_USER_NAME;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * Returns the stored list reference itself, or null when no list was ever set.
     */
    public List<MessageAttachmentsBean> getMessageAttachments() {
        return messageAttachments;
    }

    public void setMessageAttachments(List<MessageAttachmentsBean> messageAttachments) {
        this.messageAttachments = messageAttachments;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Writes photoPath first and subjectName last. Any new field that must travel in the parcel
     * has to be added at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoPath);
        dest.writeString(SENDER_ID);
        dest.writeString(MESSAGE_TYPE);
        dest.writeString(RECEIVER_ID);
        dest.writeInt(NOTE_LEVEL);
        dest.writeString(RECEIVER_TYPE);
        dest.writeInt(INVITATION_STATUS);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(READ_STATUS);
        dest.writeString(MESSAGE_ID);
        dest.writeLong(CRE_TIME);
        dest.writeLong(MOD_TIME);
        dest.writeString(objectName);
        dest.writeString(TITLE);
        dest.writeString(CRE_USER);
        dest.writeString(CONTENT);
        dest.writeString(SENDER_TYPE);
        dest.writeString(CRE_USER_NAME);
        dest.writeString(objectId);
        dest.writeString(subjectName);
    }

    /**
     * Plain holder for one attachment: file id, name, extension, size, source URL, title, creator
     * and creation time. It does not implement Parcelable.
     */
    public static class MessageAttachmentsBean {

        private String fileId;
        private String fileName;
        /**
         * fileSize is an int, so a size above Integer.MAX_VALUE cannot be held.
         */
        private int fileSize;
        private String fileExt;
        /**
         * messageId is stored on its own, and nothing here checks it against the MESSAGE_ID of the
         * owning Message.
         */
        private String messageId;
        private String title;
        private String sourceUrl;
        private String creUser;
        private long creTime;

        public long getCreTime() {
            return creTime;
        }

        public String getCreUser() {
            return creUser;
        }

        public String getFileExt() {
            return fileExt;
        }

        public String getFileId() {
            return fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public int getFileSize() {
            return fileSize;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setCreTime(long creTime) {
            this.creTime = creTime;
        }

        public void setCreUser(String creUser) {
            this.creUser = creUser;
        }

        public void setFileExt(String fileExt) {
            this.fileExt = fileExt;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
