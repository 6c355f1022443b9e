/*
 * Loads the single sign-on client settings once from the classpath file sso.properties into the
 * shared static map paramMap and a few static fields, and offers string helpers for query strings,
 * HTML text and the SSO server's base URL. initParam must run before code reads paramMap:
 * getHttpHead, LogonUtil and PortalWebservice all look values up there, and PortalWebservice
 * copies two entries when its class is first loaded. Each setting is read with a coded default
 * where one exists, trimmed where the code calls trim, and stored under its own map key, so
 * callers use the map key rather than the property name.
 */
package com.draririx.ipnet.security.client;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.remote.client.SecurityClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 参数加载工具类
 * 
 */
public class ParameterUtil {
	private static final Log logger = LogFactory.getLog(ParameterUtil.class);

	/**
	 * Set by initParam from the saveLog property; Boolean.valueOf gives TRUE only for "true" in
	 * any letter case, so other text or an absent key leaves it FALSE.
	 */
	public static Boolean saveLog = Boolean.FALSE;

	/**
	 * Built by initParam from rmiServiceURL; null until initParam has run.
	 */
	public static SecurityClient securityClient;

	/**
	 * Read by initParam from passportUser.name, defaulting to admin when the property is absent.
	 */
	public static String username;

	public static String passportToken;

	/**
	 * Holds every loaded setting under its map key. Keys whose property has no coded default hold
	 * null when the property is absent, which HashMap permits, so readers must allow for null
	 * values.
	 */
	public static final Map<String, String> paramMap = new HashMap<String, String>();

	private ParameterUtil() {
	}

