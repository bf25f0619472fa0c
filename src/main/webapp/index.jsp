<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>Logged in as <%= request.getUserPrincipal().getName() %></h1>
<%@ include file="/WEB-INF/session.jspf" %>
<p><a href="/logout">Log out</a></p>
</body></html>
