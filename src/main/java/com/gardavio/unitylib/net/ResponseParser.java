/*
 * Turns JSON response strings into model objects and turns failures into toasts for the user. Each
 * parse method expects an object whose "Type" is "Succeeded" and then reads "Data" or other fields
 * from it. Every failure becomes an ApiException whose message carries the kind of failure: empty
 * for an empty response, "parse error" for JSON that cannot be read, or the full response text
 * when Type is anything else. showError decodes these three message forms, and translateError maps
 * server error codes to local texts through errorMessages.
 */
package com.gardavio.unitylib.net;

import android.content.Context;

import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.model.KeyValue;
import com.gardavio.unitylib.model.ProjectInfo;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将服务器返回的json解析为对象
 *
 */
public class ResponseParser {
    /**
     * The constructor is package-private, so only code in this package creates it. Its message is
     * one of the three forms that showError recognizes.
     */
    public static class ApiException extends Exception {
        ApiException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Keys are the error codes found in the Data.error field of a failed response, and values are
     * the texts shown to the user. The map is public and static, so codes added elsewhere before
     * showError runs are translated too.
     */
    public static HashMap<String, String> errorMessages = new HashMap<>();
    static {
        errorMessages.put("user.login.invalid_password",
                "您输入的密码不正确");
        errorMessages.put("user.login.invalid_type",
                "您的登录方式不正确");
        errorMessages.put("user.login.user_not_found",
                "请求的用户不存在");
        errorMessages.put("validation.too_often",
                "您的请求太频繁，请稍候再试");
        errorMessages.put("validation.mismatch_login",
                "您输入的验证码不正确");
        errorMessages.put("validation.token_error",
                "您输入的验证码已过期");
        errorMessages.put("validation.token_expired",
                "您输入的验证码已过期");
        errorMessages.put("user.save.duplicate_login",
                "您输入的手机已被注册");
    }

