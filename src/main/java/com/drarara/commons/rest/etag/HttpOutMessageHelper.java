/*
 * Reads and changes response headers and status on a CXF outbound Message. Each write goes to the
 * message's protocol header map or RESPONSE_CODE property. When the "http.headers.copied" flag is
 * true, the same change is also set directly on the servlet response stored under "HTTP.RESPONSE".
 * That way a change made after headers were copied still reaches the servlet response.
 */
package com.drarara.commons.rest.etag;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cxf.common.util.PropertyUtils;
import org.apache.cxf.message.Message;

class HttpOutMessageHelper {
    private final Message message;

    public HttpOutMessageHelper(Message outMessage) {
        this.message = outMessage;
    }

    public String getResponseHeader(String headerName) {
        // Returns only the first value of the header, or null when it is absent or empty.
        List<Object> list = protocolHeaders().get(headerName);
        if (list != null && !list.isEmpty()) {
            return list.get(0).toString();
        } else {
            return null;
        }
    }

    /**
     * Replaces any earlier values for the header with this single value.
     */
    public void setResponseHeader(String headerName, String headerValue) {
        List<Object> list = new ArrayList<>();
        list.add(headerValue);
        protocolHeaders().put(headerName, list);

        // Once headers have been copied to the servlet response, changing the map alone would not
        // reach it, so the response is also set directly.
        if (isResponseHeadersCopied()) {
            httpResponse().setHeader(headerName, headerValue);
        }
    }

    /**
     * Unboxing requires a response code to have been stored on the message.
     */
    public int getResponseStatus() {
        return (Integer) message.get(Message.RESPONSE_CODE);
    }

    public void setResponseStatus(int responseStatus) {
        message.put(Message.RESPONSE_CODE, responseStatus);

        // Mirrors the status on the servlet response for the same reason as the headers.
        if (isResponseHeadersCopied()) {
            httpResponse().setStatus(responseStatus);
        }
    }

    private HttpServletResponse httpResponse() {
        return (HttpServletResponse) message.get("HTTP.RESPONSE");
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<Object>> protocolHeaders() {
        return (Map<String, List<Object>>) message.get(Message.PROTOCOL_HEADERS);
    }

    private boolean isResponseHeadersCopied() {
        return PropertyUtils.isTrue(message.get("http.headers.copied"));
    }
}
