<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Unknown user</h1>
<%@ include file="/WEB-INF/session.jspf" %>
</body></html>
