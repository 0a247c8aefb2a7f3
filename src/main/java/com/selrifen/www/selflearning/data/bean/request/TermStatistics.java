package com.selrifen.www.selflearning.data.bean.request;

/**
 * A student's figures for one term: the summary, and how many goals were mastered on each path
 * (P2_1 first time … P6_1, P0_0 not yet).
 */
public class TermStatistics {

    private MyStatisticsInfo myStatisticsInfo;
    private String P2_1 = "0";
    private String P3_1 = "0";
    private String P4_1 = "0";
    private String P5_1 = "0";
    private String P6_1 = "0";
    private String P0_0 = "0";

    public MyStatisticsInfo getMyStatisticsInfo() {
        return myStatisticsInfo;
    }

    public String getP2_1() {
        return P2_1;
    }

    public String getP3_1() {
        return P3_1;
    }

    public String getP4_1() {
        return P4_1;
    }

    public String getP5_1() {
        return P5_1;
    }

    public String getP6_1() {
        return P6_1;
    }

    public String getP0_0() {
        return P0_0;
    }

    /**
     * Tasks done, completion rate (percent), questions answered and time spent (seconds).
     */
    public static class MyStatisticsInfo {
        private String taskCnt;
        private String completionRate;
        private String itemCnt;
        private String useTime;

        public String getTaskCnt() {
            return taskCnt;
        }

        public String getCompletionRate() {
            return completionRate;
        }

        public String getItemCnt() {
            return itemCnt;
        }

        public String getUseTime() {
            return useTime;
        }
    }
}
