/*
 * Wraps every request the app makes to one remote form-POST service. Each public method packs a
 * "method" name and its arguments into name/value pairs, sends them through sendHttpPostMsg
 * (joinUser alone builds a multipart body) and parses the JSON reply, whose "result" member
 * carries a numeric "code". The outcome of each call is written into the single m_lastErrorCode
 * slot of the shared instance, and getLastErrorCode and getLastErrorString read it back. That
 * outcome is either a server code or one of the local failure codes declared here. Every request
 * blocks the calling thread until the reply is read, and each new call overwrites the previous
 * call's code, so a caller reads the code before starting another request.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.valvovan.mom_brush.rolling.advanced.R;
import com.valvovan.mom_brush.rolling.advanced.data.AutoFeedbackItem;
import com.valvovan.mom_brush.rolling.advanced.data.BannerItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingItem;
import com.valvovan.mom_brush.rolling.advanced.data.BrushingResult;
import com.valvovan.mom_brush.rolling.advanced.data.CareFeedbackItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no request state besides m_lastErrorCode: each request creates its own HttpClient and
 * parameter list, so calls depend on each other only through that slot.
 */
public class NM {
    private static final String TAG = "NM";
    /**
     * The one instance handed out by getInstance, created on first use; because all methods run on
     * it, they also share m_lastErrorCode.
     */
    private static NM m_instance;

    // Error code

    public final static int ERR_SUCCESS = 0;

    // Client Exception
    public final static int ERR_UNKNOWN_EXCEPTION          = 5000;
    /**
     * Codes 5000 to 12000 are produced by this class itself rather than read from a reply, which
     * keeps them apart from the server's 1000s and 2000s in the same m_lastErrorCode.
     * ERR_UNKNOWN_EXCEPTION is also what sendUserInfo and sendBrushingResult report when the
     * reply's method or msg does not match what was sent.
     */
    public final static int ERR_SYSTEM_EXCEPTION           = 6000;
    /**
     * Set whenever a reply cannot be parsed or lacks an expected key. Because sendHttpPostMsg
     * returns "" on any network failure and new JSONObject("") throws, a lost connection in the
     * form-POST methods also ends up as this code rather than ERR_IO_EXCEPTION.
     */
    public final static int ERR_JSON_EXEPTION              = 7000; // checked exception .. catch ..
    /**
     * Only joinUser sets this, when the given bitmap cannot be written to its temporary JPEG file.
     */
    public final static int ERR_CANNOT_SAVE_TEMP_FILE      = 8000;
    /**
     * Set only by joinUser, for a failure closing the temporary file, executing the multipart
     * request or reading its body; the form-POST methods never see an IOException because
     * sendHttpPostMsg absorbs it.
     */
    public final static int ERR_IO_EXCEPTION               = 9000;
    /**
     * Set only by joinUser when executing the multipart POST throws ClientProtocolException.
     */
    public final static int ERR_CLIENT_PROTOCOL_EXCEPTION  = 10000;
    /**
     * Set only by joinUser when EntityUtils.toString fails to parse the reply entity.
     */
    public final static int ERR_PARSE_EXCEPTION            = 11000;
    /**
     * Set only by joinUser when building one of the StringBody parts throws while the multipart
     * body is assembled.
     */
    public final static int ERR_UNSUPPORTED_ENCODING_EXCEPTION = 12000;


    // Invalid request exception
    public final static int ERR_INVALID_METHOD = 1001;
    /**
     * These request-validation codes, like ERR_INVALID_METHOD above, arrive in the reply's "code"
     * field and are stored unchanged; getLastErrorString has a message for each.
     */
    public final static int ERR_MISSING_PARAMETER = 1002;
    public final static int ERR_INVALID_PARAMETER = 1003;

    // Server runtime error
    public final static int ERR_AUTH_FAILED = 2000;
    /**
     * The 2000-range codes are server outcomes copied from the reply's "code" field without
     * translation; loginUser, for instance, both stores and returns ERR_PASSWORD_NOT_MATCHED as
     * received.
     */
    public final static int ERR_PERMISION_DENIED = 2001;
    public final static int ERR_USER_ID_DUPLICATED = 2002;
    public final static int ERR_CARE_ID_DUPLICATED = 2003;
    public final static int ERR_USER_NOT_EXIST = 2004;
    public final static int ERR_CARE_NOT_EXIST = 2005;
    public final static int ERR_PASSWORD_NOT_MATCHED = 2006;
    public final static int ERR_USER_ALREADY_ADDED = 2007;
    public final static int ERR_EMAIL_DUPLICATED = 2009;

    /**
     * Single slot holding the outcome of the most recent request, either a server code or one of
     * the local codes above. Every public request method overwrites it, including the list
     * getters, which return data and report their status only through here.
     */
    private int m_lastErrorCode;
    private static final boolean DEBUG = true;
    private static final boolean m_bLocal = false;

