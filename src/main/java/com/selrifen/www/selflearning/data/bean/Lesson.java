/*
 * Represents a textbook or lesson entry that an expandable, multi-type list adapter can show.
 * getItemType picks the row kind from the length of the textbook code, and getSubItems gives the
 * adapter the child lessons. The expanded flag records whether those children are open.
 */
package com.selrifen.www.selflearning.data.bean;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程信息
 */

public class Lesson implements MultiItemEntity, IExpandable {

    private String textBookCode;
    private String textBookName;
    private int useTime;
    private double score;
    private String parentCode;

    /**
     * Holds the child entries and stays null until getSubLessons or setSubLessons runs.
     */
    private List<Lesson> subLessons;
    private boolean expanded = false;

    /**
     * Returns the raw field, so the result can be null, unlike getSubLessons, which first creates
     * an empty list.
     */
    @Override
    public List<Lesson> getSubItems() {
        return subLessons;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * 课本编码长度为12时是第0类条目，否则为第1类
     */
    @Override
    public int getItemType() {
        // textBookCode must be set, because a null code throws NullPointerException here. Any
        // length other than 12, such as 8 or 14, gives type 1.
        if(Lesson.this.getTextBookCode().length() == 12){
            return 0;
        }else{
            return 1;
        }
    }

    public String getParentCode() {
        return parentCode;
    }

    public double getScore() {
        return score;
    }

    /**
     * Creates and keeps an empty list on the first call, so callers can add children to it
     * directly.
     */
    public List<Lesson> getSubLessons() {
        if (subLessons == null) {
            subLessons = new ArrayList<>();
        }
        return subLessons;
    }

    public String getTextBookCode() {
        return textBookCode;
    }

    public String getTextBookName() {
        return textBookName;
    }

    public int getUseTime() {
        return useTime;
    }

    @Override
    public void setExpanded(boolean b) {
        expanded = b;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSubLessons(List<Lesson> subLessons) {
        this.subLessons = subLessons;
    }

    public void setTextBookCode(String textBookCode) {
        this.textBookCode = textBookCode;
    }

    public void setTextBookName(String textBookName) {
        this.textBookName = textBookName;
    }

    public void setUseTime(int useTime) {
        this.useTime = useTime;
    }

    /**
     * Returns -1 for every lesson, because this class does not track a level.
     */
    @Override
    public int getLevel() {
        return -1;
    }

}