	/**
	 * 初始化参数
	 */
	@SuppressWarnings("unused")
	public static void initParam() {
		// An empty map is the only guard, so once any key is stored a later call does nothing;
		// reloading needs the map cleared first.
		if (paramMap.isEmpty()) {
			Properties pro = new Properties();
			// The resource is looked up through the class loader, so the file must sit at the
			// classpath root, and try-with-resources closes the stream. A read error is logged and
			// pro keeps whatever was loaded, so the coded defaults below fill every key that is
			// missing.
			try (InputStream in = ParameterUtil.class.getClassLoader().getResourceAsStream("sso.properties")) {
				pro.load(in);
			} catch (FileNotFoundException e) {
				logger.error("参数文件 sso.properties 不存在...", e);
			} catch (IOException e) {
				logger.error("读取 参数文件 sso.properties 异常...", e);
			}
			if (pro != null) {
				logger.info("初始化参数.......");
				// Each local below holds a default that is replaced by its property value and
				// trimmed before being stored.
				String rmiServiceURL = "rmi://localhost:9527/secure";

				String ssoServiceURL = "/SSO/service/logon.form";
				String ssoLoginOffServiceURL = "/SSO/service/logoff.form";
				String ssoLoginOffValidateServiceURL = "/SSO/service/loginOffValidate.do";
				String ssoValidateServiceURL = "/SSO/service/validate.do";
				String ssoTokenServiceURL = "/SSO/service/gettoken.do";
				String ssoRegisterTokenServiceURL = "/SSO/service/registerToken.do";
				String ssoAuthTypeServiceURL = "/SSO/service/getauthtype.do";

				String ssoServiceHost = "localhost";
				String ssoServicePortHttp = "8080";
				String ssoServicePortHttps = "443";
				String httpsCerpath="";
				String httpsKeystoreFile="";
				String httpsKeystorePass="";

				// 超级管理系统 单点登录认证
				String supermeValidateServiceURL = "http://sso-validate.example:8091/Validate.aspx";
				// 超级管理系统 单点登录认证
				String supermeValidateWebServiceURL = "http://sso-validate.example:8092/SSOService.asmx";

				String ossoValidateWebServiceURL = "http://sso-validate.example:8092/SSOService.asmx";

				// 连接 安全工程提供的登录与授权服务
				rmiServiceURL = pro.getProperty("rmiServiceURL", rmiServiceURL).trim();
				paramMap.put("rmiServiceURL", rmiServiceURL.trim());
				// transHost is optional; only a non-blank value selects the two-argument
				// SecurityClient constructor, and it is trimmed first.
				String transHost = pro.getProperty("transHost");
				if (StringUtils.isNotBlank(transHost)) {
					securityClient = new SecurityClient(rmiServiceURL, transHost.trim());
				} else {
					securityClient = new SecurityClient(rmiServiceURL);
				}

				// 连接配置管理服务
				username = pro.getProperty("passportUser.name", "admin");
				passportToken = pro.getProperty("passportToken", "passport_token");

				// 连接 超级管理系统 单点登录认证
				supermeValidateServiceURL = pro.getProperty("supermesso.validate.service.url", supermeValidateServiceURL).trim();
				paramMap.put("supermeValidateServiceURL", supermeValidateServiceURL);
				// Both SUPERME settings keep their coded defaults when the properties are absent;
				// the system alias that follows has its own default too.
				supermeValidateWebServiceURL = pro.getProperty("supermesso.validate.webservice.url", supermeValidateWebServiceURL).trim();
				paramMap.put("supermeValidateWebServiceURL", supermeValidateWebServiceURL);

				// 连接 超级管理系统 单点登录认证 系统别名
				paramMap.put("supermessoSystemAlias", pro.getProperty("supermesso.systemAlias", "EOMS"));

				// 连接 OSSO 单点登录认证 WebSerivce
				paramMap.put("ossoValidateWebServiceURL", pro.getProperty("osso.validate.webservice.url", ossoValidateWebServiceURL).trim());

				// 登录页面URL
				ssoServiceURL = pro.getProperty("securitysso.login.service.url", ssoServiceURL).trim();
				// The login page path is stored as read; LogonUtil passes it on only when it
				// starts with "http".
				paramMap.put("ssoServiceURL", ssoServiceURL);
				// 注销页面URL
				ssoLoginOffServiceURL = pro.getProperty("securitysso.loginoff.service.url", ssoLoginOffServiceURL).trim();
				paramMap.put("ssoLoginOffServiceURL", ssoLoginOffServiceURL);
				// 注销验证接口URL
				ssoLoginOffValidateServiceURL = pro.getProperty("securitysso.loginOffValidate.service.url", ssoLoginOffValidateServiceURL).trim();
				paramMap.put("ssoLoginOffValidateServiceURL", ssoLoginOffValidateServiceURL);
				// 单点登录接口URL
				ssoValidateServiceURL = pro.getProperty("securitysso.validate.service.url", ssoValidateServiceURL).trim();
				paramMap.put("ssoValidateServiceURL", ssoValidateServiceURL);
				// 分配令牌接口URL
				ssoTokenServiceURL = pro.getProperty("securitysso.token.service.url", ssoTokenServiceURL).trim();
				paramMap.put("ssoTokenServiceURL", ssoTokenServiceURL);
				ssoRegisterTokenServiceURL = pro.getProperty("securitysso.registerToken.service.url", ssoRegisterTokenServiceURL).trim();
				paramMap.put("ssoRegisterTokenServiceURL", ssoRegisterTokenServiceURL);
				// 认证类型获取接口URL
				ssoAuthTypeServiceURL = pro.getProperty("securitysso.authtype.service.url", ssoAuthTypeServiceURL).trim();
				paramMap.put("ssoAuthTypeServiceURL", ssoAuthTypeServiceURL);
				// 安全服务器IP
				ssoServiceHost = pro.getProperty("securitysso.service.host", ssoServiceHost).trim();
				paramMap.put("ssoServiceHost", ssoServiceHost);
				// 安全服务器HTTP访问端口
				ssoServicePortHttp = pro.getProperty("securitysso.service.port.http", ssoServicePortHttp).trim();
				paramMap.put("ssoServicePortHttp", ssoServicePortHttp);
				// 安全服务器HTTPS访问端口
				ssoServicePortHttps = pro.getProperty("securitysso.service.port.https", ssoServicePortHttps).trim();
				paramMap.put("ssoServicePortHttps", ssoServicePortHttps);

				// Stored as text; getHttpHead parses it with Boolean.parseBoolean, so only "true"
				// in any letter case switches the URL to https.
				String isHttps = pro.getProperty("securitysso.service.isHttps", "false").trim();
				paramMap.put("ssoServiceIsHttps", isHttps);

				// The validate host and ports default to the already resolved service host and
				// ports, so with no validate properties getHttpHead with fromServer true builds
				// the same URL as with false.
				paramMap.put("ssoServiceValidateHost", pro.getProperty("securitysso.service.validateHost", ssoServiceHost).trim());
				paramMap.put("ssoServiceValidatePortHttp", pro.getProperty("securitysso.service.validatePort.http", ssoServicePortHttp).trim());
				paramMap.put("ssoServiceValidatePortHttps", pro.getProperty("securitysso.service.validatePort.https", ssoServicePortHttps).trim());

				// https服务器信任证书信息
				httpsCerpath = pro.getProperty("securitysso.service.https.cerPath", httpsCerpath).trim();
				paramMap.put("httpsCerpath", httpsCerpath);
				httpsKeystoreFile = pro.getProperty("securitysso.service.https.keystoreFile", httpsKeystoreFile).trim();
				paramMap.put("httpsKeystoreFile", httpsKeystoreFile);
				httpsKeystorePass = pro.getProperty("securitysso.service.https.keystorePass", httpsKeystorePass).trim();
				paramMap.put("httpsKeystorePass", httpsKeystorePass);

				saveLog = Boolean.valueOf(pro.getProperty("saveLog", Boolean.FALSE.toString()));

				// From here most keys have no coded default, so an absent property stores null and
				// is not trimmed.
				paramMap.put("moduleName", pro.getProperty("moduleName"));
				paramMap.put("noPermissionPage", pro.getProperty("noPermissionPage"));
				paramMap.put("ignorePages", pro.getProperty("ignorePages"));
				paramMap.put("ignorePatterns", pro.getProperty("ignorePatterns"));
				paramMap.put("validators", pro.getProperty("validators"));
				paramMap.put("unmp.webservice", pro.getProperty("unmp.webservice"));
				paramMap.put("unmp.systemid", pro.getProperty("unmp.systemid"));
				paramMap.put("unmp.sysAccount", pro.getProperty("unmp.sysAccount"));
				paramMap.put("unmp.sysPassword", pro.getProperty("unmp.sysPassword"));
				paramMap.put("unmp.gmccSystemID", pro.getProperty("unmp.gmccSystemID"));

				paramMap.put("casp.url", pro.getProperty("casp.url"));
				paramMap.put("casp.appCode", pro.getProperty("casp.appCode"));

				paramMap.put("nsimValidateServiceURL", pro.getProperty("nsim.validate.service.url"));
				paramMap.put("nsimValidateWebserviceUrl", pro.getProperty("nsim.validate.webservice.url"));
				paramMap.put("nsim.systemAlias", pro.getProperty("nsim.systemAlias", "OAPortal"));

				paramMap.put("portalWebserviceUrl", pro.getProperty("portal.webservice.url"));
				paramMap.put("portalSystemId", pro.getProperty("portal.systemId"));

				// These flags are stored as text and are "false" when absent;
				// rest.bypassUrlPattern defaults to an empty string rather than null.
				paramMap.put("doDupLoginChk", pro.getProperty("duplicateLoginCheck", "false"));
				paramMap.put("singleIpLimitation", pro.getProperty("singleIpLimitation", "false"));
				paramMap.put("rest.bypassUrlPattern", pro.getProperty("rest.bypassUrlPattern", ""));

				paramMap.put("projectName", pro.getProperty("projectName"));
				logger.info("projectName: " + paramMap.get("projectName"));

				paramMap.put("systemCnName", pro.getProperty("systemCnName", "IT网管自监控"));
				// urlDes defaults to "true" and, unlike most neighbouring keys, is trimmed.
				paramMap.put("urlDes", pro.getProperty("urlDes", "true").trim());

				/**
				 * 用户输入帐号密码错误次数的设置
				 */
				paramMap.put("lockeTimes", pro.getProperty("lockeTimes"));
				paramMap.put("accountlockeLimitTimes", pro.getProperty("accountlockeLimitTimes"));
				paramMap.put("ipLockTimes", pro.getProperty("ipLockTimes"));
				paramMap.put("loginfailedTimes4SMS", pro.getProperty("loginfailedTimes4SMS"));
				paramMap.put("doDupLoginChk", pro.getProperty("duplicateLoginCheck", "false"));
				paramMap.put("singleIpLimitation", pro.getProperty("singleIpLimitation", "false"));

				paramMap.put("securitysso.formView.path", pro.getProperty("securitysso.formView.path"));
				paramMap.put("securitysso.formView.context", pro.getProperty("securitysso.formView.context"));

				/**
				 * 初始化权限
				 */
				UserPermission.initTypes(pro.getProperty("permissionTypes"));
			}
		}
	}

