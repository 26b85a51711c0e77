/*
 * Loading applicationContext.xml builds and starts everything; the shutdown hook closes the
 * context when the JVM exits, so its beans get their destroy callbacks.
 */
package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program: the context of applicationContext.xml opens the database and schedules the
 * six jobs, whose scheduler threads keep it running until it is stopped.
 */
public class Main {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
