/*
 * Runs in the MARSHAL phase after JAXRSOutInterceptor has written the body into the buffer. It
 * fetches the support object stored by the pre-write interceptor and finishes the response with
 * either an ETag or 304, or a copy of the buffered body.
 */
package com.drarara.commons.rest.etag;

import jakarta.ws.rs.ext.Provider;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxrs.interceptor.JAXRSOutInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

@Provider
public class ShallowEtagPostProcessingCxfOutInterceptor extends AbstractPhaseInterceptor<Message> {
    public ShallowEtagPostProcessingCxfOutInterceptor() {
        super(Phase.MARSHAL);
        addAfter(JAXRSOutInterceptor.class.getName());
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        // Throws IllegalStateException when the pre-write interceptor did not run on this message.
        ShallowEtagCxfSupport etagSupport = ShallowEtagCxfSupport.lookupFrom(message);
        etagSupport.handleMessagePostContentWrite();
    }
}
