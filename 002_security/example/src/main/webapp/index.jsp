<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.draririx.ipnet.security.bo.LogonUser,com.draririx.ipnet.security.client.UserPermission" %>
<% LogonUser user = (LogonUser) session.getAttribute("logon_user"); %>
<html>
<head><meta charset="utf-8"><title>security example</title></head>
<body>
<p>user: <%= user == null ? "" : user.getUsername() %> (type <%= user == null ? "" : user.getUserType() %>)</p>
<p>token: <%= session.getAttribute("token") %></p>
<p>resourceList: <%= session.getAttribute(UserPermission.RESOURCE_LIST) %></p>
<p>resourceNameList: <%= session.getAttribute(UserPermission.RESOURCE_NAME_LIST) %></p>
<p>regionList2: <%= session.getAttribute(UserPermission.REGION_LIST2) %></p>
<p>bussinessList2: <%= session.getAttribute(UserPermission.BUSSINESS_LIST2) %></p>
<p><a href="module/a.html">模块A</a> <a href="module/b.html">模块B</a> <a href="module/c.html?mode=view">模块C</a>
<a href="logoff.jsp?service=<%= java.net.URLEncoder.encode(request.getRequestURL().toString(), "UTF-8") %>">注销</a></p>
</body>
</html>
