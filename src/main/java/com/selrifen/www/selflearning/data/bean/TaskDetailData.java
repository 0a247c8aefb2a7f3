/*
 * Holds the detail of one task as plain fields with getters and setters: its type, subject, begin
 * and end times, flags and counts, a completion rate and three lists of nested Content entries. It
 * has no logic of its own and does not implement Parcelable, so it cannot be put into an Intent or
 * Bundle the way Task can. Unset ints and longs read as 0, and unset strings and lists read as
 * null.
 */
package com.selrifen.www.selflearning.data.bean;

import java.util.List;

public class TaskDetailData {
    private String taskType;//任务分类
    private String subjectCode;
    private long taskBeginTime;
    private long taskEndTime;
    private String taskTitile;
    private int isDelay;//是否逾期
    /**
     * taskStatus is an int here, while Task stores taskStatus as a String, so copying between the
     * two needs a conversion.
     */
    private int taskStatus;
    private int isBiaozhun;//是否标准任务
    /**
     * Unlike Task.getCompletionRate there is no "0" fallback, so callers must handle null.
     */
    private String completionRate;//完成率
    private long taskTimespan;
    /**
     * enterCnt, targetTimeCnt and targetItemCnt default to 0 when unset, so a zero target cannot
     * be told apart from a value that never arrived.
     */
    private int enterCnt;//已经完成数量
    private int targetTimeCnt;
    private int targetItemCnt;//目标题目数量
    /**
     * All three lists share the Content type and stay null until their setters run; callers should
     * check for null before iterating.
     */
    private List<Content> objectList;
    private List<Content> itemList;//题型
    private List<Content> contentList;//时间 or 题型
    private String zwl;//掌握率

    public String getCompletionRate() {
        return completionRate;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every later
     * reader of this object.
     */
    public List<Content> getContentList() {
        return contentList;
    }

    public int getEnterCnt() {
        return enterCnt;
    }

    public int getIsBiaozhun() {
        return isBiaozhun;
    }

    public int getIsDelay() {
        return isDelay;
    }

    public List<Content> getItemList() {
        return itemList;
    }

    public List<Content> getObjectList() {
        return objectList;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public int getTargetItemCnt() {
        return targetItemCnt;
    }

    public int getTargetTimeCnt() {
        return targetTimeCnt;
    }

    public long getTaskBeginTime() {
        return taskBeginTime;
    }

    public long getTaskEndTime() {
        return taskEndTime;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public long getTaskTimespan() {
        return taskTimespan;
    }

    public String getTaskTitile() {
        return taskTitile;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getZwl() {
        return zwl;
    }

    public void setCompletionRate(String completionRate) {
        this.completionRate = completionRate;
    }

    public void setContentList(List<Content> contentList) {
        this.contentList = contentList;
    }

    public void setEnterCnt(int enterCnt) {
        this.enterCnt = enterCnt;
    }

    public void setIsBiaozhun(int isBiaozhun) {
        this.isBiaozhun = isBiaozhun;
    }

    public void setIsDelay(int isDelay) {
        this.isDelay = isDelay;
    }

    public void setItemList(List<Content> itemList) {
        this.itemList = itemList;
    }

    public void setObjectList(List<Content> objectList) {
        this.objectList = objectList;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public void setTargetItemCnt(int targetItemCnt) {
        this.targetItemCnt = targetItemCnt;
    }

    public void setTargetTimeCnt(int targetTimeCnt) {
        this.targetTimeCnt = targetTimeCnt;
    }

    public void setTaskBeginTime(long taskBeginTime) {
        this.taskBeginTime = taskBeginTime;
    }

    public void setTaskEndTime(long taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setTaskTimespan(long taskTimespan) {
        this.taskTimespan = taskTimespan;
    }

    public void setTaskTitile(String taskTitile) {
        this.taskTitile = taskTitile;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setZwl(String zwl) {
        this.zwl = zwl;
    }

    /**
     * One row type shared by objectList, itemList and contentList; the fields filled for a row can
     * differ between lists, and contentType is the field that tells rows apart.
     */
    public static class Content {
        private String objectId;
        private String objectDesc;
        private String contentType;//知识点，题型 时间
        private String itemId;
        /**
         * hasAnswer and isCorrect are int flags that default to 0 when unset, while hasGet below
         * is kept as a string.
         */
        private int hasAnswer;
        private int isCorrect;//是否正确
        private String hasGet;//获得时长
        private String nodeId;
        private String itpType;

        public String getContentType() {
            return contentType;
        }

        public int getHasAnswer() {
            return hasAnswer;
        }

        public String getHasGet() {
            return hasGet;
        }

        public int getIsCorrect() {
            return isCorrect;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItpType() {
            return itpType;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getObjectDesc() {
            return objectDesc;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setHasAnswer(int hasAnswer) {
            this.hasAnswer = hasAnswer;
        }

        public void setHasGet(String hasGet) {
            this.hasGet = hasGet;
        }

        public void setIsCorrect(int isCorrect) {
            this.isCorrect = isCorrect;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public void setItpType(String itpType) {
            this.itpType = itpType;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public void setObjectDesc(String objectDesc) {
            this.objectDesc = objectDesc;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }
    }
}
