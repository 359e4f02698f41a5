package com.galnevel.server.binary;

import com.galnevel.processor.MdProcessor;

import java.util.List;

/**
 *
 *  broadcast msg to clients
 *
 */
public interface Broadcaster<T> extends MdProcessor {

    /**
     * whether the server works or not
     *
     */
    boolean isRunning();

	/**
	 * publish msg
     *
	 */
    void publish(T msg);

	/**
	 * publish snapshot msg, tagged with the key its timing is recorded under
     *
	 */
    void publishSnapshot(List<T> msg, String tag);
}
