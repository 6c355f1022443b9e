/*
 * Calls a SOAP login service for password login and for token checks, building each request
 * envelope as a string and reading authResult, authMsg and account from the reply. The endpoint
 * and system id are copied from ParameterUtil.paramMap when this class is first initialized, so
 * ParameterUtil.initParam must run before then, or both stay null while the class is loaded. Both
 * public calls return the same three-element array, or null on failure.
 */
package com.draririx.ipnet.security.client;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 调用综资免密登录webservice相关内容
 */
public class PortalWebservice {

	private static String url = ParameterUtil.paramMap.get("portalWebserviceUrl");
	private static String system = ParameterUtil.paramMap.get("portalSystemId");
	
	/**
	 * Username and password go through escapeCdata; the system id and loginType are inserted as
	 * they are.
	 */
	public static String[] commonLogin(String userName,String password,int loginType){
		String xmlStr = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
					    "<SOAP-ENV:Body><m:CommonLogin xmlns:m=\"http://uip.example/wsdl/UIPService\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"+
					    "<String_1 xsi:type=\"xsd:string\"><![CDATA["+escapeCdata(userName)+"]]></String_1>"+
					    "<String_2 xsi:type=\"xsd:string\"><![CDATA["+escapeCdata(password)+"]]></String_2>"+
					    "<String_3 xsi:type=\"xsd:string\"><![CDATA["+system+"]]></String_3>"+
					    "<int_4 xsi:type=\"xsd:int\"><![CDATA["+loginType+"]]></int_4>"+
					    "</m:CommonLogin></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		return getCommonLoginResult(xmlStr);
	}

	/**
	 * Same reply handling as commonLogin, with the token passed through escapeCdata.
	 */
	public static String[] validateToken(String token){
		String xmlStr = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
				"<SOAP-ENV:Body><m:ValidateToken xmlns:m=\"http://uip.example/wsdl/UIPService\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"+
				"<String_1 xsi:type=\"xsd:string\"><![CDATA["+escapeCdata(token)+"]]></String_1>"+
				"<String_2 xsi:type=\"xsd:string\"><![CDATA["+system+"]]></String_2>"+
				"</m:ValidateToken></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		return getCommonLoginResult(xmlStr);
	}

	// 拆开值中的 "]]>"，防止其提前结束 CDATA 段
	private static String escapeCdata(String value){
		// String.valueOf turns null into the text "null". Example: a]]>b becomes
		// a]]]]><![CDATA[>b, two adjacent CDATA sections that a parser joins back into a]]>b.
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}
	
	//返回数组如下：
	//index 0 authResult
	//index 1 authMsg
	//index 2 account:登陆帐号
	public static String[] getCommonLoginResult(String xmlStr){
		String[] result = null;
		try{
			// The envelope is posted to the url copied at class load, with the service namespace
			// as the third argument.
			Document document = WebserviceUtil.getWebServiceDocument(xmlStr, url, "http://uip.example/wsdl/UIPService");
			if(document!=null){
				// Only the first element of each name is read. If any of the three is missing,
				// item(0) gives null, the exception is caught below, and the method returns null.
				NodeList authResult = document.getElementsByTagName("authResult");
				String authResultContent = authResult.item(0).getTextContent();//认证结果
				NodeList authMsg = document.getElementsByTagName("authMsg");
				String authMsgContent = authMsg.item(0).getTextContent();//认证信息
				NodeList account = document.getElementsByTagName("account");
				String accountContent = account.item(0).getTextContent();//登陆账号
				result = new String[]{authResultContent,authMsgContent,accountContent};
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
