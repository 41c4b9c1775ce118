/*
 * Skip listener attached to the etl step that logs each item skipped on read or write at info
 * level, with the exception message.
 */
package com.obvefen.forms.insight.batch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.listener.SkipListenerSupport;

public class ItemFailureLoggerListener extends SkipListenerSupport<Object, Object> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ItemFailureLoggerListener.class);


    @Override
    public void onSkipInRead(Throwable t) {
        LOGGER.info("Item read failure: " + t.getMessage());
    }

    @Override
    public void onSkipInWrite(Object item, Throwable t) {
        LOGGER.info("Item {" + item + "} write failure: " + t.getMessage());
    }
}
