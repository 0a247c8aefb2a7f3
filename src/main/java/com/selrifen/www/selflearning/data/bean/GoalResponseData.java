/*
 * Holds a student's learning goals as four separate lists of Goal items, exposed through plain
 * getters and setters. Only the nested Goal can be sent through an Android Parcel, and it writes
 * and reads its id, status and description in one fixed order.
 */
package com.selrifen.www.selflearning.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 学生学习目标数据
 */

public class GoalResponseData {

    /**
     * The four lists are set independently and each stays null until its setter runs; nothing here
     * keeps all in step with wz, wzw or zw.
     */
    private ArrayList<Goal> all;
    private ArrayList<Goal> wz;
    private ArrayList<Goal> wzw;
    private ArrayList<Goal> zw;

    public ArrayList<Goal> getAll() {
        return all;
    }

    public ArrayList<Goal> getWz() {
        return wz;
    }

    public ArrayList<Goal> getWzw() {
        return wzw;
    }

    public ArrayList<Goal> getZw() {
        return zw;
    }

    public void setAll(ArrayList<Goal> all) {
        this.all = all;
    }

    public void setWz(ArrayList<Goal> wz) {
        this.wz = wz;
    }

    public void setWzw(ArrayList<Goal> wzw) {
        this.wzw = wzw;
    }

    public void setZw(ArrayList<Goal> zw) {
        this.zw = zw;
    }

    public static class Goal implements Parcelable {

        private String objectId; // id
        private int status;
        private String objectDesc; // 目标

        /**
         * Reads the fields in the order writeToParcel writes them: id string, status int,
         * description string. Changing the order on one side without the other would misread every
         * field.
         */
        protected Goal(Parcel in) {
            objectId = in.readString();
            status = in.readInt();
            objectDesc = in.readString();
        }

        public String getObjectDesc() {
            return objectDesc;
        }

        public String getObjectId() {
            return objectId;
        }

        public int getStatus() {
            return status;
        }

        public void setObjectDesc(String objectDesc) {
            this.objectDesc = objectDesc;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(objectId);
            dest.writeInt(status);
            dest.writeString(objectDesc);
        }

        @Override
        public int describeContents() {
            // Returns 0 because a Goal holds no file descriptors.
            return 0;
        }

        /**
         * Lets Android rebuild a Goal, or an array of them, from a parcel; the Parcelable contract
         * needs this public static field named CREATOR.
         */
        public static final Creator<Goal> CREATOR = new Creator<Goal>() {
            @Override
            public Goal createFromParcel(Parcel in) {
                return new Goal(in);
            }

            @Override
            public Goal[] newArray(int size) {
                return new Goal[size];
            }
        };
    }
}