	/**
	 * 清除 queryString 中指定参数
	 * 
	 * @param tmpQueryStr
	 * @param query
	 * @return String
	 */
	public static String cleanQueryString(String tmpQueryStr, String query) {
		// Removes one name=value pair from a query string. Blank input gives an empty string, and
		// a string where the pair is not found comes back unchanged.
		if (StringUtils.isNotBlank(tmpQueryStr)) {
			int tokenLoc = tmpQueryStr.indexOf(query + "=");
			// Pair at the start: everything up to and including the first '&' is dropped. Example:
			// query token on "token=abc&x=1" gives "x=1"; "token=abc" alone gives "".
			if (0 == tokenLoc) {
				int temp = tmpQueryStr.indexOf("&");
				if (temp == -1) {
					return "";
				} else {
					tmpQueryStr = tmpQueryStr.substring(tmpQueryStr.indexOf("&") + 1);
				}
			} else if (0 < tokenLoc) {
				// Later in the string the name must follow an '&', so a match inside a longer name
				// such as "mytoken=" is left alone. Example: "a=1&token=abc&b=2" finds "&token="
				// at 3.
				tokenLoc = tmpQueryStr.indexOf("&" + query + "=");
				if (0 < tokenLoc) {
					// Starting at tokenLoc + length + 1 skips the '&' and the name; in the example
					// 3 + 5 + 1 = 9 finds the next '&' at 13, so "&token=abc" is cut, leaving
					// "a=1&b=2". With no later '&' the pair runs to the end and everything from
					// tokenLoc is dropped.
					int tokenEndLoc = tmpQueryStr.indexOf("&", (tokenLoc + query.length() + 1));
					if (-1 != tokenEndLoc) {
						// String.replace removes every copy of the cut text, not only the one
						// found at tokenLoc.
						tmpQueryStr = tmpQueryStr.replace(tmpQueryStr.substring(tokenLoc, tokenEndLoc), "");
					} else {
						tmpQueryStr = tmpQueryStr.replace(tmpQueryStr.substring(tokenLoc), "");
					}
				}
			}
		} else {
			tmpQueryStr = "";
		}

		return tmpQueryStr;
	}

