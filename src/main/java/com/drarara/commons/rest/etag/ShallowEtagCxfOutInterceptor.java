/*
 * Runs in the MARSHAL phase before JAXRSOutInterceptor writes the body. It creates a
 * ShallowEtagCxfSupport that redirects the body into a buffer. The post-processing interceptor
 * must be in the same chain, since only it computes the tag and sends the buffered bytes on. On a
 * fault, the support stored on the message gets the buffer released and the original stream
 * restored.
 */
package com.drarara.commons.rest.etag;

import jakarta.ws.rs.ext.Provider;

import java.util.ListIterator;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.interceptor.JAXRSOutInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

@Provider
public class ShallowEtagCxfOutInterceptor extends AbstractPhaseInterceptor<Message> {
    /**
     * Each interceptor has its own default config unless one is injected through the setter.
     */
    private ShallowEtagConfig etagConfig = new ShallowEtagConfig();

    public ShallowEtagCxfOutInterceptor() {
        super(Phase.MARSHAL);
        addBefore(JAXRSOutInterceptor.class.getName());
    }

    public void setEtagConfig(ShallowEtagConfig etagConfig) {
        this.etagConfig = etagConfig;
    }

    public ShallowEtagConfig getEtagConfig() {
        return etagConfig;
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        // Fails fast when the post-processing interceptor is absent, since the buffered body would
        // otherwise never be copied to the client.
        if (!isInterceptorInChain(message, ShallowEtagPostProcessingCxfOutInterceptor.class)) {
            throw new IllegalStateException("ShallowEtagPostProcessingCxfOutInterceptor needs to be not registered too.");
        }

        ShallowEtagCxfSupport etagSupport = new ShallowEtagCxfSupport(message, etagConfig);
        etagSupport.handleMessagePreContentWrite();
    }

    @Override
    public void handleFault(Message message) {
        // A failed write skips the post-processing interceptor, so the buffer is dropped here.
        ShallowEtagCxfSupport etagSupport = message.get(ShallowEtagCxfSupport.class);
        if (etagSupport != null) {
            etagSupport.handleFault();
        }
    }

    /**
     * Walks the whole chain with a fresh iterator and returns true for the first interceptor that
     * is an instance of the given class, subclasses included.
     */
    public static boolean isInterceptorInChain(Message message, Class<? extends Interceptor<?>> interceptorClass) {
        ListIterator<Interceptor<? extends Message>> it = message.getInterceptorChain().getIterator();
        while (it.hasNext()) {
            Interceptor<? extends Message> interceptor = it.next();
            if (interceptorClass.isInstance(interceptor)) {
                return true;
            }
        }

        return false;
    }
}
