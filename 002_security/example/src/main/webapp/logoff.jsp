<%@ page import="com.draririx.ipnet.security.client.LogonUtil" %><% LogonUtil.logonOff(request, response); %>