	/**
	 * Replaces only '<', '>' and the double quote with entities; every other character passes
	 * through, and null or empty input is returned as given. Example: <b class="x"> becomes &lt;b
	 * class=&quot;x&quot;&gt;.
	 */
	public static String HTMLEncode(String aText) {
		if (StringUtils.isNotEmpty(aText)) {
			final StringBuilder result = new StringBuilder();
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character = iterator.current();
			// current starts at the first character and next returns DONE after the last one,
			// which ends the loop.
			while (character != CharacterIterator.DONE) {
				if (character == '<') {
					result.append("&lt;");
				} else if (character == '>') {
					result.append("&gt;");
				} else if (character == '\"') {
					result.append("&quot;");
				} else {
					// the char is not a special one
					// add it to the result as is
					result.append(character);
				}
				character = iterator.next();
			}
			return result.toString();
		} else {
			return aText;
		}
	}

	/**
	 * Same as the three-argument form with fromServer false, so the browser-facing host and ports
	 * are used.
	 */
	public static StringBuffer getHttpHead(StringBuffer sb, HttpServletRequest request) {
		return getHttpHead(sb, request, false);
	}

	/**
	 *
	 * @param sb
	 * @param request
	 * @param fromServer
	 *            是否通过服务器校验
	 * @return
	 */
	public static StringBuffer getHttpHead(StringBuffer sb, HttpServletRequest request, boolean fromServer) {
		boolean isHttps = Boolean.parseBoolean(paramMap.get("ssoServiceIsHttps"));
		String port = isHttps ? (fromServer ? paramMap.get("ssoServiceValidatePortHttps") : paramMap.get("ssoServicePortHttps")) : (fromServer ? paramMap
				.get("ssoServiceValidatePortHttp") : paramMap.get("ssoServicePortHttp"));
		// port is passed as a String, so MessageFormat applies no digit grouping to it; the text
		// is appended to sb, and that same buffer is returned.
		sb.append(MessageFormat.format("http{0}://{1}:{2}", isHttps ? "s" : "", fromServer ? paramMap.get("ssoServiceValidateHost")
				: paramMap.get("ssoServiceHost"), port));
		return sb;
	}
}
