/*
 * Runs the in-web answering page on the com.tencent.smtt.sdk WebView and shows an elapsed-time
 * clock in the title bar. When the "isTask" extra is false, init first creates a new answering
 * task for the current class and keeps a loading fragment up for at least three seconds. It then
 * loads the answering page with user, task id and token as query parameters. JavaScript interface
 * methods let the page seed and read the clock, show a continue dialog and open the result screen
 * once. The nested handler ticks the clock each second by rescheduling itself and finishes the
 * activity on a finish message; onStop clears its queue and onStart resumes from the stored count.
 */
package com.selrifen.www.selflearning.module.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;
import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.data.bean.BaseResponse;
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam;
import com.selrifen.www.selflearning.repository.UserClassRepository;
import com.selrifen.www.selflearning.module.fragment.AlertWithImageFragment;
import com.selrifen.www.selflearning.module.fragment.SelectQuestionLoadingFragment;
import com.selrifen.www.selflearning.module.homework.HomeworkResultActivity;
import com.selrifen.www.selflearning.data.service.TaskApi;
import com.selrifen.www.selflearning.net.HttpService;
import com.selrifen.www.selflearning.util.DensityUtils;
import com.selrifen.www.selflearning.util.PreferenceStore;
import com.selrifen.www.selflearning.util.ThreadUtils;
import com.selrifen.www.selflearning.util.UiHelper;
import com.selrifen.www.selflearning.view.TitleBar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DoTaskWebX5Activity extends WebX5Activity {

    private TitleBar titleBar;

    /**
     * MSG_TICK carries the seconds to show in arg1; MSG_FINISH asks the handler to close the
     * activity.
     */
    private static final int MSG_TICK = 0, MSG_FINISH = 1;

    /**
     * Comes from the "isTask" extra. True skips task creation, changes the exit dialog text, and
     * is forwarded to the result screen.
     */
    private boolean isTaskMode;
    /**
     * Built at field initialisation, so it uses the looper of the thread constructing the
     * activity; ticks, finishes and clock updates all run there.
     */
    private DoTaskWebX5TimerHandler timerHandler = new DoTaskWebX5TimerHandler(this);

    @Override
    public void init() {
        super.init();

        isTaskMode = getIntent().getBooleanExtra("isTask", false);

        if (!isTaskMode) {
            //是答题,不是作业,则要先新建答题任务,然后使用taskId在页面上作答
            SelectQuestionLoadingFragment fragment = new SelectQuestionLoadingFragment();
            // Recorded before showing the loading fragment so the minimum three-second display can
            // be computed after the save.
            long startTime = System.currentTimeMillis();
            showFragment(fragment, R.id.fl_root);

            CreateTaskParam param = getIntent().getParcelableExtra("createTaskParam");
            // Chooses both the save endpoint and the page URL; a missing value counts as 0.
            int taskType = getIntent().getIntExtra("newTaskType", 0);
            // The current class is fetched on the IO scheduler, its id is written into the param,
            // and the matching save call follows. The result is handled on the main thread.
            getCompositeDisposable().add(
                    UserClassRepository.Companion.getInstance()
                            .getCurrentClass()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .flatMap(schoolClass -> {

                                // Writes into the param object taken from the intent; a null param
                                // throws here and goes to the error path.
                                param.setClassId(schoolClass.getClassId());
                                Observable<BaseResponse<Map<String, String>>> observable;
                                // 0 uses saveMineTask and 2 uses saveYuxiTask; 1 and every other
                                // value go to saveDeficienciesTask.
                                if (taskType == 0) {
                                    observable = HttpService.createService(TaskApi.class).saveMineTask(param);
                                } else if (taskType == 2) {
                                    observable = HttpService.createService(TaskApi.class).saveYuxiTask(param);
                                } else {
                                    observable = HttpService.createService(TaskApi.class).saveDeficienciesTask(param);
                                }

                                return observable;
                            })

                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnError(throwable -> {
                                // On failure of the class lookup or the save, the loading fragment
                                // is popped and the activity finished before getOnError receives
                                // the throwable.
                                popFragment();
                                finish();
                            })
                            .subscribe(response -> {

                                // Null preferences end up as the literal text "null" in the query
                                // string.
                                String token = PreferenceStore.getInstance().getStringOrNull("token");
                                String currentUser = PreferenceStore.getInstance().getStringOrNull("currentUser");

                                String url;

                                String taskId = response.getData().get("taskId");
                                // Only type 2 loads the preview page; types 0, 1 and all other
                                // values load the exercise page, whatever endpoint saved them.
                                if (taskType == 0 || taskType == 1) {
                                    url = "selfLearning/photoHtml/exerciseTask1_0_6.html?userId=" + currentUser + "&taskId=" + taskId + "&token=" + token;
                                    url = DensityUtils.buildWebUrl(url);
                                } else if (taskType == 2) {
                                    url = "selfLearning/photoHtml/yuxiTask.html?userId=" + currentUser + "&taskId=" + taskId + "&token=" + token;
                                    url = DensityUtils.buildWebUrl(url);
                                } else {
                                    url = "selfLearning/photoHtml/exerciseTask1_0_6.html?userId=" + currentUser + "&taskId=" + taskId + "&token=" + token;
                                    url = DensityUtils.buildWebUrl(url);
                                }

                                //通知答题列表刷新页面
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DoTaskWebX5Activity.this).sendBroadcast(new Intent("refreshTaskList"));

                                ((WebView) findViewById(R.id.webView_x5)).loadUrl(url);

                                // The fragment stays up for whatever remains of 3000 ms. A 500 ms
                                // request leaves 2500 ms of delay; one longer than 3000 ms leaves
                                // 0.
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                long delay = 0;
                                if (elapsedTime > 3000) {
                                    delay = 0;
                                } else {
                                    delay = 3000 - elapsedTime;
                                }

                                // The delayed pop shares the composite disposable with the request
                                // and runs on the main thread.
                                getCompositeDisposable().add(Observable.just(0).delay(delay, TimeUnit.MILLISECONDS)//加载页至少显示3秒
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(integer -> popFragment()));

                            }, throwable -> getOnError().invoke(throwable))
            );
        }

        // The tick runnables write the clock into this title bar, which is looked up after the
        // task branch.
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftBack(() -> {
            // The back arrow and the back key share this dialog: cancel keeps the page, and
            // confirm sends MSG_FINISH so the handler closes the activity.
            UiHelper.showConfirmDialogDefaultColors(getSupportFragmentManager(), "提示", isTaskMode ? "尚未完成，确定要退出吗?" : "确定要退出吗?", isTaskMode ? "退出后再进入仍可继续做答" : "", "继续学习", "确定退出", () -> null, () -> {
                timerHandler.sendEmptyMessage(MSG_FINISH);
                return null;
            });
            return null;
        });


    }



    @Override
    public void onBackPressed() {
        // Without a super call, the back key only opens the dialog; the screen closes only after
        // confirmation.
        UiHelper.showConfirmDialogDefaultColors(getSupportFragmentManager(), "提示", isTaskMode ? "尚未完成，确定要退出吗?" : "确定要退出吗?", isTaskMode ? "退出后再进入仍可继续做答" : "", "继续学习", "确定退出", () -> null, () -> {
            timerHandler.sendEmptyMessage(MSG_FINISH);
            return null;
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The screen stays on while answering; the flag is set before super.onCreate runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes queued ticks so the self-rescheduling clock stops after destroy.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override

    protected void onStart() {
        super.onStart();

        // Restarts only a clock that has run at least once (elapsedSeconds at 0 or above) and has
        // no tick queued. It continues from the stored value, so time spent stopped is not
        // counted.
        if (timerHandler != null && timerHandler.elapsedSeconds >= 0 && !timerHandler.hasMessages(MSG_TICK)) {
            Message message = Message.obtain();
            message.what = MSG_TICK;
            message.arg1 = timerHandler.elapsedSeconds;
            timerHandler.sendMessage(message);
        }
    }

    @Override

    protected void onStop() {
        super.onStop();
        // Removing every message also discards a queued MSG_FINISH; the clock pauses until
        // onStart.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only the first time value received from the page starts the clock.
     */
    private boolean doTaskTimeSet = false;

    @Override
    @JavascriptInterface
    public void setDoTaskTime(@NotNull String doTaskTime) {
        if (doTaskTimeSet) {
            return;
        }
        doTaskTimeSet = true;

        // Empty text or the JavaScript string "undefined" seeds the clock with zero.
        if (TextUtils.isEmpty(doTaskTime) || "undefined".equals(doTaskTime)) {
            doTaskTime = "0";
        }

        try {
            // Text that is not an integer throws and is only logged. Because the flag is already
            // set, the clock stays at -1 and gainTaskTime answers 0.
            int startSeconds = Integer.valueOf(doTaskTime);
            Message message = Message.obtain();
            message.what = MSG_TICK;
            message.arg1 = startSeconds;
            // Sending through the handler keeps the clock logic on the handler's looper regardless
            // of the calling thread.
            timerHandler.sendMessage(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    @JavascriptInterface
    public void gainTaskTime(String taskId) {

        // The read happens on the UI thread, where the handler updates the value, and the answer
        // is returned to the page through gainTaskTimeReturn.
        ThreadUtils.runOnUiThread(() -> {
            if (timerHandler.elapsedSeconds < 0) { //如果没有计时,说明不支持计时,就返回0
                invokeJs("gainTaskTimeReturn", "0");
            } else {
                invokeJs("gainTaskTimeReturn", timerHandler.elapsedSeconds + "");
            }
        });

    }

    @JavascriptInterface
    public void openObjPopup(String result) {

        // Shows the page's message in a non-cancelable alert; its green "continue" button calls
        // the page's nextDoTask.
        AlertWithImageFragment alert = new AlertWithImageFragment();
        alert.setCancelable(false);
        Bundle args = new Bundle();
        args.putString("message", result);
        args.putString("button", "继续");
        args.putInt("buttonColor", getResources().getColor(R.color.font_green));
        alert.setOnButtonClickListener(() -> {
            invokeJs("nextDoTask");
            return null;
        });
        alert.setArguments(args);
        alert.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Set once the result screen has been launched, so later calls are ignored.
     */
    private boolean resultOpened = false;

    @Override
    @JavascriptInterface
    public void openTaskInfo(String taskInfo) {
        // Checked before and again inside the lock, so concurrent calls from the page launch at
        // most one result activity.
        if (resultOpened) {
            return;
        }
        synchronized (this) {
            if (resultOpened) {
                return;
            }
            resultOpened = true;

            Intent intent = new Intent(this, HomeworkResultActivity.class);
            intent.putExtra("data", taskInfo);
            // Unlike DoTaskWebActivity, this passes isTaskMode under the key "isTask".
            intent.putExtra("isTask", isTaskMode);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Static, holding the activity weakly, so the endless chain of queued ticks does not keep the
     * activity reachable after it is gone.
     */
    static class DoTaskWebX5TimerHandler extends Handler {
        WeakReference<DoTaskWebX5Activity> activityRef;
        /**
         * Starts at -1 (not started) and afterwards holds the most recently handled tick's second
         * count.
         */
        int elapsedSeconds = -1;

        DoTaskWebX5TimerHandler(DoTaskWebX5Activity activity) {
            super(Looper.myLooper());
            this.activityRef = new WeakReference<DoTaskWebX5Activity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // Finishes only while the weak reference still resolves; otherwise the message is
            // dropped.
            if (msg.what == MSG_FINISH) {
                if (activityRef == null) {
                    return;
                }

                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
            // Any other message code is ignored.
            if (msg.what != MSG_TICK || activityRef == null) {
                return;
            }

            // Updated before formatting so onStart and gainTaskTime read the shown value.
            elapsedSeconds = msg.arg1;

            // Produces zero-padded mm:ss. For example, 59 gives "00:59", 600 gives "10:00", and
            // 6125 gives "102:05".
            int m = elapsedSeconds / 60;
            int s = elapsedSeconds % 60;

            String tempTimerText = "";
            if (m < 10) {
                tempTimerText = tempTimerText + "0" + m + ":";
            } else {
                tempTimerText = tempTimerText + m + ":";
            }

            if (s < 10) {
                tempTimerText = tempTimerText + "0" + s;
            } else {
                tempTimerText = tempTimerText + s;
            }

            final String showText = tempTimerText;

            // The text update is queued as a Runnable on this handler, so it runs after this
            // message and is not routed through handleMessage.
            post(new Runnable() {
                @Override
                public void run() {
                    DoTaskWebX5Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.titleBar.setRightText(showText);
                    }
                }
            });
            Message nextMessage = Message.obtain();
            nextMessage.arg1 = elapsedSeconds + 1;
            nextMessage.what = MSG_TICK;
            // The next tick is scheduled from the previous message's scheduled time plus 1000 ms,
            // which keeps processing delays from adding drift.
            sendMessageAtTime(nextMessage, msg.getWhen() + 1 * 1000);
        }
    }
}