    public static KeyValue parseAuth(String jsonResponse) throws ApiException {
        KeyValue info = new KeyValue();
        // When StringUtil.isEmpty reports the response empty, the exception gets an empty message,
        // which showError shows as a server error.
        if(StringUtil.isEmpty(jsonResponse)) {
            Logger.info("json 信息为 null");
            throw new ApiException("");
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String type = jsonObject.getString("Type");
            // Only an exact "Succeeded" fills the result: the key receives Token and the value
            // receives AuthCode. If either field is missing, a JSONException is thrown, which ends
            // as "parse error".
            if(type.equals("Succeeded")) {
                String token = jsonObject.getString("Token");
                String authCode = jsonObject.getString("AuthCode");
                info.setKey(token);
                info.setValue(authCode);
            }
            else {
                // 返回错误
                Logger.info("返回信息错误：" + jsonResponse);
                // ApiException is not a JSONException, so it passes the catch below and reaches
                // the caller with the whole response as its message.
                throw new ApiException(jsonResponse);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            Logger.error("json解析异常", e);
            Logger.debug("json:", jsonResponse);
            // Any JSON error, including a missing Type, collapses into the "parse error" sentinel
            // that showError compares literally.
            throw new ApiException("parse error");
        }
        return info;
    }

    public static List<ProjectInfo> parseArticles(String jsonResponse) throws ApiException {
        List<ProjectInfo> projects = new ArrayList<ProjectInfo>();
        if(StringUtil.isEmpty(jsonResponse)) {
            Logger.info("json 信息为 null");
            throw new ApiException("");
        }
        try {
            JSONObject responseObject = new JSONObject(jsonResponse);
            String type = responseObject.getString("Type");
            if(type.equals("Succeeded")) {
                if(responseObject.getJSONObject("Data") != null) {

                    // Articles sit two levels deep, in Data.Data. An empty array yields an empty
                    // list rather than an exception.
                    JSONArray projectsArray = responseObject.getJSONObject("Data").getJSONArray("Data");
                    for (int i = 0; i < projectsArray.length(); i++) {
                        JSONObject projectObject = projectsArray.getJSONObject(i);
                        ProjectInfo project = new ProjectInfo();

                        project.setThumbnail(projectObject.getString("Title"));
                        project.setName(projectObject.getString("_id"));
                        project.setPreviewUrl(projectObject.getString("Summary"));
                        project.setCreateTime(projectObject.getString("Preview"));
                        project.setPath(projectObject.getString("PublishDate"));
                        project.setStatus(projectObject.getInt("Status"));
                        // The id is a fixed address prefix followed by the name just set and a
                        // slash, so a name "42" ends the id with "42/".
                        project.setId("http://api.example/" + project.getName() + "/");
                        project.setType(1);
                        Object statistic = projectObject.get("Statistic");
                        // org.json stores a JSON null as JSONObject.NULL, whose toString is
                        // "null", so this test catches an explicit null Statistic as well as an
                        // empty value, and both leave width and height at 0. A missing Statistic
                        // key instead makes get throw, which ends as "parse error".
                        if(statistic == null || StringUtil.isEmpty(statistic.toString()) || statistic.toString().equals("null")) {
                            project.setWidth(0);
                            project.setHeight(0);
                        }
                        else {
                            JSONObject statObj = projectObject.getJSONObject("Statistic");
                            project.setWidth(statObj.getInt("Visits"));
                            project.setHeight(statObj.getInt("Likes"));
                        }
                        projects.add(project);
                    }
                }
            }
            else {
                // 返回错误
                Logger.info("返回信息错误：" + jsonResponse);
                throw new ApiException(jsonResponse);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            Logger.error("json解析异常", e);
            Logger.debug("json:", jsonResponse);
            throw new ApiException("parse error");
        }
        return projects;
    }

    /**
     * 获取 json 中的整型类型的 Data 数据
     */
    public static int parseCount(String jsonResponse) throws ApiException {
        if(StringUtil.isEmpty(jsonResponse)) {
            Logger.info("json 信息为 null");
            throw new ApiException("");
        }
        try {
            JSONObject object = new JSONObject(jsonResponse);
            String type = object.getString("Type");
            if(type.equals("Succeeded")) {
                // For example, {"Type":"Succeeded","Data":5} returns 5. A Data value that cannot
                // be read as a number throws JSONException and becomes "parse error".
                return object.getInt("Data");
            }
            else {
                // 返回错误
                Logger.info("返回信息错误：" + jsonResponse);
                throw new ApiException(jsonResponse);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            Logger.error("json解析异常", e);
            Logger.debug("json:", jsonResponse);
            throw new ApiException("parse error");
        }
    }

    public static List<String> parseStringList(String jsonResponse) throws ApiException {
        if(StringUtil.isEmpty(jsonResponse)) {
            Logger.info("JSON 信息为 null");
            throw new ApiException("");
        }
        try {
            JSONObject completeObject = new JSONObject(jsonResponse);
            String type = completeObject.getString("Type");
            if(type.equals("Succeeded")) {
                // Here Data must be an array. Each element is read by index and kept in order, so
                // ["a","b"] gives a two-element list.
                JSONArray messageArray = completeObject.getJSONArray("Data");
                List<String> messageList = new ArrayList<>();
                for(int i = 0; i < messageArray.length(); i++) {
                    messageList.add(messageArray.getString(i));
                }
                return messageList;
            }
            else {
                Logger.info("返回信息错误：" + jsonResponse);
                throw new ApiException(jsonResponse);
            }
        } catch(JSONException e) {
            e.printStackTrace();
            // Unlike the other parsers, this one logs only the response text and not the exception
            // before raising the same sentinel.
            Logger.debug("JSON 解析异常: ", jsonResponse);
            throw new ApiException("parse error");
        }
    }

    public static void showError(Context context, ApiException ex) {
        String message = ex.getMessage();
        // An empty message comes from the empty-response check in the parsers, so it is tested
        // before the message is compared with the sentinel.
        if (StringUtil.isEmpty(message)) {
            Logger.toast(context, "服务器异常");
        }
        else if(message.equals("parse error")) {
            Logger.toast(context, "解析异常");
        }
        else {
            try {
                // Any other message is the raw failed response, so it is parsed again here to find
                // the reason.
                JSONObject jsonObject = new JSONObject(message);
                String errorMsg = "";
                // When isNull reports that Data is present, its error code is translated; if Data
                // holds no "error", errorMsg stays empty and the toast shows only the prefix. When
                // Data is absent, the top-level Message is shown unchanged.
                if(!AppInstallChecker.isNull(jsonObject, "Data")) {
                    JSONObject errorObject = jsonObject.getJSONObject("Data");
                    if(!AppInstallChecker.isNull(errorObject, "error")) {
                        errorMsg = translateError(errorObject.getString("error"));
                    }
                }
                else {
                    errorMsg = jsonObject.getString("Message");
                }
                Logger.toast(context, "异常：" + errorMsg);
            } catch (JSONException e) {
                Logger.error("解析异常异常", e);
                Logger.toast(context, "异常：" + message);
            }
        }
    }

    private static String translateError(String error) {
        // For example, "validation.too_often" returns its mapped text, while a code with no entry,
        // such as "user.unknown", is returned as it is, so the toast still shows the code.
        String localizedError = errorMessages.get(error);
        if(!StringUtil.isEmpty(localizedError))
            return localizedError;
        else
            return error;
    }
}
