/*
 * Servlet filter that either passes a request straight on or hands it to a shared
 * ValidatorFactory. init must run first: it loads ParameterUtil's parameters, fills the static
 * skip lists and builds the factory once per class load. doFilter checks the full request URI
 * against the exact-page list and then against each regex. If nothing matches, paths under the
 * context's /rest/ go to validateRestReq and all others go to validateRequest.
 */
package com.draririx.ipnet.security.web.filter;

import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.web.validator.ValidatorFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CenterSecurityFilter implements Filter {
	private static final Log logger = LogFactory
			.getLog(CenterSecurityFilter.class);
	private static ValidatorFactory validatorFactory = null;
	/**
	 * Regexes from the "ignorePatterns" parameter; static, so every instance of this filter shares
	 * them.
	 */
	private static Set<String> ignorePatterns = new HashSet<String>(); 
	private static Set<String> ignorePages = new HashSet<String>(); 

	public void init(FilterConfig filterConfig) throws ServletException {
		ParameterUtil.initParam();
		
		String tmpIgnorePages = ParameterUtil.paramMap.get("ignorePages");
		if(null != tmpIgnorePages && 0 != tmpIgnorePages.length()){
			// Entries are not trimmed, so "a, b" stores " b", and an entry must equal
			// getRequestURI exactly, context path included.
			String[] tmpArr = tmpIgnorePages.split(",");
			for(int i=0;i<tmpArr.length;i++){
				ignorePages.add(tmpArr[i]);
			}
		}
		
		String patterns = ParameterUtil.paramMap.get("ignorePatterns");
		if (StringUtils.isNotBlank(patterns)) {
			// Whitespace around each semicolon is dropped, so "a.* ; b.*" gives "a.*" and "b.*".
			String[] ps = patterns.split("\\s*;\\s*");
			for (String p : ps) {
				ignorePatterns.add(p);
			}
		}
		logger.info("ignorePages=[" + tmpIgnorePages + "]");
		logger.info("ignorePatterns=[" + patterns + "]");
		if(validatorFactory == null){
			validatorFactory = ValidatorFactory.createInstance();
			logger.info("initial the validator factory OK. validators=" + validatorFactory.getValidators());
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		logger.debug("Enter CenterSecurityFilter,request url=["+request.getRequestURL()+"],queryString=["+request.getQueryString()+"]");
		String contextPath = request.getContextPath();
		String requestUri = request.getRequestURI();
		boolean ignore = ignorePages.contains(requestUri);
		if (!ignore) {
			for (String p : ignorePatterns) {
				String uri = requestUri;
				// A pattern not written with the context path is matched against the URI without
				// it, with a leading slash added. With context "/app", URI "/app/css/x.css" and
				// pattern "css/.*", the test is "/css/.*" against "/css/x.css".
				if(!p.startsWith(contextPath)){
					uri = uri.substring(contextPath.length());
					if(!p.startsWith("/")){
						p = "/"+p;
					}
				}
				// Pattern.matches must cover the whole URI; the assignment keeps the latest
				// result, so the loop stops with true on the first hit.
				if (ignore = Pattern.matches(p, uri))
					break;
			}
		}
		if(ignore){
			chain.doFilter(servletRequest, servletResponse);
		}else{
			if(requestUri.startsWith(contextPath + "/rest/")){
				validatorFactory.validateRestReq(request, response, chain);
			}else{
				validatorFactory.validateRequest(request, response, chain);
			}
		}
	}

	@Override
	public void destroy() {

	}

}
