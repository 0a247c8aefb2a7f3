/*
 * Collects relative paths of the app's HTML pages as interface constants so callers share one
 * spelling. The exercise and preview paths equal the strings the answering activities build
 * inline.
 */
package com.selrifen.www.selflearning.module.web;

public interface WebUrls {

    String wrongBookPage = "selfLearning/photoHtml/wrongBook.html"; // 错题本页面
    String showItemListPage = "selfLearning/photoHtml/showItemList.html"; // 小题列表
    String showPreviewItemListPage = "selfLearning/photoHtml/ShowPreviewItemList.html"; // 小题预览列表
    String showOneItemPage = "selfLearning/photoHtml/showOneItem.html"; // 单个题页面
    String exerciseTaskPage = "selfLearning/photoHtml/exerciseTask1_0_6.html"; // 答题页面
    String testTaskPage = "selfLearning/photoHtml/testTask.html"; // 考试页面
    String yuxiTaskPage = "selfLearning/photoHtml/yuxiTask.html"; // 预习页面
    String showMessagePage = "selfLearning/photoHtml/showMessage.html"; //消息页面
    /**
     * These and all following entries begin with a slash, while the entries above do not.
     */
    String examStatisticsPage = "/selfLearning/photoHtml/exam_statistics.html"; //考试统计
    String itemDetailsPage = "/selfLearning/photoHtml/item_details.html"; //题目详情
    /**
     * Five presentation pages follow, numbered up to four, with no description.
     */
    String presentationPage = "/selfLearning/photoHtml/presentation.html";
    String presentationPage1 = "/selfLearning/photoHtml/presentation1.html";
    String presentationPage2 = "/selfLearning/photoHtml/presentation2.html";
    String presentationPage3 = "/selfLearning/photoHtml/presentation3.html";
    String presentationPage4 = "/selfLearning/photoHtml/presentation4.html";

}
