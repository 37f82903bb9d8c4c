/*
 * Builds JSON request bodies for the account and content endpoints of a remote API and posts them
 * through HttpUtil, with each method returning the string that HttpUtil.post gives back. Sign-in,
 * registration, password recovery and reset go straight to HttpUtil.post. The other calls go
 * through sendAuthorized, which adds token and auth-code headers read from Config, so those values
 * must be stored under "token" and "authCode" before such calls. Each method that builds a body
 * returns null if building the JSON throws, after printing the stack trace.
 */
package com.gardavio.unitylib.net;

import android.net.Uri;
import android.os.Build;

import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.HttpUtil;
import com.gardavio.xlib.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装网络请求接口
 *
 */
public class ApiService {
    /**
     * Every endpoint URL is this prefix plus a path. The field is public and not final, so
     * assigning it changes the target of all later requests.
     */
    public static String baseUrl = "https://api.example";

    /**
     * Both headers are read from Config on every call, so a new token stored there applies to the
     * next request. getProfile and getCubemaps pass null as params here.
     */
    private static String sendAuthorized(String url, String params) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-API-Token", Config.getInstance().getString("token"));
        headers.put("x-API-AuthCode", Config.getInstance().getString("authCode"));

        return HttpUtil.post(url, params, headers);
    }

    public static String login(String mobile, String password) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("Name", mobile);
            paramObject.put("Password", password);
            // Unlike the Contents calls, this request goes to HttpUtil.post directly and carries
            // no token headers.
            result = HttpUtil.post(baseUrl + "/Accounts/Authenticate", paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String register(String mobile, String password) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("Mobile", mobile);
            paramObject.put("Password", password);
            result = HttpUtil.post(baseUrl + "/Accounts/Register",
                    paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String changeToken(String mobile, String newToken) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("Mobile", mobile);
            // The Password field is filled from the "tempPwd" value kept in Config rather than
            // from a parameter, and the new token travels in the NewPassword field.
            paramObject.put("Password", Config.getInstance().getString("tempPwd"));
            paramObject.put("NewPassword", newToken);
            result = sendAuthorized(baseUrl + "/Accounts/ModifyToken", paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 校验验证码
     */
    public static String verifyToken(String mobile, String token) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("Mobile", mobile);
            paramObject.put("Token", token);
            result = sendAuthorized(baseUrl + "/Accounts/VerifyToken",
                    paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String findPassword(String mobile) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            // The mobile number is sent under the key "Identity", not under "Mobile" as in the
            // other account calls.
            paramObject.put("Identity", mobile);
            result = HttpUtil.post(baseUrl + "/Accounts/FindPassword", paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String resetPassword(String mobile, String token,  String newPass) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("Mobile", mobile);
            paramObject.put("Token", token);
            paramObject.put("Password", newPass);
            result = HttpUtil.post(baseUrl + "/Accounts/ResetPassword", paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取文章列表
     */
    public static String getContents(int page) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            // Page is put as a JSON number, so page 2 is sent as {"Page":2}.
            paramObject.put("Page", page);
            result = sendAuthorized(baseUrl + "/Contents/GetContents",
                    paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getProfile() {
        // No body is built here; null goes to sendAuthorized as params.
        return sendAuthorized(baseUrl + "/Accounts/Profile", null);
    }

    public static String updateContents(String[] ids, int status) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            // The JSONArray constructor that takes an array exists only from Android API level 19.
            // Older devices therefore send a fixed text instead of the id list under "Contents".
            // For example, ids {"a","b"} with status 2 give {"Contents":["a","b"],"Status":2}.
            if(Build.VERSION.SDK_INT >= 19)
                paramObject.put("Contents", new JSONArray(ids));
            else
                paramObject.put("Contents", "机型不兼容");
            paramObject.put("Status", status);
            Logger.info(paramObject.toString());
            result = sendAuthorized(baseUrl + "/Contents/UpdateContents",
                    paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getCubemaps(String name, String folder, String extension) {
        // Each value passes through Uri.encode before it goes into the query string, so a space or
        // an ampersand in a name cannot split the query; for example "a b" becomes "a%20b". The
        // parameters travel in the URL, and the body is null.
        return sendAuthorized(baseUrl + "/Contents/GetCubemaps?Folder="
                + Uri.encode(folder) + "&Name=" + Uri.encode(name) + "&Extension=" + Uri.encode(extension), null);
    }

    /**
     * 修改昵称
     * @param newName 新昵称
     */
    public static String modifyName(String newName) {
        String result = null;
        JSONObject paramObject = new JSONObject();
        try {
            // The only field sent is Name, which holds the new nickname, and the request goes
            // through sendAuthorized.
            paramObject.put("Name", newName);
            result = sendAuthorized(baseUrl + "/Accounts/ModifyName", paramObject.toString());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
