/*
 * Builds SOAP 1.2 request envelopes as strings for two calls, a token check and an
 * account/password check, and posts them through WebserviceUtil to the configured endpoint. It
 * maps the reply DOM into a five-element String array of code, message, user ID, login ID and full
 * name. One lazily created shared instance reads its endpoint and system credentials from
 * ParameterUtil.paramMap when it is built. The constructor checks the URL suffix and sets flag,
 * which decides both the request layout (flat fields or fields wrapped in inParam) and how the
 * reply is parsed. Both public calls return null when no document comes back or when any exception
 * is caught.
 */
package com.draririx.ipnet.security.client;

import com.draririx.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * webservice统一接口，单点登陆
 */

public class UNMPWebservice {
    /**
     * url以/ws/sso.asmx结尾时flag为true，否则为false
     */
    private boolean flag = false;
    /**
     * Shared instance returned by getUNMPWebservice; it is created on the first call and reused
     * afterwards.
     */
    private static UNMPWebservice unmp;
    private final Log log = LogFactory.getLog(this.getClass());

    /**
     * These values are read once, when the shared instance is built, so later changes to paramMap
     * do not reach the existing instance.
     */
    private String url = ParameterUtil.paramMap.get("unmp.webservice");
    /**
     * Used both as the xmlns of the request element and as the prefix of the SOAPAction header,
     * which is this value followed by the operation name.
     */
    private String soapAction = "http://sso.example/UNMPWS/";
    private String systemid = ParameterUtil.paramMap.get("unmp.systemid");
    private String sysAccount = ParameterUtil.paramMap.get("unmp.sysAccount");
    private String sysPassword = ParameterUtil.paramMap.get("unmp.sysPassword");
    private String gmccSystemID = ParameterUtil.paramMap.get("unmp.gmccSystemID");

    private UNMPWebservice() {

        // A blank URL leaves flag false and only logs; the instance is still created and returned.
        if (StringUtils.isNotBlank(url)) {
            if (url.endsWith("/ws/sso.asmx")) {// 设置单点登录标志
                flag = true;
                // Switches the namespace for every request this instance sends, along with the
                // flat request layout.
                soapAction = "http://sso.example/WS/";
            }
        } else {
            log.info("unmp Webservice URL不能为空!");
        }

    }

    public static UNMPWebservice getUNMPWebservice() {
        if (unmp == null) {
            unmp = new UNMPWebservice();
        }
        return unmp;
    }

    /**
     * Maps service codes to messages. loginCheck looks it up with the returnValue text in flag
     * mode, and getResult looks it up with the ReturnMessage text. Keys not in the map fall back
     * to a generic unknown-error message.
     */
    private final HashMap<String, String> errorInfoMap = new HashMap<String, String>() {
        {
            put("100", "参数错误");
            put("102", "接口调用身份验证失败");
            put("300", "ip地址被禁止访问");
            put("301", "超时验证");
            put("302", "单点登陆令牌非法");
            put("303", "第三方单点登陆令牌非法");
            put("-1", "找不到用户");
            put("-4", "该用户被暂停使用");
            put("-5", "该用户已被删除,无法登录");
            put("-9", "帐号密码错误或AD验证失败");
        }
    };

