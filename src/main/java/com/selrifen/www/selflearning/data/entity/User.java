/*
 * Stores a user's profile as one Room row in table "user", keyed by userId, with every other field
 * a nullable TEXT column. The same object also travels between Android components as a Parcelable:
 * writeToParcel and the Parcel constructor move all 18 string fields in one fixed order, and
 * CREATOR is how the framework rebuilds it. Three static string constants sit alongside; Room
 * skips static fields, so they add no columns.
 */
package com.selrifen.www.selflearning.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * 用户数据
 *
 * @Package com.selrifen.www.selflearning.data.entity
 */
@Entity(tableName = "user")
public class User implements Parcelable {

    /**
     * Constant key strings; they hold no per-user data.
     */
    @Ignore
    public static final String PASSWORD = "password";
    @Ignore
    public static final String CURRENT_USER = "currentUser";
    @Ignore
    public static final String TOKEN = "token";

    /**
     * 用户id
     */
    @PrimaryKey
    @NonNull
    private String userId = "";

    /**
     * From here to photoPath, each field becomes a column of the same name, and the column list in
     * MyDatabase_Impl.validateMigration must match it, so a new field needs a schema change there
     * too.
     */
    private String loginName;       //登录名(用户名)
    private String realname;     //姓名
    private String sex;
    private String birthday; //生日
    private String mobile;      //手机号
    private String email;
    private String schoolId;
    private String parentId;    //家长id
    private String childId;     //孩子id

    private String defaultRoleCode;       //角色
    private String isIni;
    private String schoolName;      //学校

    private String classId;      //班级信息
    private String studentNo;
    private String className;
    private String gradeName;
    private String photoPath;       //头像

    /**
     * Leaves userId as the empty string and every other field null.
     */
    public User() {
    }


    public String getBirthday() {
        return birthday;
    }

    public String getChildId() {
        return childId;
    }


    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }


    public String getDefaultRoleCode() {
        return defaultRoleCode;
    }

    public String getEmail() {
        return email;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getIsIni() {
        return isIni;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getRealname() {
        return realname;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSex() {
        return sex;
    }


    public String getStudentNo() {
        return studentNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }


    public void setDefaultRoleCode(String defaultRoleCode) {
        this.defaultRoleCode = defaultRoleCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setIsIni(String isIni) {
        this.isIni = isIni;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }


    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(loginName);
        dest.writeString(realname);
        dest.writeString(sex);
        dest.writeString(birthday);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(schoolId);
        dest.writeString(parentId);
        dest.writeString(childId);
        dest.writeString(defaultRoleCode);
        dest.writeString(isIni);
        dest.writeString(schoolName);
        dest.writeString(classId);
        dest.writeString(studentNo);
        dest.writeString(className);
        dest.writeString(gradeName);
        dest.writeString(photoPath);
    }

    protected User(Parcel in) {
        userId = in.readString();
        loginName = in.readString();
        realname = in.readString();
        sex = in.readString();
        birthday = in.readString();
        mobile = in.readString();
        email = in.readString();
        schoolId = in.readString();
        parentId = in.readString();
        childId = in.readString();
        defaultRoleCode = in.readString();
        isIni = in.readString();
        schoolName = in.readString();
        classId = in.readString();
        studentNo = in.readString();
        className = in.readString();
        gradeName = in.readString();
        photoPath = in.readString();
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of the given size whose slots are all null.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
