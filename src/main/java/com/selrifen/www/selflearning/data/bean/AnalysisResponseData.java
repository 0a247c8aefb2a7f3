/*
 * Carries one analysis result: the code of the user's last textbook and a list of Lesson records,
 * each of which may hold its own child lessons.
 */
package com.selrifen.www.selflearning.data.bean;

import java.util.List;

/**
 * 包含学生 本次学习记录的 接口
 */

public class AnalysisResponseData {

    private String userLastTextBookCode;
    /**
     * Stays null until setResultData runs, and getResultData returns it as it is.
     */
    private List<Lesson> resultData;

    public List<Lesson> getResultData() {
        return resultData;
    }

    public String getUserLastTextBookCode() {
        return userLastTextBookCode;
    }

    public void setResultData(List<Lesson> resultData) {
        this.resultData = resultData;
    }

    public void setUserLastTextBookCode(String userLastTextBookCode) {
        this.userLastTextBookCode = userLastTextBookCode;
    }

}