    /**
     * Endpoint for every request, read once when the class is initialised from the nm.base_url
     * system property, with the built-in value used when the property is absent; setting the
     * property after the class has loaded changes nothing.
     */
    private static final String BASE_URL = System.getProperty("nm.base_url", "http://203.0.113.10/mombrush/api/service.php");
    /**
     * Private, so the only instance is the one getInstance creates; the slot starts at
     * ERR_SUCCESS, so getLastErrorString returns "" before any request has run.
     */
    private NM() {
        m_lastErrorCode = ERR_SUCCESS;
        Util.getInstance().printLog(DEBUG, TAG, "[NM]");
    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NM getInstance() {
        if (m_instance == null)
            m_instance = new NM();
        return m_instance;
    }

    public void setLastErrorCode(int errorCode) {
        m_lastErrorCode = errorCode;
    }

    /**
     * Returns whatever the most recently finished request stored, which belongs to the caller's
     * own request only if nothing else ran in between.
     */
    public int getLastErrorCode() {
        return m_lastErrorCode;
    }

    /**
     * Sends params as a UTF-8 url-encoded form body to url with a fresh DefaultHttpClient and
     * returns the reply body as text. It returns "" when the reply has no entity or when anything
     * throws, and every caller passes the result straight to new JSONObject, which turns "" into
     * ERR_JSON_EXEPTION. The HTTP status is not examined, so whatever body comes back is returned.
     */
    public String sendHttpPostMsg(String url, List<NameValuePair> params)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[sendHttpPostMsg]");

        String res = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);

            // UTF-8 is named explicitly so user-entered values such as names are percent-encoded
            // from their UTF-8 bytes.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");

            post.setEntity(ent);
            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();

            // With no entity, res keeps its initial "" and that is returned.
            if (resEntity != null) {
                res = EntityUtils.toString(resEntity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the response log below, unlike sendHttpGetMsg, which logs its
            // "" result too.
            return "";
        }
        Util.getInstance().printLog(DEBUG, TAG, "[sendHttpPostMsg] Response : " + res);
        return res;
    }

    /**
     * Same pattern as sendHttpPostMsg for a plain GET on url: the body text is returned, or ""
     * when there is no entity or the request throws; the exception message is logged and execution
     * falls through to the normal response log.
     */
    public String sendHttpGetMsg(String url)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[sendHttpGetMsg]");

