/*
 * Listens for incoming SMS, joins the bodies of all parts of a message, and when the text holds a
 * fixed marker string reports a delivery record to a remote endpoint. The record carries the last
 * bracketed token of the text as serial number, the first HH:mm:ss time in the text as send time,
 * and the device clock as arrival time. The record is signed with MD5 over a path-prefixed
 * parameter string. The upload runs on a new thread so the receiver returns at once. The receiver
 * is a public field that the host must register itself.
 */
package cn.mividor.mobile.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GSMSStat {
    private String clientKey;
    /**
     * Reads the "pdus" extra, where each element is one raw PDU of a possibly multipart message.
     */
    public BroadcastReceiver smsDelivery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                String str = "";
                if (bundle != null) {
                    //通过pdus获得接收到的所有短信消息
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    // Bodies are appended in array order, so a long message split into parts is
                    // rejoined before the marker check.
                    for (int i = 0; i < msgs.length; i++) {
                        //通过pdus可以获得接收到的短信对象
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        //获得收到的短信内容
                        str += msgs[i].getMessageBody();
                    }
                    // Messages without the marker are ignored and cause no request.
                    if (str.contains("【光宇游戏】")) {
                        statSmsDelivery(str);
                    }
                }
            } catch (Exception e) {
                AppHelper.logE("统计短信异常", e);
            }
        }
    };

    public GSMSStat(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * Derives the serial number and both times on the receiving thread, then only the request
     * itself runs in the background.
     */
    private void statSmsDelivery(final String bodyStr) {
        //获取短信送达时间
        final Calendar now = Calendar.getInstance();
        String str = "";
        // Only the first match is used: a body containing "sent 12:34:56" gives sendTime "123456".
        // With no match, sendTime is sent as an empty string.
        Pattern pattern = Pattern.compile("\\d{2}:\\d{2}:\\d{2}");
        Matcher matcher = pattern.matcher(bodyStr);
        if (matcher.find()) {
            str = matcher.group();
        }
        // Formats the arrival time as a 14-digit local timestamp, year first.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        final String contentDate = str.replace(":", "");
        final String serialNo = getSMSNum(bodyStr);

        new Thread() {
            @Override
            public void run() {
                //发送请求
                HashMap<String, String> param = new HashMap<>();
                param.put("serialNo", serialNo);
                param.put("sendTime", contentDate);
                param.put("arriveTime", format.format(now.getTime()));
                // Unix time in seconds, part of the signed parameters.
                param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                // 生成带有特定头的待签名字符串toSign
                String toSign = "/SMS/ReceiveNo/?" + UrlHelper.signString(param);
                // 生成签名
                String sign = MD5.sign(toSign, "SMS_SIGN_KEY_PLACEHOLDER", "UTF-8");
                // sign and sign_type are added after signing, so they are not covered by the
                // signature.
                param.put("sign", sign);
                param.put("sign_type", GyyxConfig.SIGN_TYPE);
                // The result of the request is not inspected; a failed upload is lost.
                NetHelper.gyyxApiRequest("POST", "http://api.sms.example/SMS/ReceiveNo/",
                        UrlHelper.encodeQueryString(param));
            }
        }.start();
    }

    /**
     * Returns the "AccountDigest" field of the basic user profile, or an empty string for a null
     * or empty token, a reply with no body, a non-200 status or a body that is not valid JSON.
     */
    private String getUserInfo(String access_token) {
        String serviceCardNo = "";
        if (access_token == null || access_token.equalsIgnoreCase("")) {
            return serviceCardNo;
        }
        try {
            HashMap<String, String> param = new HashMap<>();
            String authorization = MessageFormat.format("{0} {1}", "Bearer", access_token);
            param.put("Authorization", authorization);
            RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET", "https://ssl.example/oauth2/v2/user/basic",
                    "", param);
            if (restResult.getContent() == null) {
                return serviceCardNo;
            }
            JSONObject json = new JSONObject(restResult.getContent());
            if (restResult.getStatusCode() == 200) { // 请求成功
                serviceCardNo = json.getString("AccountDigest");
            }
        } catch (JSONException e) {
        }
        return serviceCardNo;
    }

    public String getSMSNum(String smsContent) {
        // Matches each run of characters that contains no ASCII square bracket and is followed by
        // "]". For "x[12]y[345]" the matches are "12", an empty match at each "]", and "345".
        // Full-width brackets do not count.
        Pattern r = Pattern.compile("(?!\\[)([^\\[\\]]*)(?=\\])");
        List<String> item = new ArrayList<String>();
        Matcher m = r.matcher(smsContent);
        while (m.find()) {
            // Empty matches occur at each "]" itself and are dropped.
            if (!m.group().equals(""))
                item.add(m.group());
        }

        // The last bracketed token wins, so "x[12]y[345]" yields "345". With no brackets the
        // result is an empty string.
        String smsNo = item.isEmpty() ? "" : item.get(item.size() - 1);
        return smsNo;
    }

}
