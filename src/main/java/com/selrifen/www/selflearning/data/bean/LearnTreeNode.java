/*
 * Describes one node of a student's course tree as nine string fields with plain accessors. A node
 * keeps no list of its children and points to its parent only through parId. The class is
 * Parcelable: writeToParcel and the Parcel constructor handle the nine strings in the same order,
 * and CREATOR turns a parcel back into a node.
 */
package com.selrifen.www.selflearning.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 学生修课信息树节点
 */

public class LearnTreeNode implements Parcelable {

    private String desc;
    private String nodeType;
    /**
     * nid and nodeId are two separate fields, and this class keeps no link between them.
     */
    private String nid;
    private String nodeId;
    private String parId;
    /**
     * time, hasCorrect and hasCorrectType are kept as raw strings; this class neither parses nor
     * checks them.
     */
    private String time;
    private String hasCorrect;
    private String hasCorrectType;
    private String resUrl;

    /**
     * The empty constructor leaves every field null until the setters fill it.
     */
    public LearnTreeNode() {

    }

    public String getDesc() {
        return desc;
    }

    public String getHasCorrect() {
        return hasCorrect;
    }

    public String getHasCorrectType() {
        return hasCorrectType;
    }

    public String getNid() {
        return nid;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getParId() {
        return parId;
    }

    public String getResUrl() {
        return resUrl;
    }

    public String getTime() {
        return time;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHasCorrect(String hasCorrect) {
        this.hasCorrect = hasCorrect;
    }

    public void setHasCorrectType(String hasCorrectType) {
        this.hasCorrectType = hasCorrectType;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public void setParId(String parId) {
        this.parId = parId;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all nine fields as strings in declaration order. The Parcel constructor must read
     * them back in exactly this order, so a new field has to be added at the same position in both
     * methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.desc);
        dest.writeString(this.nodeType);
        dest.writeString(this.nid);
        dest.writeString(this.nodeId);
        dest.writeString(this.parId);
        dest.writeString(this.time);
        dest.writeString(this.hasCorrect);
        dest.writeString(this.hasCorrectType);
        dest.writeString(this.resUrl);
    }

    /**
     * Restores a node by reading the nine strings in the same order that writeToParcel wrote them.
     */
    protected LearnTreeNode(Parcel in) {
        this.desc = in.readString();
        this.nodeType = in.readString();
        this.nid = in.readString();
        this.nodeId = in.readString();
        this.parId = in.readString();
        this.time = in.readString();
        this.hasCorrect = in.readString();
        this.hasCorrectType = in.readString();
        this.resUrl = in.readString();
    }

    /**
     * Android uses this field to rebuild a node, or an array of nodes, from a parcel.
     */
    public static final Creator<LearnTreeNode> CREATOR = new Creator<LearnTreeNode>() {
        @Override
        public LearnTreeNode createFromParcel(Parcel source) {
            return new LearnTreeNode(source);
        }

        @Override
        public LearnTreeNode[] newArray(int size) {
            return new LearnTreeNode[size];
        }
    };
}
