/*
 * Wraps a form-POST client for a fitness server: login, registration, password reset, goal sync,
 * and hourly step, calorie and sleep records, which are uploaded and downloaded. Each public
 * request builds name/value pairs and calls postData, which runs the synchronized post on a new
 * thread. post then hands the reply text to receiveResult, which picks a handler code by searching
 * for marker substrings. myHandler parses the reply and reports the outcome through
 * broadcastUpdate. An upload is a chain: getLastUpateTime's reply triggers uploadData, and
 * parseUpload counts the replies to the per-record posts. All state is static and shared by every
 * caller, including context_, id and the upload counters.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selmemex.bsport.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

    private static String TAG = "NetworkHelper";
    /**
     * Intent actions sent through context_.sendBroadcast; callers learn the outcome of a request
     * only from these broadcasts, never from a return value.
     */
    public static final String ACTION_NETWORK_LOGIN_SUCCESS = "ACTION_NETWORK_LOGIN_SUCCESS";
    public static final String ACTION_NETWORK_REGISTER_SUCCESS = "ACTION_NETWORK_REGISTER_SUCCESS";
    public static final String ACTION_NETWORK_LOGIN_FAIL = "ACTION_NETWORK_LOGIN_FAIL";
    public static final String ACTION_NETWORK_REGISTER_FAIL = "ACTION_NETWORK_REGISTER_FAIL";
    public static final String ACTION_NETWORK_DOWNLOAD_SUCCESS = "ACTION_NETWORK_DOWNLOAD_SUCCESS";
    public static final String ACTION_NETWORK_DOWNLOAD_FAIL = "ACTION_NETWORK_DOWNLOAD_FAIL";
    public static final String ACTION_NETWORK_UPLOAD_SUCCESS = "ACTION_NETWORK_UPLOAD_SUCCESS";
    public static final String ACTION_NETWORK_UPLOAD_FAIL = "ACTION_NETWORK_UPLOAD_FAIL";
    public static final String ACTION_NETWORK_NO_DATA = "ACTION_NETWORK_NO_DATA";
    public static final String ACTION_NETWORK_RESET_PASSWORD_SUCCESS = "ACTION_NETWORK_RESET_PASSWORD_SUCCESS";
    /**
     * Message.what codes that receiveResult picks and myHandler switches on.
     */
    private static final int HANDLER_RESULT_LOGIN = 0;
    private static final int HANDLER_RESULT_RESIGN = 1;
    private static final int HANDLER_RESULT_UPDATE_USER = 2;
    private static final int HANDLER_RESULT_SAVE_DATA = 3;
    private static final int HANDLER_RESULT_RESET_PASSWORD = 4;
    private static final int HANDLER_RESULT_LAST_TIME = 6;
    private static final int HANDLER_RESULT_UPLOAD = 7;
    private static final int HANDLER_RESULT_DOWNLOAD = 8;
    /**
     * Bundle keys read by myHandler; receiveResult writes the same text as literals, so renaming
     * one here also needs the matching literal changed there.
     */
    private static final String LOGIN = "LOGIN";
    private static final String REGISTER = "REGISTER";
    private static final String UPLOAD = "UPLOAD";
    private static final String DOWNLOAD = "DOWNLOAD";
    private static final String LAST_TIME = "LAST_TIME";
    private static final String RESET_PASSWORD="RESET_PASSWORD";

    /**
     * Overwritten by every post; post is synchronized, so two requests never write it at the same
     * time.
     */
    private static HttpResponse httpResponse;
    /**
     * Stays -1 until uploadData or a download reply fills it from BluetoothActivity.initProfileID.
     */
    private static int profileID = -1;
    /**
     * Set by the handler after a login reply, or by setID; every request that sends a userId or id
     * reads it when that request is built.
     */
    private static String id = null;
    private static String name = null;
    private static String password = null;
    /**
     * count is the number of records uploadData found; temp counts the upload replies received so
     * far, and parseUpload compares the two.
     */
    private static int count = 0;
    private static int temp = 0;
    /**
     * Replaced by every request method that takes a Context; post needs it for the base URL, and
     * broadcastUpdate needs it to send.
     */
    private static Context context_ = null;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * the parsing and broadcasts below run there, not on the request threads.
     */
    private static Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result_login, result_register, result_last_time, date_time, result_upload, result_download, result_reset_password;
            switch (msg.what) {
                case HANDLER_RESULT_LOGIN:
                    result_login = msg.getData().getString(LOGIN);
                    // The returned id replaces the shared id; on a failed login parseLogin returns
                    // null, so the id from any earlier session is cleared.
                    id = parseLogin(result_login);
                    break;
                case HANDLER_RESULT_RESIGN:
                    result_register = msg.getData().getString(REGISTER);
                    parseRegister(result_register);
                    break;
                case HANDLER_RESULT_RESET_PASSWORD:
                    result_reset_password = msg.getData().getString(RESET_PASSWORD);
                    parseResetPassword(result_reset_password);
                    break;
                case HANDLER_RESULT_LAST_TIME:
                    result_last_time = msg.getData().getString(LAST_TIME);
                    date_time = parseLastUploadTime(result_last_time);
                    // An upload starts only once the last-upload reply arrives; date_time is null
                    // when the server has no earlier time, and uploadData then falls back to its
                    // default range.
                    uploadData(context_, date_time);
                    break;
                case HANDLER_RESULT_UPLOAD:
                    result_upload = msg.getData().getString(UPLOAD);
                    parseUpload(result_upload);
                    break;
                case HANDLER_RESULT_DOWNLOAD:
                    result_download = msg.getData().getString(DOWNLOAD);
                    List<HistoryHour> historyhourList = parseDownload(result_download);
                    // parseDownload never returns null, so this branch runs for every download
                    // reply, and an empty list still broadcasts success.
                    if (historyhourList != null) {
                        profileID = BluetoothActivity.initProfileID(context_);
                        // The downloaded records are given to MyAsyncTask together with the
                        // current profile id, and it runs in the background.
                        MyAsyncTask myAsyncTask = new MyAsyncTask(context_, historyhourList, profileID, 3);
                        myAsyncTask.execute(null, null, null);
                        broadcastUpdate(ACTION_NETWORK_DOWNLOAD_SUCCESS);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Registers a user; the outcome arrives as REGISTER_SUCCESS or REGISTER_FAIL through
     * parseRegister.
     */
    public static void resignUser(Context context, String name, String password, String hight,
                                  String weight, String sex) {
        context_ = context;
        String url = "resignUserAction.action";
        String[] typeName = {"name", "password", "hight", "weight", "sex", "money"};
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // The money field is always sent as "100", whatever the caller passes.
        String[] typeValue = {name, password, hight, weight, sex, String.valueOf(100)};
        for (int i = 0; i < typeName.length; i++) {
            nameValuePairList.add(new BasicNameValuePair(typeName[i], typeValue[i]));
        }
        NetworkHelper.postData(url, nameValuePairList);
    }

    /**
     * The request runs on another thread, so the value returned is whatever id already held; the
     * id from this login is set later by the handler, after LOGIN_SUCCESS is broadcast.
     */
    public static String loginUser(Context context, String name, String password) {
        context_ = context;
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        BasicNameValuePair namePair = new BasicNameValuePair("name", name);
        BasicNameValuePair passwordPair = new BasicNameValuePair("password", password);
        nameValuePairList.add(namePair);
        nameValuePairList.add(passwordPair);
        String url = "loginUserAction.action";
        NetworkHelper.postData(url, nameValuePairList);
        return id;
    }

    /**
     * Sends the shared id with the new password; the id must already be set by a login or by
     * setID.
     */
    public static void resetPassword(Context context, String password) {
        context_ = context;
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        BasicNameValuePair idPair = new BasicNameValuePair("id", id);
        BasicNameValuePair passwordPair = new BasicNameValuePair("password", password);
        nameValuePairList.add(idPair);
        nameValuePairList.add(passwordPair);
        // This absolute URL is used exactly as written: post sees the host text it checks for and
        // skips prefixing the base server URL.
        String url = "http://localhost:8090/AppManager/updatePasswordUserAction.action";
        NetworkHelper.postData(url, nameValuePairList);
    }

    /**
     * Sends the stored goal for the current profile; no reply marker is routed for it, so nothing
     * is broadcast on success.
     */
    public static void saveOrUpdateTarget(Context context) {
        context_ = context;
        int profileIDQuery = BluetoothActivity.initProfileID(context);
        Goal goal = DatabaseProvider.queryGoal(context, profileIDQuery);
        // Defaults used when no goal is stored; with goal null the form carries walkCount "2000",
        // calorie "100.0" and sleepHours "8.0".
        int goalStep = 2000;
        double goalBurn = 100;
        double goalSleep = 8.0;
        if (goal != null) {
            goalStep = goal.getStep();
            goalBurn = goal.getBurn();
            goalSleep = goal.getSleep();
        }
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        BasicNameValuePair userIdPair = new BasicNameValuePair("userId", id);
        BasicNameValuePair walkCountPair = new BasicNameValuePair("walkCount", String.valueOf(goalStep));
        BasicNameValuePair caloriePair = new BasicNameValuePair("calorie", String.valueOf(goalBurn));
        BasicNameValuePair sleepHoursPair = new BasicNameValuePair("sleepHours", String.valueOf(goalSleep));
        nameValuePairList.add(userIdPair);
        nameValuePairList.add(walkCountPair);
        nameValuePairList.add(caloriePair);
        nameValuePairList.add(sleepHoursPair);
        String url = "saveOrUpdateTargetAction.action";
        NetworkHelper.postData(url, nameValuePairList);
    }

    /**
     * Runs on the handler thread after the last-upload reply arrives, and sends one POST per
     * hourly record from the start time up to weekDate[1].
     */
    private static void uploadData(Context context, String date_time) {
        context_ = context;
        // Resets the reply counter before new posts go out, so replies from an earlier batch do
        // not count toward this one.
        temp = 0;
        if (id != null) {
            String[] type = {"userId", "date", "hour", "walkCount", "calorie", "distance", "score"};
            profileID = BluetoothActivity.initProfileID(context);
            Calendar startDay, today;
            Calendar[] weekDate;
            List<HistoryHour> historyHourList = null;
            // With no profile the list stays null, so nothing is posted and nothing is broadcast.
            if (profileID != -1) {
                // 从上次上传时间开始，无记录时取最近一周的数据
                today = CalendarHelper.getToday();
                weekDate = CalendarHelper.getLastWeekToTomorrow(today);
                if (date_time != null) {
                    Date date = null;
                    try {
                        // The parsed value is the 13-character prefix that parseLastUploadTime cut
                        // from the reply, read with the same Global.sdf_3 pattern used to format
                        // records below.
                        date = Global.sdf_3.parse(date_time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    startDay = Calendar.getInstance();
                    startDay.setTime(date);
                    historyHourList = DatabaseProvider.queryHistoryHour(context_, profileID, startDay, weekDate[1]);
                } else {
                    historyHourList = DatabaseProvider.queryHistoryHour(context_, profileID, weekDate[0], weekDate[1]);
                }
            }
            if (historyHourList != null) {
                count = historyHourList.size();
                System.out.println("count = " + count);
                // An empty range broadcasts NO_DATA right away, because parseUpload would never
                // reach a count of zero.
                if (count == 0) {
                    broadcastUpdate(ACTION_NETWORK_NO_DATA);
                } else {
                    for (HistoryHour historyHour : historyHourList) {
                        if (historyHour != null) {
                            double distance = 0;
                            // The formatted time is split at its first space into a date part and
                            // an hour part; date is then rebuilt with ":00:00" appended, and hour
                            // is also sent on its own.
                            String date_hour = Global.sdf_3.format(historyHour.getDate().getTime());
                            System.out.println("date_time = " + date_hour);
                            String date = date_hour.split(" ")[0];
                            String hour = date_hour.split(" ")[1];
                            System.out.println(date + "");
                            // distance is always sent as 0; score carries the record's sleep
                            // grade.
                            String[] values = {id, date + " " + hour + ":00:00", hour, String.valueOf(historyHour.getStep()),
                                    String.valueOf(historyHour.getBurn()), String.valueOf(distance), String.valueOf(historyHour.getSleepGrade())};
                            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                            for (int i = 0; i < type.length; i++) {
                                nameValuePairList.add(new BasicNameValuePair(type[i], values[i]));
                            }
                            String url = "saveSleepDataAction.action";
                            // Each record gets its own thread; post's lock makes them run one at a
                            // time, in no fixed order.
                            NetworkHelper.postData(url, nameValuePairList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the upload chain: a reply containing ":00:00.0" or the empty-time marker is routed to
     * HANDLER_RESULT_LAST_TIME, which calls uploadData.
     */
    public static void getLastUpateTime(Context context) {
        context_ = context;
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("userId", id));
        String url = "findLastTimeByUserIdMoveDataAction.action";
        NetworkHelper.postData(url, nameValuePairList);
    }

    /**
     * Its reply is routed by the "sleepData" key; a failed request broadcasts DOWNLOAD_FAIL from
     * post's catch block.
     */
    public static void downData(Context context) {
        context_ = context;
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("userId", id));
        String url = "findByUserIdSleepDataAction.action";
        NetworkHelper.postData(url, nameValuePairList);
    }

    public static void findAllProduct() {

    }

    /**
     * Does not set context_, so post uses the context left by an earlier request method.
     */
    public static void findTheFineMoveRank(Context context, String type) {
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("period", type));
        String url = "findTheFineMoveRankAction.action";
        NetworkHelper.postData(url, nameValuePairList);
    }

    /**
     * Any reply without the failure marker counts as a success, and LOGIN_SUCCESS is broadcast
     * after the parse attempt even when it threw.
     */
    private static String parseLogin(String result) {
        // This local shadows the static id; the caller stores the value that is returned.
        String id = null;
        if (result.contains("账号或密码错误")) {
            broadcastUpdate(ACTION_NETWORK_LOGIN_FAIL);
            System.out.println("fail login");
        } else {
            JSONArray jsonArray;
            try {
                JSONObject result_object = new JSONObject(result);
                jsonArray = result_object.getJSONArray("user");
                // Only the first entry of the "user" array is read; name and password go straight
                // into the shared fields.
                JSONObject sub_object = (JSONObject) jsonArray.opt(0);
                id = sub_object.getString("id");
                name = sub_object.getString("name");
                password = sub_object.getString("password");
                System.out.println("id = " + id + "    name = " + name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            broadcastUpdate(ACTION_NETWORK_LOGIN_SUCCESS);
        }
        return id;
    }

    /**
     * A reply with neither marker sends no broadcast, but receiveResult only routes replies that
     * contain one of them.
     */
    private static void parseRegister(String result) {
        if (result.contains("注册成功")) {
            broadcastUpdate(ACTION_NETWORK_REGISTER_SUCCESS);
        } else if (result.contains("用户名已存在")) {
            broadcastUpdate(ACTION_NETWORK_REGISTER_FAIL);
        }
    }

    /**
     * Builds HistoryHour records from the "sleepData" array, reading date, walkCount, calorie and
     * score as strings and converting them.
     */
    private static List<HistoryHour> parseDownload(String result) {
        JSONArray jsonArray;
        List<HistoryHour> historyhourList = new ArrayList<HistoryHour>();
        try {
            JSONObject totalResult = new JSONObject(result);
            jsonArray = totalResult.getJSONArray("sleepData");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                String date = jsonObject.getString("date");
                String walkCount = jsonObject.getString("walkCount");
                String calorie = jsonObject.getString("calorie");
                String score = jsonObject.getString("score");
                // Any score whose text contains "101" is stored as 0 before parsing.
                if (score.contains("101")) {
                    score = "0";
                }
                // A date that will not parse skips only that record; a number that will not parse
                // throws past this catch to the outer one, which ends the loop and keeps the
                // records already added.
                try {
                    Date date_time = Global.sdf_3.parse(date);
                    System.out.println("date_time == " + date_time);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date_time);
                    HistoryHour history = new HistoryHour();
                    history.setDate(cal);
                    history.setStep(Integer.parseInt(walkCount));
                    history.setSleepGrade(Integer.parseInt(score));
                    history.setBurn(Double.parseDouble(calorie));
                    historyhourList.add(history);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return historyhourList;
    }

    /**
     * Returns null when the server reports no earlier time; otherwise the first 13 characters of
     * the reply, which uploadData parses with Global.sdf_3.
     */
    private static String parseLastUploadTime(String result) {
        String date_time = null;
        if (result.contains("时间为空")) {
            date_time = null;
        } else {
            date_time = result.substring(0, 13);
            Log.i(TAG, "last upload time = " + date_time);
        }
        return date_time;
    }

    /**
     * Counts replies from the per-record posts; with count 3, the third reply makes temp 3,
     * broadcasts UPLOAD_SUCCESS and resets temp to 0.
     */
    private static void parseUpload(String result) {
        temp++;
        System.out.println("count = " + count + "   temp = " + temp);
        if (temp == count) {
            broadcastUpdate(ACTION_NETWORK_UPLOAD_SUCCESS);
            temp = 0;
        }
    }

    private static void parseResetPassword(String result) {
        if (result.contains("修改成功")) {
            broadcastUpdate(ACTION_NETWORK_RESET_PASSWORD_SUCCESS);
        }
    }

    /** 获取ID */
    public static String getID() {
        return id;
    }

    /** 获取用户名 */
    public static String getName() {
        return name;
    }

    /** 获取密码 */
    public static String getPassword() {
        return password;
    }

    /** 设置ID */
    public static void setID(String newID) {
        id = newID;
    }

    /** 设置用户名 */
    public static void setName(String newName) {
        name = newName;
    }

    /** 设置密码 */
    public static void setPassword(String newPassword) {
        password = newPassword;
    }

    /**
     * Routes a reply by the substrings it contains, and the order of checks decides the route. A
     * login reply holding all the user fields matches first, so it is never tested against the
     * later markers. Text that matches no branch is dropped without a broadcast.
     */
    private static void receiveResult(String result) {
        if ((result != null && result != "" && result.contains("user") && result.contains("id") && result.contains("name") && result.contains("password") &&
                result.contains("hight") && result.contains("weight") && result.contains("sex") && result.contains("money")) || result.contains("账号或密码错误")) {
            Bundle bundle = new Bundle();
            bundle.putString("LOGIN", result);
            sendMessage(HANDLER_RESULT_LOGIN, bundle);
        } else if (result.contains("注册成功") || result.contains("用户名已存在")) {
            Bundle bundle = new Bundle();
            bundle.putString("REGISTER", result);
            sendMessage(HANDLER_RESULT_RESIGN, bundle);
        } else if (result.contains("sleepData")) {
            Bundle bundle = new Bundle();
            bundle.putString("DOWNLOAD", result);
            sendMessage(HANDLER_RESULT_DOWNLOAD, bundle);
        } else if (result.contains(":00:00.0") || result.contains("时间为空")) {
            Bundle bundle = new Bundle();
            bundle.putString("LAST_TIME", result);
            sendMessage(HANDLER_RESULT_LAST_TIME, bundle);
        } else if (result.contains("添加成功")) {
            Bundle bundle = new Bundle();
            bundle.putString("UPLOAD", result);
            sendMessage(HANDLER_RESULT_UPLOAD, bundle);
        } else if(result.contains("修改成功")){
            //修改成功
            Bundle bundle = new Bundle();
            bundle.putString("RESET_PASSWORD",result);
            sendMessage(HANDLER_RESULT_RESET_PASSWORD,bundle);
        }
    }

    /*广播更新用户界面*/
    private static void broadcastUpdate(final String action) {
        // Can run on a request thread as well as the handler thread; post calls it from its catch
        // block.
        final Intent intent = new Intent(action);
        Log.i(TAG, "********广播***********");
        context_.sendBroadcast(intent);
    }

    /*发送消息给主线程*/
    private static void sendMessage(int typeHandle, Bundle bundle) {
        // Carries the reply text to myHandler, so parsing and broadcasts leave the request thread.
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = typeHandle;
        myHandler.sendMessage(msg);
    }

    /*新线程发送请求*/
    private static void postData(final String url, final List<NameValuePair> nameValuePairList) {
        // Starts a new thread for every request, so each public method returns before the server
        // answers.
        new Thread() {
            public void run() {
                post(url, nameValuePairList);
            }
        }.start();
    }

    /**
     * Synchronized on the class, so only one request is in flight at a time; the others block on
     * their own threads until it finishes.
     */
    private synchronized static void post(String url, List<NameValuePair> nameValuePairList) {
        HttpEntity requestEnttity;
        // The endpoint name is appended to the server_url string resource; a url that is already
        // complete is handled by the check below.
        String baseUrl = context_.getString(R.string.server_url), URL ;
        URL = baseUrl + url;
        System.out.println("url ==== " + URL);
        InputStream inputStream = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            requestEnttity = new UrlEncodedFormEntity(nameValuePairList);
            HttpPost httpPost;
            if (url.contains("localhost")) {
                httpPost = new HttpPost(url);
            } else {
                httpPost = new HttpPost(URL);
            }
            httpPost.setHeader("Range", "bytes=");
            httpPost.setEntity(requestEnttity);
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String result = "";
            String line = "";
            // Lines are joined without separators, so the marker searches in receiveResult see the
            // reply as one string.
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            System.out.println("result = " + result);
            // An empty reply is never routed, so its request gets no broadcast.
            if (result != null && result != "") {
                receiveResult(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An upload or download that gets no answer is reported, so its progress dialog ends.
            if (url.equals("findByUserIdSleepDataAction.action")) {
                broadcastUpdate(ACTION_NETWORK_DOWNLOAD_FAIL);
            } else if (url.equals("findLastTimeByUserIdMoveDataAction.action") || url.equals("saveSleepDataAction.action")) {
                broadcastUpdate(ACTION_NETWORK_UPLOAD_FAIL);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Each request creates its own client and shuts down its connection manager, so no
            // connection is reused between requests.
            httpClient.getConnectionManager().shutdown();
        }

    }
}
