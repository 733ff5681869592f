/*
 * Reads request data from a CXF inbound Message's property map: a header value, the request URL,
 * the HTTP method and the servlet request stored under "HTTP.REQUEST". Each getter casts the
 * stored property to its expected type.
 */
package com.drarara.commons.rest.etag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.cxf.message.Message;

class HttpInMessageHelper {
    private final Message message;

    public HttpInMessageHelper(Message inMessage) {
        this.message = inMessage;
    }

    /**
     * For a header with several values, only the first is returned, converted with toString; a
     * missing or empty header gives null.
     */
    public String getRequestHeader(String headerName) {
        List<Object> list = protocolHeaders().get(headerName);
        if (list != null && !list.isEmpty()) {
            return list.get(0).toString();
        } else {
            return null;
        }
    }

    public String getRequestUrl() {
        return (String) message.get(Message.REQUEST_URL);
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<Object>> protocolHeaders() {
        // Headers are a map from name to a list of values, as CXF stores them under
        // PROTOCOL_HEADERS.
        return (Map<String, List<Object>>) message.get(Message.PROTOCOL_HEADERS);
    }

    public HttpServletRequest getHttpRequest() {
        return (HttpServletRequest) message.get("HTTP.REQUEST");
    }

    public String getRequestMethod() {
        return (String) message.get(Message.HTTP_REQUEST_METHOD);
    }

}