        String res = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                res = EntityUtils.toString(resEntityGet);
            }
         }
        catch (Exception e) {
            Util.getInstance().printLog(DEBUG, TAG, "[sendHttpGetMsg] exception occured : " + e.getMessage());
            e.printStackTrace();
        }
        Util.getInstance().printLog(DEBUG, TAG, "[sendHttpGetMsg] Response : " + res);
        return res;
    }

    /**
     * Asks for banner_list with the app grade, app type, locale and current user id, and turns
     * each entry of result.list into a BannerItem. The server's code is not consulted, and a
     * missing result or list ends with an empty list and ERR_JSON_EXEPTION, never null. An entry
     * that fails to parse is logged and skipped while the rest are still added, and the
     * ERR_SUCCESS written after the loop replaces any per-entry ERR_JSON_EXEPTION, so skipped
     * entries show only in the log.
     */
    public ArrayList<BannerItem> getBannerList()
    {
        Util.getInstance().printLog(DEBUG, TAG, "[getBannerList] userId :  " + DM.getInstance().getUserId()
                                                + ", appGrade : " + Globals.getInstance().getAppGrade()
                                                + ", appType : " + Globals.getInstance().getAppType());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "banner_list"));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("uid", DM.getInstance().getUserId()));
        params.add(new BasicNameValuePair("locale", String.valueOf(Globals.getInstance().getLocale())));

        // On a network failure rawResult is "", which the JSONObject constructor below rejects,
        // giving an empty list and ERR_JSON_EXEPTION.
        String rawResult = sendHttpPostMsg(BASE_URL, params);

        // process raw result
        ArrayList<BannerItem> bannerList = new ArrayList<BannerItem>();
        try {
            JSONObject response = new JSONObject(rawResult);
            // "result" is fetched with getString and re-parsed; Android's org.json getString
            // coerces a nested object to its JSON text, so this works whether the server embeds an
            // object or a JSON-encoded string.
            JSONObject result = new JSONObject(response.getString("result"));

            JSONArray entries = new JSONArray(result.getString("list"));
            for(int i = 0; i < entries.length(); i++) {
                try {
                    JSONObject entry = entries.getJSONObject(i);
                    BannerItem item = new BannerItem();

                    item.setContent(entry.getString("content"));
                    item.setImgUrl(entry.getString("img_url"));
                    // orientation is read as text and converted with Integer.valueOf, so both "1"
                    // and 1 in the reply give 1.
                    item.setOrientation(Integer.valueOf(entry.getString("orientation")));

                    bannerList.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLastErrorCode(ERR_JSON_EXEPTION);
                    Util.getInstance().printLog(DEBUG, TAG, "[getBannerList] exception occured : " + e.getMessage());
                }
            }

            setLastErrorCode(ERR_SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return  bannerList;
    }

    /**
     * Registers a user through join_user without a password or picture bytes, sending imgUrl as a
     * plain field. Gender is reduced to one letter and the birth date string is turned into epoch
     * milliseconds before sending. The return value is ERR_SUCCESS whenever the reply echoes
     * method join_user with msg METHOD_SUCCESS, even if its code is non-zero; that code is kept
     * only in the last error slot, so callers check getLastErrorCode as well.
     */
    public int sendUserInfo(String userId, String userName, String userGender, String userBirthDate, String imgUrl)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[sendUserInfo]");

        String gender;
        // Only "male", in any letter case, becomes "M"; every other value, including "female", ""
        // or a misspelling, is sent as "F".
        if (userGender.equalsIgnoreCase("male"))
        {
            gender = "M";
        } else {
            gender = "F";
        }

        // The string must follow yyyy.MM.dd, e.g. "2010.03.15"; getTime() then gives the
        // milliseconds sent as birth_date, the same form loginUser converts back with that
        // pattern.
        long birthDate  = Util.getInstance().getDateFromString(userBirthDate, "yyyy.MM.dd").getTime();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "join_user"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("unm", userName));
        params.add(new BasicNameValuePair("gender", gender));
        params.add(new BasicNameValuePair("birth_date", String.valueOf(birthDate)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));
        params.add(new BasicNameValuePair("client_platform", "0"));
        params.add(new BasicNameValuePair("img_url", imgUrl));

        String rawResult = sendHttpPostMsg(BASE_URL, params);

        int returnValue = ERR_SUCCESS;
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            String method = result.getString("method");
            // code arrives as text and Integer.valueOf converts it; a non-numeric value throws
            // NumberFormatException, which the JSONException handler below does not catch, so it
            // propagates to the caller.
            int    code   = Integer.valueOf(result.getString("code"));
            String msg    = result.getString("msg");

            // Both checks ignore letter case; a reply for another method or with any other msg
            // falls to the else branch and reports ERR_UNKNOWN_EXCEPTION through both the return
            // value and the last error slot.
            if (method.equalsIgnoreCase("join_user") &&  msg.equalsIgnoreCase("METHOD_SUCCESS"))
            {
                // Example: a reply with method "join_user", msg "METHOD_SUCCESS" and code "2002"
                // makes the method return ERR_SUCCESS while getLastErrorCode gives
                // ERR_USER_ID_DUPLICATED.
                setLastErrorCode(code);
            } else {
                returnValue = ERR_UNKNOWN_EXCEPTION;
                setLastErrorCode(ERR_UNKNOWN_EXCEPTION);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            returnValue = ERR_JSON_EXEPTION;
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return returnValue;
    }

    /**
     * Logs in with user_login and returns the server's code, or ERR_JSON_EXEPTION when the reply
     * cannot be read; the return value always equals the stored last error. On code 0 the profile
     * in result.info is copied into DM through its setters.
     */
    public int loginUser(String userId, String userPwd)
    {
        Util.getInstance().printLog(DEBUG, TAG, String.format("[loginUser] userId : %s", userId));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "user_login"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("upw", userPwd));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));

        String rawResult = sendHttpPostMsg(BASE_URL, params);

        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            int    code   = Integer.valueOf(result.getString("code"));
            // Stored before the success check so a refusal such as ERR_PASSWORD_NOT_MATCHED is
            // both returned and available to getLastErrorString.
            setLastErrorCode(code);

            if (code == ERR_SUCCESS)
            {
                // info must be a real JSON object here, since getJSONObject does not re-parse a
                // string as the getString calls elsewhere do. The setters run in order, so if a
                // later key such as uname is missing, the earlier values are already stored when
                // the JSONException reaches the catch, and the method returns ERR_JSON_EXEPTION
                // although the server accepted the login.
                JSONObject info = result.getJSONObject("info");
                DM.getInstance().setUserId(info.getString("uid"));
                DM.getInstance().setUserImgUrl(info.getString("img_url"));
                // birth_date arrives as epoch milliseconds in text and is turned back into a
                // yyyy.MM.dd string, the pattern sendUserInfo and joinUser parse.
                DM.getInstance().setUserBirthdate(Util.getInstance().getDateStringFromMillis(Long.valueOf(info.getString("birth_date")),"yyyy.MM.dd"));
                DM.getInstance().setUserGender(info.getString("gender"));
                DM.getInstance().setUserName(info.getString("uname"));
            }
        }  catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
            return ERR_JSON_EXEPTION;
        }
        return getLastErrorCode();
    }

    /**
     * Registers a user with a password through join_user_2 as a multipart POST, optionally
     * carrying a profile picture. A non-null bitmap is first written to a temporary JPEG and
     * attached as bin_img, and that file is deleted once execute has returned or thrown. Each
     * stage maps its failure to its own local code and returns at once; otherwise the server's
     * code is stored. The value returned is always the last error slot.
     */
    public int joinUser(String userId, String userPwd, String userName, String userGender, String userBirthDate, Bitmap binImg)
    {
        Util.getInstance().printLog(DEBUG, TAG, String.format("[joinUser] userId : %s, userName : %s, " +
                                                                         "userGender : %s, userBirthdate : %s",
                                                                 userId, userName, userGender, userBirthDate));

        HttpClient client = new DefaultHttpClient();
        OutputStream out = null;
        FileBody bin = null;
        // Named after the current millisecond inside Globals.USER_IMG_FILE_PATH; the path is built
        // even without a bitmap so the finally block after execute can use it.
        String strTempFile = Globals.USER_IMG_FILE_PATH + "/" + System.currentTimeMillis() + ".jpg";

        // Without a bitmap no file is written and no bin_img part is added; the later delete step
        // finds no file and does nothing.
        if (binImg != null)
        {
            File fileCacheItem = new File(strTempFile);
            try {
                // createNewFile throws IOException when the directory is missing or not writable,
                // which lands in the catch below as ERR_CANNOT_SAVE_TEMP_FILE.
                fileCacheItem.createNewFile();
                out = new FileOutputStream(fileCacheItem);
                // Quality 100 is the top of the 0 to 100 range Bitmap.compress accepts for JPEG.
                binImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                bin = new FileBody(fileCacheItem);
            } catch (Exception e) {
                e.printStackTrace();
                setLastErrorCode(ERR_CANNOT_SAVE_TEMP_FILE);
                return getLastErrorCode();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        setLastErrorCode(ERR_IO_EXCEPTION);
                        return getLastErrorCode();
                    }
                }
            }
        }

        HttpPost post = new HttpPost(BASE_URL);
        // BROWSER_COMPATIBLE mode writes part headers the way a browser form submission does.
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        try{
            // Fixed ASCII values such as the method name and the numeric grade and type use
            // StringBody's default charset, while the user-entered fields below are given UTF-8
            // explicitly so non-ASCII names survive.
            reqEntity.addPart(new FormBodyPart("method", new StringBody("join_user_2")));
            reqEntity.addPart(new FormBodyPart("app_grade", new StringBody(String.valueOf(Globals.getInstance().getAppGrade()))));
            reqEntity.addPart(new FormBodyPart("app_type", new StringBody(String.valueOf(Globals.getInstance().getAppType()))));
            reqEntity.addPart(new FormBodyPart("uid", new StringBody(userId, Charset.forName("UTF-8"))));
            reqEntity.addPart(new FormBodyPart("upw", new StringBody(userPwd, Charset.forName("UTF-8"))));
            reqEntity.addPart(new FormBodyPart("unm", new StringBody(userName, Charset.forName("UTF-8"))));
            // Unlike sendUserInfo, the gender string is sent exactly as passed, with no reduction
            // to M or F.
            reqEntity.addPart(new FormBodyPart("gender", new StringBody(userGender, Charset.forName("UTF-8"))));
            // img_url is left empty here because the picture, if any, travels as the bin_img file
            // part instead.
            reqEntity.addPart(new FormBodyPart("img_url", new StringBody("")));
            // Same conversion as sendUserInfo: a yyyy.MM.dd string becomes epoch milliseconds sent
            // as text.
            reqEntity.addPart(new FormBodyPart("birth_date", new StringBody(String.valueOf(Util.getInstance().getDateFromString(userBirthDate, "yyyy.MM.dd").getTime()))));
            reqEntity.addPart(new FormBodyPart("client_platform", new StringBody("0")));
            if (bin != null)
            {
                reqEntity.addPart("bin_img", bin);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_UNSUPPORTED_ENCODING_EXCEPTION);
            return getLastErrorCode();
        }
        post.setEntity(reqEntity);
        HttpResponse responsePOST = null;
        // Each transport failure gets its own code and returns at once; the finally block still
        // runs first, so the temporary picture is removed whether execute succeeded or threw.
        try {
            responsePOST = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_CLIENT_PROTOCOL_EXCEPTION);
            return getLastErrorCode();
        } catch (IOException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_IO_EXCEPTION);
            return getLastErrorCode();
        } finally {
            // delete temp file
            File f = new File(strTempFile);
            if (f.exists()) {
                f.delete();
            }
        }

        // responsePOST is non-null here because every failing path of execute has already
        // returned.
        HttpEntity resEntity = responsePOST.getEntity();
        if (resEntity != null) {
            String rawResult =null;
            try {
                // Reading the body can throw ParseException or IOException, mapped to
                // ERR_PARSE_EXCEPTION and ERR_IO_EXCEPTION; a readable body that is not valid JSON
                // or lacks result.code gives ERR_JSON_EXEPTION instead.
                rawResult = EntityUtils.toString(resEntity);
                try {
                    JSONObject response = new JSONObject(rawResult);
                    JSONObject result = new JSONObject(response.getString("result"));
                    Util.getInstance().printLog(DEBUG, TAG, "response : " + response.getString("result"));
                    int code = Integer.valueOf(result.getString("code"));
                    setLastErrorCode(code);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLastErrorCode(ERR_JSON_EXEPTION);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                setLastErrorCode(ERR_PARSE_EXCEPTION);
            } catch (IOException e) {
                e.printStackTrace();
                setLastErrorCode(ERR_IO_EXCEPTION);
            }
        }
        return getLastErrorCode();
    }

    /**
     * Uploads one brushing session through brush_upload: the session totals go as single fields,
     * and its per-part BrushingItem list is flattened into four parallel comma-separated strings
     * plus total_num giving their length. The reply is judged like sendUserInfo's, so ERR_SUCCESS
     * is returned when method and msg match and the server code is kept only in the last error
     * slot.
     */
    public int sendBrushingResult(BrushingResult result)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[sendBrushingResult]");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "brush_upload"));
        params.add(new BasicNameValuePair("uid", result.getUserId()));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));
        params.add(new BasicNameValuePair("brushing_date", String.valueOf(result.getBrushingDate())));
        params.add(new BasicNameValuePair("elapsed_time", String.valueOf(result.getTotalBrushingTime())));
        params.add(new BasicNameValuePair("left_balance", String.valueOf(result.getLeftBalanceCnt())));
        params.add(new BasicNameValuePair("right_balance", String.valueOf(result.getRightBalanceCnt())));
        params.add(new BasicNameValuePair("up_balance", String.valueOf(result.getUpBalanceCnt())));
        params.add(new BasicNameValuePair("down_balance", String.valueOf(result.getDownBalanceCnt())));
        // total_num is the number of values in each of pos, good, bad and duration, so the server
        // can split them into that many aligned entries.
        params.add(new BasicNameValuePair("total_num", String.valueOf(result.getResultList().size())));

        String paramPartId = "";
        String paramGoodCnt = "";
        String paramBadCnt = "";
        String paramBrushingTime = "";

        // Items keep their list order, so position k in every string belongs to the same part. The
        // first item is written without a separator and each later one gets a leading comma: parts
        // 3 and 5 with good counts 10 and 4 give pos "3,5" and good "10,4". An empty list sends
        // total_num "0" and four empty strings.
        for(int i = 0; i < result.getResultList().size(); i++) {
            BrushingItem item = result.getResultList().get(i);
            if(i < 1){
                paramPartId += String.valueOf(item.getPartId());
                paramGoodCnt += String.valueOf(item.getGoodCnt());
                paramBadCnt += String.valueOf(item.getBadCnt());
                paramBrushingTime += String.valueOf(item.getDuration());
            } else if(i > 0 && i < result.getResultList().size()){
                paramPartId += "," + String.valueOf(item.getPartId());
                paramGoodCnt += "," + String.valueOf(item.getGoodCnt());
                paramBadCnt += "," + String.valueOf(item.getBadCnt());
                paramBrushingTime += "," + String.valueOf(item.getDuration());
            }
        }

        params.add(new BasicNameValuePair("pos", paramPartId));
        params.add(new BasicNameValuePair("good", paramGoodCnt));
        params.add(new BasicNameValuePair("bad", paramBadCnt));
        params.add(new BasicNameValuePair("duration", paramBrushingTime));

        String rawResult = sendHttpPostMsg(BASE_URL, params);

        int returnValue = ERR_SUCCESS;
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject resultJson = new JSONObject(response.getString("result"));
            String method = resultJson.getString("method");
            int    code   = Integer.valueOf(resultJson.getString("code"));
            String msg    = resultJson.getString("msg");

            // A mismatched method or msg returns ERR_UNKNOWN_EXCEPTION; a match returns
            // ERR_SUCCESS and leaves the server code in the last error slot.
            if (method.equalsIgnoreCase("brush_upload") &&  msg.equalsIgnoreCase("METHOD_SUCCESS"))
            {
                setLastErrorCode(code);
            } else {
                returnValue = ERR_UNKNOWN_EXCEPTION;
                setLastErrorCode(ERR_UNKNOWN_EXCEPTION);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            returnValue = ERR_JSON_EXEPTION;
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return returnValue;
    }

    /**
     * Fetches auto_feedback_list for userId between startDate and endDate and builds one
     * AutoFeedbackItem per entry. The result is null when the reply cannot be read, an empty list
     * when the server's code is non-zero, and otherwise the parsed items, with the server code
     * stored last. Unlike getBannerList, count and list are read from the top level of the reply,
     * not from inside result.
     */
    public ArrayList<AutoFeedbackItem> getAutoFeedbackList(String userId, long startDate, long endDate, int appGrade, int appType) {
        Util.getInstance().printLog(DEBUG, TAG, "[getAutoFeedbackList]");

        ArrayList<AutoFeedbackItem> itemList = new ArrayList<AutoFeedbackItem>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("method", "auto_feedback_list"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(appGrade)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(appType)));
        params.add(new BasicNameValuePair("start_date", String.valueOf(startDate)));
        params.add(new BasicNameValuePair("end_date", String.valueOf(endDate)));

        String rawResult = sendHttpPostMsg(BASE_URL, params);
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));

            int code = Integer.valueOf(result.getString("code"));

            if(code == ERR_SUCCESS) {
                // The loop runs count times rather than over the array's length; an index past the
                // end of list makes getJSONObject throw inside the per-item try, so that index is
                // only logged and skipped.
                int count = response.getInt("count");
                JSONArray items = new JSONArray(response.getString("list"));

                for(int i = 0; i < count; i++) {
                    try {
                        // Every field below has its own fallback, so only this getJSONObject call
                        // can reach the per-item catch.
                        JSONObject item = items.getJSONObject(i);

                        AutoFeedbackItem feedbackItem = new AutoFeedbackItem();

                        try{
                            // fd_time is read as text and converted, so a numeric or quoted value
                            // both work; a missing key gives date 0.
                            feedbackItem.setDate(Long.valueOf(item.getString("fd_time")));
                        } catch (JSONException e) {
                            feedbackItem.setDate(0);
                        }

                        // periodic risk
                        try{
                            // getInt also accepts numeric strings; each risk that is missing or
                            // not a number falls back to Globals.RISK_MED on its own, so one bad
                            // field never drops the whole item.
                            feedbackItem.setPeriodicRisk(item.getInt("periodic_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setPeriodicRisk(Globals.RISK_MED);
                        }

                        // steady risk
                        try{
                            feedbackItem.setSteadyRisk(item.getInt("steady_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setSteadyRisk(Globals.RISK_MED);
                        }

                        // Time risk
                        try{
                            feedbackItem.setTimeRisk(item.getInt("time_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setTimeRisk(Globals.RISK_MED);
                        }

                        // balance risk
                        try{
                            feedbackItem.setBalanceRisk(item.getInt("balance_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setBalanceRisk(Globals.RISK_MED);
                        }

                        // part risk
                        try{
                            feedbackItem.setPartRisk(item.getInt("part_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setPartRisk(Globals.RISK_MED);
                        }

                        // tendency risk
                        try{
                            feedbackItem.setTendencyRisk(item.getInt("tendency_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setTendencyRisk(Globals.RISK_MED);
                        }

                        // total risk
                        try{
                            feedbackItem.setTotalRisk(item.getInt("total_risk"));
                        } catch (JSONException e) {
                            feedbackItem.setTotalRisk(Globals.RISK_MED);
                        }

                        try{
                            // The brushing totals fall back to 0 when absent or not numeric.
                            feedbackItem.setTotalBrushingTime(item.getInt("total_brushing_time"));
                        } catch (JSONException e) {
                            feedbackItem.setTotalBrushingTime(0);
                        }

                        try{
                            feedbackItem.setTotalBrushingTimes(item.getInt("total_brushing_times"));
                        } catch (JSONException e) {
                            feedbackItem.setTotalBrushingTimes(0);
                        }

                        try{
                            feedbackItem.setTotalBrushingDay(item.getInt("total_brushing_day"));
                        } catch (JSONException e) {
                            feedbackItem.setTotalBrushingDay(0);
                        }

                        try{
                            feedbackItem.setTotalBrushingPart(item.getInt("total_brushing_part"));
                        } catch (JSONException e) {
                            feedbackItem.setTotalBrushingPart(0);
                        }

                        try{
                            // A missing or non-numeric emergency value becomes
                            // Globals.NO_EMERGENCY.
                            feedbackItem.setEmergency(item.getInt("emergency"));
                        } catch (JSONException e) {
                            feedbackItem.setEmergency(Globals.NO_EMERGENCY);
                        }

                        itemList.add(feedbackItem);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        setLastErrorCode(ERR_JSON_EXEPTION);
                        Util.getInstance().printLog(DEBUG, TAG, "[getAutoFeedbackList] exception occured : " + e.getMessage());
                    }
                }
            }
            // Written after the loop, so the server code, 0 on this path, replaces any
            // ERR_JSON_EXEPTION set for a skipped item; skipped items show only in the log.
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            itemList = null;
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return itemList;
    }

    /**
     * Same request shape and return rules as getAutoFeedbackList but for care_feedback_list,
     * producing CareFeedbackItem entries that hold only a date and a message. Here the loop
     * follows the list's own length, and no count key is read.
     */
    public ArrayList<CareFeedbackItem> getCareFeedbackList(String userId, long startDate, long endDate, int appGrade, int appType) {
        Util.getInstance().printLog(DEBUG, TAG, "[getCareFeedbackList]");

        ArrayList<CareFeedbackItem> itemList = new ArrayList<CareFeedbackItem>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("method", "care_feedback_list"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(appGrade)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(appType)));
        params.add(new BasicNameValuePair("start_date", String.valueOf(startDate)));
        params.add(new BasicNameValuePair("end_date", String.valueOf(endDate)));

        String rawResult = sendHttpPostMsg(BASE_URL, params);
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));

            int code = Integer.valueOf(result.getString("code"));

            if(code == ERR_SUCCESS) {
                JSONArray items = new JSONArray(response.getString("list"));

                for(int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);

                        CareFeedbackItem feedbackItem = new CareFeedbackItem();

                        try {
                            // getLong needs fd_time to be a number or a numeric string; otherwise
                            // the date is 0.
                            feedbackItem.setDate(item.getLong("fd_time"));
                        } catch (JSONException e) {
                            feedbackItem.setDate(0);
                        }

                        try {
                            // A missing msg becomes content "", so the item is still added.
                            feedbackItem.setContent(item.getString("msg"));
                        } catch (JSONException e) {
                            feedbackItem.setContent("");
                        }

                        itemList.add(feedbackItem);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        setLastErrorCode(ERR_JSON_EXEPTION);
                        Util.getInstance().printLog(DEBUG, TAG, "[getCareFeedbackList] exception occured : " + e.getMessage());
                    }
                }
            }
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            itemList = null;
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return itemList;
    }

    /**
     * Fetches brush_list for the time range and rebuilds BrushingResult objects, the reverse of
     * sendBrushingResult: balance counts and per-part values come back inside each entry's
     * advanced object, with list_part holding one object per part instead of comma-separated
     * strings. Null, empty and populated results follow getAutoFeedbackList's rules, including the
     * count-driven loop. appGrade and appType come before the times in this signature, unlike the
     * two feedback getters.
     */
    public ArrayList<BrushingResult> getBrushingResultList(String userId, int appGrade, int appType, long startTime, long endTime) {
        Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList]");

        ArrayList<BrushingResult> itemList = new ArrayList<BrushingResult>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("method", "brush_list"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(appGrade)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(appType)));
        params.add(new BasicNameValuePair("start_date", String.valueOf(startTime)));
        params.add(new BasicNameValuePair("end_date", String.valueOf(endTime)));

        String rawResult = sendHttpPostMsg(BASE_URL, params);
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject resultJson = new JSONObject(response.getString("result"));

            int code = Integer.valueOf(resultJson.getString("code"));

            if(code == ERR_SUCCESS) {
                int count = response.getInt("count");
                JSONArray items = new JSONArray(response.getString("list"));

                for(int i = 0; i < count; i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        BrushingResult brushingResultItem = new BrushingResult();

                        try {
                            // A missing brushing_date or elapsed_time becomes 0 rather than
                            // dropping the entry.
                            brushingResultItem.setBrushingDate(Long.valueOf(item.getString("brushing_date")));
                        } catch (JSONException e) {
                            brushingResultItem.setBrushingDate(0);
                        }

                        try {
                            brushingResultItem.setElapsedTime(Integer.valueOf(item.getString("elapsed_time")));
                        } catch (JSONException e) {
                            brushingResultItem.setElapsedTime(0);
                        }

                        try {
                            // advanced is fetched as text and re-parsed, so an embedded object or
                            // a JSON-encoded string both work.
                            JSONObject advanced = new JSONObject(item.getString("advanced"));

                            // balance counts
                            brushingResultItem.setLeftBalanceCnt(Integer.valueOf(advanced.getString("left_balance")));
                            brushingResultItem.setRightBalanceCnt(Integer.valueOf(advanced.getString("right_balance")));
                            brushingResultItem.setUpBalanceCnt(Integer.valueOf(advanced.getString("up_balance")));
                            brushingResultItem.setDownBalanceCnt(Integer.valueOf(advanced.getString("down_balance")));
                            Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] leftBalance : " + brushingResultItem.getLeftBalanceCnt());
                            Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] rightBalance : " + brushingResultItem.getRightBalanceCnt());
                            Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList]upBalance : " + brushingResultItem.getUpBalanceCnt());
                            Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList =- downBalance : " + brushingResultItem.getDownBalanceCnt());

                            // Each list_part entry yields one BrushingItem appended in array
                            // order, carrying the pos, good, bad and duration values
                            // sendBrushingResult uploads.
                            JSONArray advancedList = new JSONArray(advanced.getString("list_part"));

                            for (int j = 0; j < advancedList.length(); j++)
                            {
                                JSONObject advancedListObj = advancedList.getJSONObject(j);
                                BrushingItem brushingItem = new BrushingItem();
                                brushingItem.setBadCnt(Integer.valueOf(advancedListObj.getString("bad")));
                                brushingItem.setDuration(Integer.valueOf(advancedListObj.getString("duration")));
                                brushingItem.setGoodCnt(Integer.valueOf(advancedListObj.getString("good")));
                                brushingItem.setPartId(Integer.valueOf(advancedListObj.getString("pos")));

                                Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] badcnt : " + brushingItem.getBadCnt());
                                Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] goodcnt : " + brushingItem.getGoodCnt());
                                Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] duration : " + brushingItem.getDuration());
                                Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList ]partId : " + brushingItem.getPartId());

                                brushingResultItem.getResultList().add(brushingItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setLastErrorCode(ERR_JSON_EXEPTION);
                        }
                        itemList.add(brushingResultItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setLastErrorCode(ERR_JSON_EXEPTION);
                        Util.getInstance().printLog(DEBUG, TAG, "[getBrushingResultList] exception occured : " + e.getMessage());
                    }
                }
            }
            // As in getAutoFeedbackList, this final write replaces any per-entry ERR_JSON_EXEPTION
            // with the server code.
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            itemList = null;
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return itemList;
    }


    /**
     * Registers serviceKey for userId through register_user_push, with serviceOn sent as decimal
     * text. Returns the server's code, or ERR_JSON_EXEPTION when the reply cannot be read, and
     * stores the same value as the last error.
     */
    public int registerPushService(String userId, String serviceKey, int serviceOn)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[registerPushService]");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "register_user_push"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("service_key", serviceKey));
        params.add(new BasicNameValuePair("service_on", String.valueOf(serviceOn)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));
        params.add(new BasicNameValuePair("client_platform", "0"));

        String rawResult = sendHttpPostMsg(BASE_URL, params);

        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            int code = Integer.valueOf(result.getString("code"));
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
            return ERR_JSON_EXEPTION;
        }
        return getLastErrorCode();
    }

    /**
     * Asks find_my_care for the cid linked to userId. An empty string comes back both when the
     * server reports a non-zero code and when the reply cannot be read, so the caller separates
     * these cases through getLastErrorCode.
     */
    public String findMyCare(String userId, int appGrade, int appType)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[f[indMyCare]");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "find_my_care"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(appGrade)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(appType)));
        String careId = "";

        String rawResult = sendHttpPostMsg(BASE_URL, params);
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            int    code   = Integer.valueOf(result.getString("code"));

            if (code == ERR_SUCCESS)
            {
                // info is fetched as text and re-parsed here, whereas loginUser needs it as a real
                // object.
                JSONObject infoJson = new JSONObject(result.getString("info"));
                careId = infoJson.getString("cid");
            }

            setLastErrorCode(code);

        } catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
        }
        return careId;
    }

    /**
     * Sends add_care linking careId and address to userId and returns the server's code, or
     * ERR_JSON_EXEPTION when the reply cannot be read; the same value is stored as the last error.
     */
    public int requestCareRegister(String userId, String careId, String address, int appGrade, int appType)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[registerPushService]");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "add_care"));
        params.add(new BasicNameValuePair("uid", userId));
        params.add(new BasicNameValuePair("cid", careId));
        params.add(new BasicNameValuePair("addr", address));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(appGrade)));
        params.add(new BasicNameValuePair("app_type", String.valueOf(appType)));
        params.add(new BasicNameValuePair("client_platform", "0"));

        String rawResult = sendHttpPostMsg(BASE_URL, params);
        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            int code = Integer.valueOf(result.getString("code"));
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
            return ERR_JSON_EXEPTION;
        }
        return getLastErrorCode();
    }

    /**
     * Sends find_user with infoType as type and subInfo as parm; only the reply's code is read,
     * returned and stored, so the outcome is carried entirely by that code, such as ERR_SUCCESS or
     * a 2000-range server code.
     */
    public int findUserInfo(int infoType, String subInfo)
    {
        Util.getInstance().printLog(DEBUG, TAG, "[findUserInfo]");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "find_user"));
        params.add(new BasicNameValuePair("type", String.valueOf(infoType)));
        params.add(new BasicNameValuePair("parm", subInfo));
        params.add(new BasicNameValuePair("app_type", String.valueOf(Globals.getInstance().getAppType())));
        params.add(new BasicNameValuePair("app_grade", String.valueOf(Globals.getInstance().getAppGrade())));

        String rawResult = sendHttpPostMsg(BASE_URL, params);

        try {
            JSONObject response = new JSONObject(rawResult);
            JSONObject result = new JSONObject(response.getString("result"));
            int code = Integer.valueOf(result.getString("code"));
            setLastErrorCode(code);
        } catch (JSONException e) {
            e.printStackTrace();
            setLastErrorCode(ERR_JSON_EXEPTION);
            return ERR_JSON_EXEPTION;
        }
        return getLastErrorCode();
    }

    /**
     * Maps the current last error to a localized message from the app's string resources, so it
     * describes whichever request ran last. Codes with no case here yield "": ERR_SUCCESS, the
     * joinUser codes from ERR_CANNOT_SAVE_TEMP_FILE to ERR_UNSUPPORTED_ENCODING_EXCEPTION, and any
     * server code not listed.
     */
    public String getLastErrorString(Context context)
    {
        String strErr = "";
        switch (m_lastErrorCode)
        {
            case ERR_AUTH_FAILED:
                strErr = context.getString(R.string.auth_failed);
                break;
            case ERR_INVALID_METHOD:
                strErr = context.getString(R.string.invalid_method);
                break;
            case ERR_MISSING_PARAMETER:
                strErr = context.getString(R.string.missing_parameter);
                break;
            case ERR_INVALID_PARAMETER:
                strErr = context.getString(R.string.invalid_parameter);
                break;
            case ERR_JSON_EXEPTION:
                strErr = context.getString(R.string.json_exception);
                break;
            case ERR_PERMISION_DENIED:
                strErr = context.getString(R.string.permission_denied);
                break;
            case ERR_USER_ID_DUPLICATED:
                strErr = context.getString(R.string.user_id_duplicated);
                break;
            case ERR_SYSTEM_EXCEPTION:
                strErr = context.getString(R.string.system_exception);
                break;
            case ERR_CARE_ID_DUPLICATED:
                strErr = context.getString(R.string.care_id_duplicated);
                break;
            case ERR_UNKNOWN_EXCEPTION:
                strErr = context.getString(R.string.unknown_exception);
                break;
            case ERR_USER_NOT_EXIST:
                strErr = context.getString(R.string.user_not_exist);
                break;
            case ERR_CARE_NOT_EXIST:
                strErr = context.getString(R.string.care_not_exist);
                break;
            case ERR_PASSWORD_NOT_MATCHED:
                strErr = context.getString(R.string.password_not_matched);
                break;
            case ERR_USER_ALREADY_ADDED:
                strErr = context.getString(R.string.user_already_added);
                break;
            case ERR_EMAIL_DUPLICATED:
                strErr = context.getString(R.string.email_duplicated);
                break;
        }
        return strErr;
    }
}