    // 防止值中的"]]>"提前结束CDATA段
    private static String cdata(String value) {
        // For example "a]]>b" becomes "a]]]]><![CDATA[>b": the first section ends after "a]]" and
        // a new one starts with ">", so the parsed text is still "a]]>b". A null stays null, and
        // string concatenation then writes it as the text "null".
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    // 日志中隐藏密码和令牌
    private static String maskSecrets(String xml) {
        // (?s) lets the value span line breaks, and \2 requires the closing tag to match the
        // opening one. Only CDATA-wrapped values are replaced, so <token><![CDATA[abc]]></token>
        // logs as <token><![CDATA[******]]></token>, while empty elements such as <token></token>
        // are left unchanged.
        return xml.replaceAll("(?s)(<(sysPassword|password|passWord|token|tokenEx)><!\\[CDATA\\[).*?(\\]\\]></\\2>)", "$1******$3");
    }

    /**
     * The result slots are [code, message, userID, loginID, fullName]. The result is null if the
     * service returns nothing or any step throws.
     */
    public String[] SSOCheckLogon(String ip, String tokenEx) {
        String[] result = null;
        String xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><SSOCheckLogon xmlns=\"" +
                soapAction + "\">";
        // Flag mode sends the token in <token>. The other layout wraps the fields in inParam, puts
        // the token in tokenEx, and sends token and tmpToken empty.
        if (flag) {
            xmlStr += "<systemID><![CDATA[" + systemid + "]]></systemID>" + "<sysAccount><![CDATA[" + sysAccount + "]]></sysAccount>" + "<sysPassword><![CDATA[" + sysPassword + "]]></sysPassword>" + "<ip><![CDATA[" + cdata(ip) + "]]></ip>" +
                    "<token><![CDATA[" + cdata(tokenEx) + "]]></token>";
        } else {
            xmlStr += "<systemID><![CDATA[" + systemid + "]]></systemID>" + "<sysAccount><![CDATA[" + sysAccount + "]]></sysAccount>" + "<sysPassword><![CDATA[" + sysPassword + "]]></sysPassword>" + "<inParam>" + "<ip><![CDATA[" + cdata(ip) +
                    "]]></ip>" + "<token></token>" + "<tokenEx><![CDATA[" + cdata(tokenEx) + "]]></tokenEx>" + "<tmpToken></tmpToken>" +
                    "</inParam>";
        }

        xmlStr += "</SSOCheckLogon></soap12:Body></soap12:Envelope>";

        log.info("SSOCheckLogon: " + maskSecrets(xmlStr));

        try {
            Document document = WebserviceUtil.getWebServiceDocument(xmlStr, url, soapAction + "SSOCheckLogon");

            if (document != null) {
                if (flag) {
                    log.info("xml: " + docToString(document));
                    NodeList userID = document.getElementsByTagName("userID");

                    String returnCodeContent = "0";
                    String errorInfo = "";
                    // Flag-mode replies carry no return code, so success is inferred from a
                    // non-blank userID, giving "0" with an empty message; otherwise the code is
                    // "-1".
                    if (userID == null || userID.item(0) == null || StringUtils.isBlank(userID.item(0).getTextContent())) {
                        returnCodeContent = "-1";
                        errorInfo = "验证失败";
                    }

                    // A missing userID still yields an array with an empty user ID, but loginID
                    // and fullName are read without a presence check.
                    String userIDContent = userID.item(0) == null ? "" : userID.item(0).getTextContent();
                    NodeList loginID = document.getElementsByTagName("loginID");
                    String loginIDContent = loginID.item(0).getTextContent();

                    NodeList fullName = document.getElementsByTagName("fullName");
                    String fullNameContent = fullName.item(0).getTextContent();

                    result = new String[]{returnCodeContent, errorInfo, userIDContent, loginIDContent, fullNameContent};
                } else
                    result = getResult(document);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("SSOCheckLogon error: " + e);
        }
        return result;
    }

    public String[] loginCheck(String loginID, String password) {
        String[] result = null;
        String xmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><LoginCheck xmlns=\"" +
                soapAction + "\">";

        // The two layouts differ in tag case as well as nesting: flag mode uses systemid,
        // gmccSystemid, loginid and password, while the other uses gmccSystemID, loginID and
        // passWord inside inParam.
        if (flag) {
            xmlStr += "<systemid><![CDATA[" + systemid + "]]></systemid>" + "<sysAccount><![CDATA[" + sysAccount + "]]></sysAccount>" + "<sysPassword><![CDATA[" + sysPassword + "]]></sysPassword>" +
                    "<gmccSystemid><![CDATA[" + gmccSystemID + "]]></gmccSystemid>" + "<loginid><![CDATA[" + cdata(loginID) + "]]></loginid>" + "<password><![CDATA[" + cdata(password) + "]]></password>";
        } else {
            xmlStr += "<systemid><![CDATA[" + systemid + "]]></systemid>" + "<sysAccount><![CDATA[" + sysAccount + "]]></sysAccount>" + "<sysPassword><![CDATA[" + sysPassword + "]]></sysPassword>" + "<inParam>" +
                    "<gmccSystemID><![CDATA[" + gmccSystemID + "]]></gmccSystemID>" + "<loginID><![CDATA[" + cdata(loginID) + "]]></loginID>" + "<passWord><![CDATA[" + cdata(password) + "]]></passWord>" + "</inParam>";
        }

        xmlStr += "</LoginCheck></soap12:Body></soap12:Envelope>";
        log.info("LoginCheck: " + maskSecrets(xmlStr));

        try {
            log.info("flag: " + flag + "   url: " + url);
            Document document = WebserviceUtil.getWebServiceDocument(xmlStr, url, soapAction + "LoginCheck");

            if (document != null) {
                if (flag) {
                    log.info("xml: " + docToString(document));
                    // appAuth reports the system-credential check; its text becomes result[0]
                    // unless it is "0".
                    NodeList appAuth = document.getElementsByTagName("appAuth");
                    String returnCodeContent = appAuth.item(0).getTextContent();
                    String errorInfo = "";
                    if (!"0".equals(returnCodeContent)) {//0表示成功，其他值表示接入系统验证失败
                        errorInfo = "接入系统帐号密码验证失败";
                    } else {
                        // returnValue is looked up only when appAuth is "0"; it then replaces
                        // appAuth in result[0] and selects the message, so a failed user check
                        // is not read as success.
                        NodeList returnValue = document.getElementsByTagName("returnValue");
                        returnCodeContent = returnValue.item(0).getTextContent();
                        errorInfo = errorInfoMap.get(returnCodeContent);
                        if (errorInfo == null) {
                            errorInfo = "未知错误";
                        }
                    }
                    // Flag mode does not read user fields from the reply, so the caller's loginID
                    // fills the last three slots. For example, appAuth "0" with returnValue "-9"
                    // gives ["-9", the "-9" message, loginID, loginID, loginID].
                    result = new String[]{returnCodeContent, errorInfo, loginID, loginID, loginID};


                } else
                    result = getResult(document);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("LoginCheck error: " + e);
        }

        return result;
    }

    /**
     * Used for the non-flag reply layout. ReturnCode, userID, loginID and fullName must be
     * present, and ReturnMessage is optional. Any exception here reaches the caller's catch, so
     * the caller returns null.
     */
    public String[] getResult(Document document) throws Exception {
        String[] result = null;
        log.info("xml: " + docToString(document));

        NodeList returnCode = document.getElementsByTagName("ReturnCode");
        String returnCodeContent = returnCode.item(0).getTextContent();

        NodeList returnMsg = document.getElementsByTagName("ReturnMessage");
        String returnMsgContent = "";
        if (returnMsg != null && returnMsg.item(0) != null) {
            returnMsgContent = returnMsg.item(0).getTextContent();
        }
        // The message comes from ReturnMessage, not ReturnCode. A missing ReturnMessage gives "",
        // which falls back to the unknown-error message, and a ReturnMessage of "302" gives the
        // illegal-token message.
        String errorInfo = errorInfoMap.get(returnMsgContent);
        if (errorInfo == null) {
            errorInfo = "未知错误";
        }

        NodeList userID = document.getElementsByTagName("userID");
        String userIDContent = userID.item(0).getTextContent();
        NodeList loginID = document.getElementsByTagName("loginID");
        String loginIDContent = loginID.item(0).getTextContent();

        NodeList fullName = document.getElementsByTagName("fullName");
        String fullNameContent = fullName.item(0).getTextContent();

        result = new String[]{returnCodeContent, errorInfo, userIDContent, loginIDContent, fullNameContent};

        return result;
    }

    /**
     * Serializes the whole DOM for logging. On a transformer failure it prints the stack trace and
     * returns "".
     */
    public static String docToString(Document doc) {
        String xmlStr = "";
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(bos));

            // The bytes are written with UTF-8 declared, but toString() without an argument
            // decodes them with the platform default charset.
            xmlStr = bos.toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return xmlStr;
    }


}
