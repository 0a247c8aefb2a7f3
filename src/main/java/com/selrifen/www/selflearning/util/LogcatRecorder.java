/*
 * Copies this process's logcat output into a log file named after the current hour, in a chosen
 * directory. getInstance builds the single recorder on its first call, which fixes the directory
 * and creates it; when the path is empty, a default under external storage is used. Later calls
 * ignore their arguments. start launches one background thread whose reader runs logcat for this
 * pid and appends each non-empty line containing the pid, prefixed with a timestamp, until the
 * logcat stream ends. The file name comes from the hour in which the reader is built, so one run
 * writes to that one file.
 */
package com.selrifen.www.selflearning.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class LogcatRecorder {

    private static LogcatRecorder instance;

    /**
     * Captured once, when the single instance is built, so it names the process this code runs in.
     */
    private int pid = android.os.Process.myPid();
    private String logDirectory;

    private Thread thread;

    private LogcatRecorder(Context context,String filePath) {
        if(TextUtils.isEmpty(filePath)){
            logDirectory = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + "seeker" + File.separator
                    + context.getPackageName();
        }else{
            logDirectory = filePath;
        }
        File directory = new File(logDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * The first caller's context and path decide the directory for the whole process; later
     * arguments have no effect.
     */
    public static LogcatRecorder getInstance(Context context,String path) {
        if (instance == null) {
            instance = new LogcatRecorder(context,path);
        }
        return instance;
    }

    public void start(){
        // The reader, and so the log file, is created and started only on the first start.
        if (thread == null){
            thread = new Thread(new LogcatReader(pid,logDirectory));
            thread.start();
        }
    }


    /**
     * Each call builds a new SimpleDateFormat, using the default time zone and locale.
     */
    @SuppressLint("SimpleDateFormat")
    private static class LogTimestamps {

        /**
         * A ten-digit hour key used as the file name, so readers created in the same hour share
         * one file.
         */
        public static String formatHour() {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyyMMddHH");
            return format.format(System.currentTimeMillis());
        }

        public static String formatTimestamp() {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            return format.format(System.currentTimeMillis());
        }
    }

    private static class LogcatReader implements Runnable{

        private String[] command;
        private FileOutputStream output;
        private String pidFilter;
        private Process process;
        private BufferedReader reader;

        public LogcatReader(int pid, String logDirectory) {
            // The pid is filtered twice: by logcat's --pid and as a plain substring at the write
            // check.
            pidFilter = "" + pid;
            try {
                // Append mode keeps lines written earlier in the same hour. If creating or opening
                // the file fails, output stays null, and run skips every write but still drains
                // logcat.
                File logFile = new File(logDirectory, LogTimestamps.formatHour() + ".log");
                if (!logFile.exists()){
                    logFile.createNewFile();
                }
                output = new FileOutputStream(logFile, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // *:v admits every tag at verbose level.
            command = new String[]{"logcat", "*:v", "--pid=" + pidFilter};
        }

        @Override
        public void run() {
            try {
                // The loop ends only when readLine returns null or throws; then the finally block
                // destroys the process and closes the reader and the file.
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // contains matches the pid digits anywhere in the line, not only in the pid
                    // column.
                    if (output != null && line.contains(pidFilter)) {
                        // Each line is written as "yyyy-MM-dd HH:mm:ss <line>" plus CRLF, encoded
                        // in the platform's default charset.
                        output.write((LogTimestamps.formatTimestamp()+" "+line + "\r\n")
                                .toString().getBytes());
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (process != null) {
                    process.destroy();
                    process = null;
                }

                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                    if (output != null) {
                        output.close();
                        output = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }
    }
}
