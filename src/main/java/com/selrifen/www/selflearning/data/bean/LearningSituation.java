/*
 * Holds one study session's result for a textbook as plain fields with getters and setters: code,
 * name, parent code, time used and three scores. The class has no logic of its own.
 */
package com.selrifen.www.selflearning.data.bean;

/**
 * 本次学习情况
 */

public class LearningSituation {

    private String textBookCode;
    private String textBookName;
    /**
     * useTime is an int while the three scores are doubles; none of them is checked or bounded
     * here.
     */
    private int useTime;
    private double hisScore;
    /**
     * hisScore, nextScore and score are stored side by side and are never derived from one
     * another.
     */
    private double nextScore;
    private double score;
    private String parentCode;

    public double getHisScore() {
        return hisScore;
    }

    public double getNextScore() {
        return nextScore;
    }

    public String getParentCode() {
        return parentCode;
    }

    public double getScore() {
        return score;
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

    public void setHisScore(double hisScore) {
        this.hisScore = hisScore;
    }

    public void setNextScore(double nextScore) {
        this.nextScore = nextScore;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setScore(double score) {
        this.score = score;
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

}
