/*
 * Models a school with its classes as a two-level list: UserClass is the top row and each
 * ClassInfo is a row beneath it. Both types implement MultiItemEntity from the adapter library,
 * with item type 0 for a school and 1 for a class, so one adapter can pick the layout per row.
 * UserClass also implements IExpandable, and getSubItems hands back the class list as its
 * children. Both types are Parcelable, and the only constructors declared take a Parcel, so in the
 * shown code new instances come from the CREATOR fields.
 */
package com.selrifen.www.selflearning.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class UserClass implements Parcelable, MultiItemEntity, IExpandable {

    private String defaultSchool;
    private String schoolId;
    private String schoolName;
    private List<ClassInfo> classInfo;

    /**
     * Reads in the same order writeToParcel writes: three strings, then the typed list of classes
     * built through ClassInfo.CREATOR.
     */
    protected UserClass(Parcel in) {
        defaultSchool = in.readString();
        schoolId = in.readString();
        schoolName = in.readString();
        classInfo = in.createTypedArrayList(ClassInfo.CREATOR);
    }

    public List<ClassInfo> getClassInfo() {
        return classInfo;
    }

    public String getDefaultSchool() {
        return defaultSchool;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }


    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public void setExpanded(boolean expanded) {

    }

    public void setClassInfo(List<ClassInfo> classInfo) {
        this.classInfo = classInfo;
    }

    public void setDefaultSchool(String defaultSchool) {
        this.defaultSchool = defaultSchool;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }


    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public List getSubItems() {
        return classInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.defaultSchool);
        dest.writeString(this.schoolId);
        dest.writeString(this.schoolName);
        dest.writeTypedList(this.classInfo);
    }

    public static final Creator<UserClass> CREATOR = new Creator<UserClass>() {
        @Override
        public UserClass createFromParcel(Parcel source) {
            return new UserClass(source);
        }

        @Override
        public UserClass[] newArray(int size) {
            return new UserClass[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    public static class ClassInfo implements Parcelable, MultiItemEntity {

        @Override
        public int getItemType() {
            return 1;
        }

        private String classId;
        private String defaultClass;
        private String className;

        /**
         * Reads the three strings in exactly the order writeToParcel below writes them.
         */
        protected ClassInfo(Parcel in) {
            classId = in.readString();
            defaultClass = in.readString();
            className = in.readString();
        }

        public String getClassId() {
            return classId;
        }

        public String getClassName() {
            return className;
        }

        public String getDefaultClass() {
            return defaultClass;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setDefaultClass(String defaultClass) {
            this.defaultClass = defaultClass;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.classId);
            dest.writeString(this.defaultClass);
            dest.writeString(this.className);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ClassInfo> CREATOR = new Creator<ClassInfo>() {
            @Override
            public ClassInfo createFromParcel(Parcel source) {
                return new ClassInfo(source);
            }

            @Override
            public ClassInfo[] newArray(int size) {
                return new ClassInfo[size];
            }
        };
    }
}
