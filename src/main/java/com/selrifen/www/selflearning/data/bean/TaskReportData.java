/*
 * Groups one Task with the LearnTreeNode lists objVOS and tree, and an itemVOS list of plain
 * Objects.
 */
package com.selrifen.www.selflearning.data.bean;

import java.util.ArrayList;
import java.util.List;

public class TaskReportData {
    private Task task;
    private List<LearnTreeNode> objVOS;
    private List<Object> itemVOS;
    private ArrayList<LearnTreeNode> tree;

    public List<LearnTreeNode> getObjVOS() {
        return objVOS;
    }

    public Task getTask() {
        return task;
    }

    public ArrayList<LearnTreeNode> getTree() {
        return tree;
    }

    public void setObjVOS(List<LearnTreeNode> objVOS) {
        this.objVOS = objVOS;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    /**
     * tree is typed as ArrayList, not List, so callers must pass an ArrayList here.
     */
    public void setTree(ArrayList<LearnTreeNode> tree) {
        this.tree = tree;
    }
}
